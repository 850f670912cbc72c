/*
 * Drives the checking and running of a parametric constraint model held in an IPCEData object
 * through a CAS adaptor, and relays the adaptor's notifications to one observer. prepare must run
 * first: it binds connector ends, collects and names unified variables, translates each enabled
 * PCEL constraint into the CAS form, counts ODEs, initial conditions and AEs, and resolves values.
 * evaluate and plot then re-check values and commands, collect IPCEError objects in the shared
 * error list, and send evExecute to the CAS only if every check passes. The CAS reports back
 * through initialized, executed, fatalErrorOccurred and finalized, which this class forwards to
 * the observer.
 */
package com.ibm.rhapsody.pce.core;

import com.ibm.rhapsody.pce.msmt.MSMTAdaptor;
import com.ibm.rhapsody.pce.pcel.PCELLexer;
import com.ibm.rhapsody.pce.pcel.PCELParser;
import com.ibm.rhapsody.pce.pcel.ast.Equation;
import com.ibm.rhapsody.pce.pcel.ast.GreaterEqualExpression;
import com.ibm.rhapsody.pce.pcel.ast.GreaterExpression;
import com.ibm.rhapsody.pce.pcel.ast.IConditionalExpression;
import com.ibm.rhapsody.pce.pcel.ast.IParametricConstraint;
import com.ibm.rhapsody.pce.pcel.ast.LessEqualExpression;
import com.ibm.rhapsody.pce.pcel.ast.LessExpression;
import com.ibm.rhapsody.pce.pcel.ast.OneArgumentFunction;
import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Works as the CAS adaptor's observer and as the evaluator that callers and causal constraint
 * properties use.
 */
public class Evaluator
implements ICASObserver, IEvaluator
{
    /**
     * The adaptor that receives evExecute and evTerminate events and builds the visitors that
     * translate PCEL expressions; the setCas family keeps its back-link to this evaluator in step.
     */
    protected CASAdaptor			cas;

    /**
     * Caches causal evaluators, one per concrete ICausalConstraintProperty class. It stays null
     * until getCausalEvaluator first runs, and executed() tests it for null.
     */
    protected Map<Class<? extends ICausalConstraintProperty>, ICausalEvaluator>	causalEvaluatorMap;

    /**
     * Stored by evaluate(String, String) and set to null by plot; no method here reads it apart
     * from its getter.
     */
    protected String					constraintsViewName = null;

    /**
     * Set by execute and prepare. processValues reads it to drop commands and objectives when
     * plotting, and executed() reads it to decide whether to cancel.
     */
    protected ExecutionKind		executionKind;

    /**
     * Set by cancel so that a second cancel does nothing. initialized clears it, and executed
     * stops forwarding while it is set.
     */
    protected boolean					isCanceling = false;

    /**
     * Stored by evaluate(String, String) and set to null by plot, like constraintsViewName.
     */
    protected String					modelName = null;

    /**
     * objective function, if any
     */
    protected IVariable			objectiveFunction;

    /**
     * errors found as a result of execute
     */
    protected LinkedList<IPCEError>		error = new LinkedList<IPCEError>();

    /**
     * Sole receiver of forwarded notifications; when it is null, executed and finalized are
     * dropped.
     */
    protected IEvaluatorObserver		observer;

    /**
     * The CAS's first notification (initialized or fatalErrorOccurred) when it came before the
     * observer was set; setObserver hands it on.
     */
    protected Runnable					missedNotification;

    /**
     * Model being evaluated; every step reads and writes its unified variables, constraints and
     * counters.
     */
    protected IPCEData					pceData;

    /**
     * Creates the data and the CAS and starts the CAS at once, so the CAS can notify before any
     * observer is set; missedNotification covers that gap.
     */
    public Evaluator()
    {
        IPCEData pceData = PCEDataFactory.getInstance().create();
        setPceData( pceData );

        CASAdaptor cas = CASAdaptorFactory.getInstance().create();
        setCas( cas );
        cas.setObserver( this );
        cas.startBehavior();
    }

    /**
     * Links end1 to end2 of each binding connector. prepare calls this before
     * gatherUnifiedVariables, which then reads the unified variable of end1.
     */
    private void bind()
    {
        IPCEData pceData = getPceData();
        ListIterator<IBindingConnector> ibc = pceData.getBindingConnector();
        while ( ibc.hasNext() )
        {
            IBindingConnector bc = ibc.next();
            bc.getEnd1().bind( bc.getEnd2() );
        }
    }

    /**
     * Cancel execution
     */
    public void cancel()
    {
        // Repeated calls while a cancel is pending send nothing more to the CAS; initialized
        // clears the flag later.
        if (isCanceling)
            return; // already canceling
        isCanceling = true;
        cas.cancel();
    }

    /**
     * Runs only when an objective function is set. It checks the flat list built by
     * gatherPcelConstraints and reports every enabled constraint that is not an equation, >= or
     * <=. It keeps going after a failure, so all offending constraints are reported.
     */
    private boolean check4Optimize()
    {
        boolean success = true;

        IPCEData pceData = getPceData();
        ListIterator<IPCELConstraint> ic = pceData.getPcelConstraint();
        while ( ic.hasNext() )
        {
            IPCELConstraint constraint = ic.next();
            if ( constraint.getEnabled() == false )
                continue;

            if ( constraint.getIsValid4Optimization() == false )
            {
                success = false;
                addError( new UnsupportedOperator4OptimizationError( constraint ) );
            }
        }

        return success;
    }

    /**
     * Used only when the model has no AE. It fails on the first unified variable that is not
     * fixed, not independent, not a function and not an output, and reports a single
     * Blanks4NoAEError whatever the number of such variables.
     */
    private boolean checkNoAEs()
    {
        boolean success = true;

        IPCEData pceData = getPceData();
        ListIterator<IUnifiedVariable> iuv = pceData.getUnifiedVariable();
        while ( iuv.hasNext() )
        {
            IUnifiedVariable uv = iuv.next();
            if (uv.getCommandKind() != CommandKind.FIX &&
                uv.getCommandKind() != CommandKind.INDEPENDENT &&
                uv.getIsFunction() == false &&
                uv.getDirectionKind() != DirectionKind.OUT)
            {
                addError( new Blanks4NoAEError() );
                return false;
            }
        }

        return success;
    }

    /**
     * For each unified variable, counts the distinct bound variables with OUT direction. Example:
     * two OUT variables give size 2, which is an error; one OUT variable is allowed only when the
     * unified command is BLANK, so one OUT variable bound to a FIX unified variable is also an
     * error.
     */
    private boolean checkOutputParameters()
    {
        boolean success = true;

        IPCEData pceData = getPceData();
        ListIterator<IUnifiedVariable> iuv = pceData.getUnifiedVariable();
        while ( iuv.hasNext() )
        {
            IUnifiedVariable uv = iuv.next();
            Set<IVariable> outputParameters = new HashSet<IVariable>();

            ListIterator<Variable> iv = uv.getVariable();
            while ( iv.hasNext() )
            {
                IVariable v = iv.next();
                if ( v.getDirectionKind() == DirectionKind.OUT )
                    outputParameters.add( v );
            }

            int size = outputParameters.size();
            if (size > 1 || size == 1 && uv.getCommandKind() != CommandKind.BLANK)
            {
                success = false;

                addError( new MultipleAssignmentsError( outputParameters ) );
            }
        }

        return success;
    }

    /**
     * Resets every variable's validity flags to true and every PCEL constraint's value to the
     * string "true", so that results from a previous run are not shown.
     */
    private void clearInvalidStatus()
    {
        IPCEData pceData = getPceData();

        // clear unified variable invalid status

        ListIterator<IUnifiedVariable> iuv = pceData.getUnifiedVariable();
        while ( iuv.hasNext() )
        {
            IUnifiedVariable uv = iuv.next();
            ListIterator<Variable> iv = uv.getVariable();
            while ( iv.hasNext() )
            {
                IVariable v = iv.next();
                v.setIsValidType( true );
                v.setIsValidValue( true );
                v.setIsValidMin( true );
                v.setIsValidMax( true );
                v.setIsValidCommand( true );
            }
        }

        // clear constraint invalid status

        ListIterator<IConstraintProperty> icp = pceData.getConstraintProperty();
        while ( icp.hasNext() )
        {
            IConstraintProperty cp = icp.next();
            if ( !(cp instanceof IPCELConstraintProperty) )
                continue;

            IPCELConstraintProperty pcelcp = (IPCELConstraintProperty)cp;
            ListIterator<IPCELConstraint> ic = pcelcp.getConstraint();
            while ( ic.hasNext() )
            {
                IPCELConstraint constraint = ic.next();
                constraint.setValue( "true" );
            }
        }
    }

    /**
     * Finds the functions that appear as the left side of initial-condition equations and marks
     * their unified variables as functions. All function flags are cleared first, so names dropped
     * since the last run no longer count.
     */
    private void determineODEs()
    {
        IPCEData pceData = getPceData();
        ListIterator<IUnifiedVariable> iuv = pceData.getUnifiedVariable();
        while ( iuv.hasNext() )
            iuv.next().setIsFunction( false );
        ListIterator<IConstraintProperty> icp = pceData.getConstraintProperty();
        while ( icp.hasNext() )
        {
            IConstraintProperty cp = icp.next();
            if ( !(cp instanceof IPCELConstraintProperty) )
                continue;

            IPCELConstraintProperty pcelcp = (IPCELConstraintProperty)cp;

            // Holds function names per constraint property, so a name is matched only against
            // parameters of the same property.
            Set<String> functionsODE = new HashSet<String>();
            ListIterator<IPCELConstraint> ic = pcelcp.getConstraint();
            while ( ic.hasNext() )
            {
                IPCELConstraint pcelConstraint = ic.next();
                // Reset before the enabled check, so disabled constraints never keep an old
                // initial-condition mark.
                pcelConstraint.setIsInitialCondition( false );
                if ( pcelConstraint.getEnabled() == false )
                    continue; // skip constraint

                String expression = pcelConstraint.getExpression();

                IParametricConstraint parametricConstraint = null;
                try
                {
                    PCELLexer lexer = new PCELLexer( expression.toCharArray(), "" );
                    PCELParser parser = new PCELParser( lexer.getILexStream() );
                    lexer.lexer( parser.getIPrsStream());
                    Object ast = parser.parser();
                    if ( ast != null && ast instanceof IParametricConstraint )
                    {
                        parametricConstraint = (IParametricConstraint)ast;

                        // A non-null name means the equation's left side is a one-argument call to
                        // a name that is not a reserved word, for example a call to f when f is
                        // not reserved.
                        String function = getFunction4Condition( parametricConstraint, cp.getReservedWords() );
                        if ( function != null )
                        {
                            functionsODE.add( function );
                            pcelConstraint.setIsInitialCondition( true );
                        }
                    }
                }
                catch ( Exception e )
                {
                    // Parse failures are ignored here; transformPcelConstraints parses the same
                    // text again and reports them as SyntaxError.
                    continue;
                }
            }

            ListIterator<IVariable> ip = pcelcp.getParameter();
            while ( ip.hasNext() )
            {
                IVariable parameter = ip.next();
                // Matches on parameter name, so each parameter called by a recorded function name
                // marks its whole unified variable as a function.
                if ( functionsODE.contains( parameter.getName() ) )
                    parameter.getUnifiedVariable().setIsFunction( true );
            }
        }
    }

    /**
     * Lets each causal constraint property set its parameters' directions; the property gets this
     * evaluator and can obtain its cached causal evaluator from it.
     */
    private void determineParameterDirections()
    {
        IPCEData pceData = getPceData();

        ListIterator<IConstraintProperty> icp = pceData.getConstraintProperty();
        while ( icp.hasNext() )
        {
            IConstraintProperty cp = icp.next();
            if ( !(cp instanceof ICausalConstraintProperty) )
                continue;

            ICausalConstraintProperty causalcp = (ICausalConstraintProperty)cp;
            causalcp.determineParameterDirections( this );
        }
    }

    /**
     * Evaluate engineering model (no plots)
     */
    public boolean evaluate()
    {
        // Runs with no model or view name.
        return evaluate( null, null );
    }

    /**
     * Evaluate engineering model (no plots)
     * @param modelName (or null)
     * @param constraintsViewName (or null)
     */
    public boolean evaluate( String modelName, String constraintsViewName )
    {
        this.modelName = modelName;
        this.constraintsViewName = constraintsViewName;

        // The names are stored before execution; execute itself does not read them.
        return execute( ExecutionKind.EVALUATE );
    }

    /**
     * Evaluate engineering model, optionally generating plots
     * @param executionKind (Plot or Evaluate)
     */
    private boolean execute( ExecutionKind executionKind )
    {
        // Stored first because processValues, run next, behaves differently when plotting.
        this.executionKind = executionKind;
        boolean success = true;

        // Errors and invalid marks from the last run are cleared before the checks, so only this
        // run's problems remain.
        clearError();
        clearInvalidStatus();

        // Checks stop at the first failing stage, and later checks are skipped, so the error list
        // holds only the problems found up to that point.
        success = processValues();

        if (success)
            success = checkOutputParameters();

        // Plotting replaces commands of independent variables after processValues has set them.
        if ( success && executionKind == ExecutionKind.PLOT )
        {
            success = processIndependentVariables();
        }

        if (success)
        {
            // When plotting, processValues never sets objectiveFunction, so check4Optimize runs
            // only for evaluate.
            if ( objectiveFunction != null )
            {
                success = check4Optimize();
            }
            else
                if ( getPceData().getNumAEs() == 0 )
            {
                success = checkNoAEs();
            }
        }

        if (success)
        {
            // Execution goes ahead only after every check passed; the result comes back later
            // through executed().
            cas.gen( new evExecute() );
        }

        return success;
    }

    /**
     *
     * Notification from CAS that evaluation has completed.
     *
     */
    public void executed()
    {
        // Not forwarded while a cancel is pending; initialized reports executed to the observer
        // when it resets the cancel.
        if (isCanceling == false)
        {
            // For a plot run on a CAS other than MSMTAdaptor, once the causal evaluator map exists
            // (even empty after terminateCausalEvaluators), the run is cancelled and the observer
            // is not told here.
            if (cas instanceof MSMTAdaptor == false)
            {
                if (executionKind == ExecutionKind.PLOT)
                {
                    if ( causalEvaluatorMap != null )
                    {
                        cancel();
                        return;
                    }
                }
            }

            if ( observer != null )
                observer.executed();
        }
    }

    /**
     * export model to file
     * @param file
     */
    public boolean export( File file )
    {
        // Debug output to standard out.
        System.out.println( "Evaluator.export()" );
        System.out.println( "file: " + file );

        boolean success = true;
        try
        {
            // new PrintWriter(File) creates or truncates the file. Any exception, including a null
            // export writer, gives false; isExportable tests for the writer beforehand.
            PrintWriter printWriter = new PrintWriter( file );
            printWriter.print( cas.getExportWriter().toString() );
            printWriter.flush();
            printWriter.close();
        }
        catch ( Exception e )
        {
            success = false;
        }

        return success;
    }

    /**
     *
     * Notification from CAS that a fatal error has occurred.
     *
     */
    public synchronized void fatalErrorOccurred()
    {
        // Synchronized together with setObserver so that the check and the store cannot race with
        // an observer being set; the stored call repeats this method, which then forwards.
        if ( observer != null )
            observer.fatalErrorOccurred();
        else
            missedNotification = this::fatalErrorOccurred;
    }

    /**
     *
     * Notification from CAS that it is finalized.
     *
     */
    public void finalized()
    {
        // Dropped when no observer is set, unlike initialized and fatalErrorOccurred.
        if ( observer != null )
            observer.finalized();
    }

    /**
     * Rebuilds the flat list of enabled PCEL constraints across all properties; check4Optimize
     * reads this list.
     */
    private void gatherPcelConstraints()
    {
        IPCEData pceData = getPceData();
        pceData.clearPcelConstraint();

        ListIterator<IConstraintProperty> icp = pceData.getConstraintProperty();
        while ( icp.hasNext() )
        {
            IConstraintProperty cp = icp.next();

            if ( !(cp instanceof IPCELConstraintProperty) )
                continue;

            IPCELConstraintProperty pcelcp = (IPCELConstraintProperty)cp;

            ListIterator<IPCELConstraint> ic = pcelcp.getConstraint();
            while ( ic.hasNext() )
            {
                IPCELConstraint constraint = ic.next();
                if ( constraint.getEnabled() == false )
                    continue;

                pceData.addPcelConstraint( constraint );
            }
        }
    }

    /**
     * Rebuilds the list of unified variables from each property's parameters and from end1 of each
     * binding connector, through addUniqueUnifiedVariable. It also reports parameter names that
     * clash with reserved words.
     */
    private void gatherUnifiedVariables()
    {
        IPCEData pceData = getPceData();
        pceData.clearUnifiedVariable();

        // add parameters to PCEData

        ListIterator<IConstraintProperty> icp = pceData.getConstraintProperty();
        while ( icp.hasNext() )
        {
            IConstraintProperty cp = icp.next();
            // Either value may be null, and then that check is skipped.
            Set<String> reservedWords = cp.getReservedWords();
            String reservedWordStart = cp.getReservedWordStart();

            ListIterator<IVariable> ip = cp.getParameter();
            while ( ip.hasNext() )
            {
                IVariable parameter = ip.next();
                pceData.addUniqueUnifiedVariable( parameter.getUnifiedVariable() );

                // check for reserved words

                String name = parameter.getName();
                // Both checks are independent, so a name that is a reserved word and also starts
                // with the reserved prefix gets two ParameterNameError entries.
                if ( reservedWords != null && reservedWords.contains(name) )
                {
                    addError( new ParameterNameError( parameter ) );
                }
                if ( reservedWordStart != null && name.startsWith(reservedWordStart) )
                {
                    addError( new ParameterNameError( parameter ) );
                }
            }
        }

        // add unified variables of binding connector ends

        ListIterator<IBindingConnector> ibc = pceData.getBindingConnector();
        while ( ibc.hasNext() )
        {
            IBindingConnector bc = ibc.next();

            // Only end1 is added; bind has already run in prepare.
            IVariable end1 = bc.getEnd1();
            pceData.addUniqueUnifiedVariable( end1.getUnifiedVariable() );
        }
    }

    /**
     *
     * @param causalCp
     */
    public ICausalEvaluator getCausalEvaluator( ICausalConstraintProperty causalCp )
    {
        // Creates the evaluator for a class on first use and reuses it on later calls.
        if ( causalEvaluatorMap == null )
        {
            // first initialization - hash map does not exist
            causalEvaluatorMap = new HashMap<Class<? extends ICausalConstraintProperty>, ICausalEvaluator>();
        }
        Class<? extends ICausalConstraintProperty> causalClass = causalCp.getClass();
        ICausalEvaluator causalEvaluator = causalEvaluatorMap.get( causalClass );
        if ( causalEvaluator == null )
        {
            // first initialization - evaluator does not yet exist
            CausalEvaluatorFactory causalEvaluatorFactory =
                CausalEvaluatorFactory.getInstance( causalClass );
            // Built with the current CAS; a later setCas does not rebuild cached evaluators.
            causalEvaluator = causalEvaluatorFactory.create( getCas() );
            // A failed initialization is reported but the evaluator is still cached, so later
            // calls return it without trying again.
            if ( causalEvaluator.initializeEvaluator() == false )
            {
                addError( new CausalEvaluatorInitializationError( causalEvaluator ) );
            }

            causalEvaluatorMap.put( causalClass, causalEvaluator );
        }

        return causalEvaluator;
    }

    /**
     * Returns the live list, which the next execute, prepare or setPceData clears.
     */
    public List<IPCEError> getErrors()
    {
        return error;
    }

    /**
     * Returns the name of the one-argument function on the left side of an equation, or null for
     * non-equations, other left sides and reserved names. reservedWords must not be null here.
     */
    private String getFunction4Condition( IParametricConstraint constraint, Set<String> reservedWords )
    {
        if ( !(constraint instanceof Equation) )
            return null;

        IConditionalExpression lhs = ((Equation) constraint).getConditionalExpression();

        if ( !(lhs instanceof OneArgumentFunction) )
            return null;

        String name = ((OneArgumentFunction)lhs).getFunctionName().toString();
        if ( reservedWords.contains(name) )
            name = null;
        return name;
    }

    /**
     *
     * Notification from CAS that initialization has completed.
     *
     */

    public synchronized void initialized()
    {
        // While a cancel is pending, this notification closes the cancelled run: the observer sees
        // executed, then errors and invalid marks are cleared and cancel becomes possible again.
        if (isCanceling)
        {
            // canceled: report execution as finished and reset

            if ( observer != null )
                observer.executed();

            clearError();
            clearInvalidStatus();

            isCanceling = false;
        }
        else
        {
            // generate initialized to caller

            if ( observer != null )
                observer.initialized();
            else
                missedNotification = this::initialized;
        }
    }

    /**
     * returns true if a CAS with an export writer is present.
     */
    public boolean isExportable()
    {
        // Both parts must be non-null for export to have something to write.
        return cas != null && cas.getExportWriter() != null;
    }

    public boolean isReady()
    {
        // Delegates to the CAS adaptor's state query.
        return cas.isIn( 2 );
    }

    /**
     * Gives the time variable's unified variable the CAS time name, then names every unified
     * variable x0, x1, and so on in list order. transformPcelConstraints uses these names when
     * translating parameters, so this must run first.
     */
    private void nameUnifiedVariables()
    {
        IPCEData pceData = getPceData();


        // assign name to time variable

        String variableNameTime = cas.getVariableNameTime();
        pceData.getTime().getUnifiedVariable().setName( variableNameTime );

        // assign names to unified variables

        int index = 0;
        ListIterator<IUnifiedVariable> iuv = pceData.getUnifiedVariable();
        while ( iuv.hasNext() )
        {
            IUnifiedVariable uv = iuv.next();
            // With three unified variables the names are x0, x1 and x2; the counter starts at 0 on
            // every call.
            uv.setName( "x" + index++ );
        }
    }

    /**
     * Evaluate engineering model and generate plots
     */
    public boolean plot()
    {
        // Plotting always runs with no model or view name.
        modelName = null;
        constraintsViewName = null;

        return execute( ExecutionKind.PLOT );
    }

    /**
     * Builds the CAS-ready form of the model. Each step feeds the next: bindings, unified
     * variables, names, translated constraints, the enabled-constraint list, directions, then
     * values. Errors are kept in the error list, and the result of processValues is ignored here.
     */
    public void prepare()
    {
        executionKind = ExecutionKind.EVALUATE;
        clearError();
        clearInvalidStatus();

        // The previous export output is dropped, so export relies on what a later run produces.
        cas.setExportWriter( null );

        bind();
        gatherUnifiedVariables();
        nameUnifiedVariables();
        transformPcelConstraints();
        gatherPcelConstraints();
        determineParameterDirections();
        processValues();
    }

    /**
     * For plotting, translates each independent variable's min and max, which must be static
     * expressions. Its unified variable is then marked INDEPENDENT with no value, even when the
     * bounds fail, overriding what processValues set.
     */
    private boolean processIndependentVariables()
    {
        boolean success = true;

        IPCEData pceData = getPceData();

        // compile expressions

        ListIterator<IIndependentVariable> iiv = pceData.getIndependentVariable();
        while ( iiv.hasNext() )
        {
            IIndependentVariable iv = iiv.next();

            String min4CAS = transformValue( iv.getMin(), true );
            iv.setMin4CAS( min4CAS );

            String max4CAS = transformValue( iv.getMax(), true );
            iv.setMax4CAS( max4CAS );

            if ( min4CAS == null || max4CAS == null )
            {
                success = false;
                addError( new IndependentVariableError( iv ) );
                // Debug output to standard out.
                System.out.println( "bad independent variable!" );
            }

            IVariable variable = iv.getVariable();
            IUnifiedVariable unifiedVariable = variable.getUnifiedVariable();

            unifiedVariable.setCommandKind( CommandKind.INDEPENDENT );
            unifiedVariable.setValue( null );
        }

        return success;
    }

    /**
     * Merges the type, command and value of each unified variable's bound variables and reports
     * conflicts. It translates min, max and fixed values, picks the objective function, and then
     * refreshes validity marks. Every failure sets the result to false but the loop moves on to
     * the next unified variable.
     */
    private boolean processValues()
    {
        boolean success = true;

        IPCEData pceData = getPceData();

        IVariable time = pceData.getTime();
        // A fixed time value must be static. When it is, it forces its unified variable to FIX
        // with the translated value.
        if ( time.getCommandKind() == CommandKind.FIX )
        {
            String timeValue = time.getValue();
            String transformedTimeValue = transformValue( timeValue, true );
            if ( transformedTimeValue == null )
            {
                success = false;
                addError( new ValueFormatError( time ) );
            }
            else
            {
                IUnifiedVariable uvt = time.getUnifiedVariable();
                uvt.setValue( transformedTimeValue );
                uvt.setCommandKind( CommandKind.FIX );
            }
        }

        /*
         *  process variables in each unified variable
         */
        Set<IVariable> objectiveFunctions = new HashSet<IVariable>();
        // Reset each call, so only a MINIMIZE or MAXIMIZE command found in this run counts.
        objectiveFunction = null;

        ListIterator<IUnifiedVariable> iuv = pceData.getUnifiedVariable();
        while ( iuv.hasNext() )
        {
            /*
             * compute unified type & command or report conflict error
             */
            IUnifiedVariable uv = iuv.next();

            IVariable tvariable = null;
            TypeKind typeKind = TypeKind.IMPLICIT;

            IVariable cvariable = null;
            String value = null;
            String transformedValue = null;
            IVariable vvariable = null;
            CommandKind commandKind = CommandKind.BLANK;

            // A break on the first conflict stops checking this unified variable's remaining
            // variables, including their min, max and value.
            ListIterator<Variable> iv = uv.getVariable();
            while ( iv.hasNext() )
            {
                IVariable v = iv.next();

                // check errors
                // typeKind

                TypeKind vtk = v.getTypeKind();

                // The first explicit type wins and later ones must match it. Example: IMPLICIT,
                // REAL, REAL passes, but REAL followed by a different explicit type gives
                // BindingTypeError.
                if ( vtk != TypeKind.IMPLICIT )
                {
                    if ( typeKind == TypeKind.IMPLICIT || vtk == typeKind )
                    {
                        tvariable = v;
                        typeKind = vtk;
                    }
                    else
                    {
                        success = false;

                        addError( new BindingTypeError( tvariable, v ) );

                        break; // don't check anymore once error found
                    }
                }

                /*
                 * command
                 */
                CommandKind vck = v.getCommandKind();
                if (vck != CommandKind.BLANK)
                {
                    // The first non-BLANK command is kept; a repeat of the same command is allowed
                    // and a different non-BLANK one is a conflict.
                    if (vck != commandKind)
                    {

                        if (commandKind != CommandKind.BLANK)
                        {
                            success = false;

                            addError( new BindingCommandError( cvariable, v ));
                                    
                            break; // don't check anymore once error found
                        }
                        commandKind = vck;
                        cvariable = v;

                        if (commandKind == CommandKind.MINIMIZE || commandKind == CommandKind.MAXIMIZE)
                        {
                            // Objectives are ignored when plotting, and a later min or max
                            // variable replaces an earlier one.
                            if ( executionKind != ExecutionKind.PLOT )
                            {
                                objectiveFunction = v;
                            }
                        }
                    }
                }

                /*
                 * min, max
                 */
                String min = v.getMin();
                String min4cas = null;
                // Blank or whitespace bounds are stored as null and are not errors. Non-blank ones
                // may refer to dynamic terms, because staticOnly is false.
                if ( min != null && min.trim().length() > 0 )
                {
                    min4cas = transformValue( min, false );
                    if ( min4cas == null )
                    {
                        success = false;
                        addError( new MinFormatError( v ) );
                    }
                }
                v.setMin4cas( min4cas );

                String max = v.getMax();
                String max4cas = null;
                if ( max != null && max.trim().length() > 0 )
                {
                    max4cas = transformValue( max, false );
                    if ( max4cas == null )
                    {
                        success = false;
                        addError( new MaxFormatError( v ) );
                    }
                }
                v.setMax4cas( max4cas );

                /*
                 * value
                 */
                if ( vck != CommandKind.FIX )
                    continue;

                String vv = v.getValue();
                // A FIX variable with no value at all stops this unified variable with
                // ValueFormatError.
                if ( vv == null )
                {
                    success = false;
                    addError( new ValueFormatError( v ) );
                    break;
                }

                // The first fixed value is translated once. Later fixed values are compared to it
                // as trimmed text, so "2" and " 2 " agree, but "2" and "2.0" conflict.
                if ( value == null )
                {
                    value = vv.trim();
                    vvariable = v;
                    transformedValue = transformValue( value, false );
                    if ( transformedValue == null )
                    {
                        success = false;
                        addError( new ValueFormatError( v ) );

                        break;
                    }
                }
                else
                {
                    // only report single error once
                    if ( value.equals( vv.trim() ) == false )
                    {
                        // The value is cleared so the unified variable falls back to its merged
                        // command below.
                        value = null; // no value

                        success = false;

                        addError( new BindingValueError( vvariable, v ) );

                        break;
                    }
                }
            }

            /*
             * cleanup
             */
            if ( typeKind == TypeKind.IMPLICIT )
                typeKind = TypeKind.COMPLEX;
            uv.setTypeKind( typeKind );

            uv.setValue( transformedValue );

            if ( value == null )
            {
                // When plotting, a unified variable with no fixed value gets no command, so
                // independent variables can be set later.
                if ( executionKind == ExecutionKind.PLOT )
                {
                    commandKind = CommandKind.BLANK;
                }
                uv.setCommandKind( commandKind );

                // Adds the objective field set while scanning this unified variable; the set grows
                // past one only when two or more unified variables carry MINIMIZE or MAXIMIZE.
                if ( commandKind == CommandKind.MINIMIZE || commandKind == CommandKind.MAXIMIZE )
                    objectiveFunctions.add( objectiveFunction ); // for later error check
            }
            else
            {
                // An agreed fixed value always makes the unified command FIX, whatever other
                // commands the variables had.
                uv.setCommandKind( CommandKind.FIX );
            }
        }

        //track down errors

        if (objectiveFunctions.size() > 1)
        {
            success = false;
            addError( new TooManyObjectiveFunctionsError( objectiveFunctions ) );
        }
        // Runs last because it reads the translated min, max and unified values set above.
        validateVariables( objectiveFunctions.size() > 1 );
        return success;
    }

    /**
     * @param pceData
     */
    public void setPceData( IPCEData pceData )
    {
        this.pceData = pceData;

        // Errors from the previous model are dropped along with it.
        clearError();
    }

    /**
     * Terminate the CAS.
     */
    public void terminate()
    {
        // Only sends the event; the CAS reports back through finalized.
        cas.gen( new evTerminate() );
    }

    /**
     * Finalizes each cached causal evaluator and empties the map, which stays non-null.
     */
    public void terminateCausalEvaluators()
    {
        if ( causalEvaluatorMap == null )
            return;

        Iterator<ICausalEvaluator> ice = causalEvaluatorMap.values().iterator();
        while ( ice.hasNext() )
        {
            ICausalEvaluator causalEvaluator = ice.next();
            causalEvaluator.finalizeEvaluator();
        }
        causalEvaluatorMap.clear();
    }

    /**
     * Translates each enabled PCEL constraint into the CAS form through the visitor, records its
     * kind, and counts ODEs, initial conditions and AEs for the whole model. Each problem adds its
     * own error without stopping the other constraints.
     */
    private void transformPcelConstraints()
    {
        // Must run first: the function flags it sets decide which names are passed to the visitor
        // as ODE functions.
        determineODEs();

        IPCEData pceData = getPceData();

        // The counters span all properties, and the stored totals are rewritten after each
        // property. With no PCEL property they are never written and keep their old values.
        int numODEs = 0;
        int numICs = 0;
        int numAEs = 0;

        ListIterator<IConstraintProperty> icp = pceData.getConstraintProperty();
        while ( icp.hasNext() )
        {
            IConstraintProperty cp = icp.next();
            if ( !(cp instanceof IPCELConstraintProperty) )
                continue;

            IPCELConstraintProperty pcelcp = (IPCELConstraintProperty)cp;

            // Maps each parameter name to its unified variable's generated name, such as x0, so
            // the translated text uses CAS names.
            Map<String, String> variableMap = new HashMap<String, String>();
            Set<String> functionsODE = new HashSet<String>();
            ListIterator<IVariable> ip = pcelcp.getParameter();
            while ( ip.hasNext() )
            {
                IVariable parameter = ip.next();
                variableMap.put( parameter.getName(), parameter.getUnifiedVariable().getName() );
                if ( parameter.getUnifiedVariable().getIsFunction() )
                    functionsODE.add( parameter.getName() );
            }

            ListIterator<IPCELConstraint> ic = pcelcp.getConstraint();
            while ( ic.hasNext() )
            {
                IPCELConstraint pcelConstraint = ic.next();
                if ( pcelConstraint.getEnabled() == false )
                    continue; // skip constraint

                String expression = pcelConstraint.getExpression();

                IParametricConstraint parametricConstraint = null;
                try
                {
                    PCELLexer lexer = new PCELLexer( expression.toCharArray(), "" );
                    PCELParser parser = new PCELParser( lexer.getILexStream() );
                    lexer.lexer( parser.getIPrsStream() );
                    Object ast = parser.parser();
                    if ( ast != null && ast instanceof IParametricConstraint )
                    {
                        parametricConstraint = (IParametricConstraint)ast;

                        PCELResultVisitor visitor = cas.createPCELResultVisitor( variableMap, functionsODE );

                        Object result = parametricConstraint.accept( visitor );

                        Set<String> undefinedVariables = visitor.getUndefinedVariables();
                        if ( undefinedVariables != null && undefinedVariables.size() > 0 )
                            addError( new UndefinedVariablesError( pcelConstraint, undefinedVariables ) );

                        Set<String> unsupportedFunctions = visitor.getUnsupportedFunctions();
                        if ( unsupportedFunctions != null && unsupportedFunctions.size() > 0 )
                            addError( new UnsupportedFunctionsError( pcelConstraint, unsupportedFunctions ) );

                        if ( visitor.getIsConditional() && visitor.getIsConditionalSupported() == false )
                            addError( new UnsupportedIfExpressionError( pcelConstraint ) );

                        boolean isEquation = parametricConstraint instanceof Equation;
                        boolean isGreater = parametricConstraint instanceof GreaterExpression || parametricConstraint instanceof GreaterEqualExpression;
                        boolean isLess = parametricConstraint instanceof LessExpression || parametricConstraint instanceof LessEqualExpression;
                        // Strict < and > are excluded, so a model with an objective rejects them
                        // in check4Optimize.
                        boolean isValid4Optimization =
                            parametricConstraint instanceof Equation ||
                            parametricConstraint instanceof GreaterEqualExpression ||
                            parametricConstraint instanceof LessEqualExpression;
                        boolean isODE = isEquation && visitor.containsDer();

                        pcelConstraint.setIsEquation( isEquation );
                        pcelConstraint.setIsGreater( isGreater );
                        pcelConstraint.setIsLess ( isLess );
                        pcelConstraint.setIsValid4Optimization( isValid4Optimization );
                        pcelConstraint.setIsODE( isODE );

                        // Each equation counts once. An equation with a derivative is an ODE;
                        // otherwise a marked initial condition is an IC; anything else is an AE.
                        // execute reads the AE count to decide whether to run checkNoAEs.
                        if ( isEquation )
                        {
                            if ( isODE )
                                numODEs++;
                            else
                            if ( pcelConstraint.getIsInitialCondition() )
                                numICs++;
                            else
                                numAEs++;
                        }

                        // Set only when parsing and translation succeed; a syntax error leaves the
                        // previous transformed text in place.
                        pcelConstraint.setTransformedExpression( result.toString() );

                        continue;
                    }

                    // Reached when the parse gives no parametric constraint.
                    addError( new SyntaxError( pcelConstraint ) );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                    addError( new SyntaxError( pcelConstraint ) );
                }
            }

            pceData.setNumODEs( numODEs );
            pceData.setNumICs( numICs );
            pceData.setNumAEs( numAEs );
        }
    }

    /**
     * Parses and translates a single value. It returns null for blank input, parse failures,
     * undefined variables, unsupported functions or conditionals, and dynamic terms when
     * staticOnly is true. Callers treat null as a format error for non-blank input.
     */
    private String transformValue( String value, boolean staticOnly )
    {
        if (value == null || value.trim().length() == 0)
            return null;

        String transformedValue = null;
        try
        {
            PCELLexer lexer = new PCELLexer( value.toCharArray(), "" );
            PCELParser parser = new PCELParser( lexer.getILexStream() );
            lexer.lexer( parser.getIPrsStream() );
            Object ast = parser.parser();
            if ( ast != null && ast instanceof IParametricConstraint )
            {
                // No variable map is given, so names used in the value are not translated to
                // unified variable names.
                PCELResultVisitor visitor = cas.createPCELResultVisitor( null, null );

                Object result = ((IParametricConstraint)ast).accept( visitor );

                if (staticOnly && visitor.getIsDynamic())
                    return null;

                Set<String> undefinedVariables = visitor.getUndefinedVariables();
                if ( undefinedVariables != null && undefinedVariables.size() > 0 )
                    return null;

                Set<String> unsupportedFunctions = visitor.getUnsupportedFunctions();
                if ( unsupportedFunctions != null && unsupportedFunctions.size() > 0 )
                    return null;

                if ( visitor.getIsConditional() && visitor.getIsConditionalSupported() == false )
                    return null;

                transformedValue = result.toString();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return transformedValue;
    }

    /**
     * Marks each bound variable as valid or invalid for its value, min, max and command, using the
     * results that processValues stored.
     */
    public void validateVariables( boolean isTooManyObjectiveFunction )
    {
        IPCEData pceData = getPceData();

        // loop through uvs

        ListIterator<IUnifiedVariable> iuv = pceData.getUnifiedVariable();
        while ( iuv.hasNext() )
        {
            IUnifiedVariable uv = iuv.next();
            ListIterator<Variable> iv = uv.getVariable();

            // loop through vs

            while ( iv.hasNext() )
            {
                IVariable v = iv.next();
                CommandKind commandKind = v.getCommandKind();

                String value = v.getValue();
                // A FIX variable with a non-blank value is invalid only when its unified variable
                // ended with no translated value. Example: a bad format or a binding value
                // conflict leaves the unified value null.
                v.setIsValidValue(
                    commandKind != CommandKind.FIX ||
                    value == null ||
                    value.trim().length() == 0 ||
                    uv.getValue() != null);

                String min = v.getMin();
                v.setIsValidMin( min == null || min.trim().length() == 0 || v.getMin4cas() != null );

                String max = v.getMax();
                v.setIsValidMax( max == null || max.trim().length() == 0 || v.getMax4cas() != null );

                // MINIMIZE and MAXIMIZE are marked invalid only when more than one objective was
                // found.
                v.setIsValidCommand( isTooManyObjectiveFunction == false || (commandKind != CommandKind.MINIMIZE && commandKind != CommandKind.MAXIMIZE) );
            }
        }
    }

    public Map<Class<? extends ICausalConstraintProperty>, ICausalEvaluator> getCausalEvaluatorMap()
    {
        return causalEvaluatorMap;
    }

    /**
     * Replaces the cache without finalizing the evaluators it held.
     */
    public void setCausalEvaluatorMap( Map<Class<? extends ICausalConstraintProperty>, ICausalEvaluator> p_causalEvaluatorMap )
    {
        causalEvaluatorMap = p_causalEvaluatorMap;
    }

    public String getConstraintsViewName()
    {
        return constraintsViewName;
    }

    public void setConstraintsViewName( String p_constraintsViewName )
    {
        constraintsViewName = p_constraintsViewName;
    }

    public ExecutionKind getExecutionKind()
    {
        return executionKind;
    }

    public void setExecutionKind( ExecutionKind p_executionKind )
    {
        executionKind = p_executionKind;
    }

    public boolean getIsCanceling()
    {
        return isCanceling;
    }

    public void setIsCanceling( boolean p_isCanceling )
    {
        isCanceling = p_isCanceling;
    }

    public String getModelName()
    {
        return modelName;
    }

    public void setModelName( String p_modelName )
    {
        modelName = p_modelName;
    }

    public IVariable getObjectiveFunction()
    {
        return objectiveFunction;
    }

    public void setObjectiveFunction( IVariable p_objectiveFunction )
    {
        objectiveFunction = p_objectiveFunction;
    }

    public CASAdaptor getCas()
    {
        return cas;
    }

    /**
     * Only stores the reference and does not update either side's back-link.
     */
    public void __setCas( CASAdaptor p_CASAdaptor )
    {
        cas = p_CASAdaptor;
    }

    /**
     * Detaches the old adaptor's back-link to this evaluator before storing the new one.
     */
    public void _setCas( CASAdaptor p_CASAdaptor )
    {
        if(cas != null)
            cas.__setEvaluator( null );
        __setCas( p_CASAdaptor );
    }

    /**
     * Points the new adaptor at this evaluator first, then detaches the old one and stores the new
     * one. Passing null just detaches.
     */
    public void setCas( CASAdaptor p_CASAdaptor )
    {
        if(p_CASAdaptor != null)
                p_CASAdaptor._setEvaluator(this);
        _setCas( p_CASAdaptor );
    }

    /**
     * Drops the reference without telling the adaptor.
     */
    public void _clearCas()
    {
        cas = null;
    }

    public void addError( IPCEError p_IPCEError )
    {
        error.add(p_IPCEError);
    }

    public void removeError( IPCEError p_IPCEError )
    {
        error.remove(p_IPCEError);
    }

    public void clearError()
    {
        error.clear();
    }

    public IEvaluatorObserver getObserver()
    {
        return observer;
    }

    /**
     * Replays a notification that arrived while there was no observer, exactly once, then forgets
     * it. Synchronized with initialized and fatalErrorOccurred so that none is lost.
     */
    public synchronized void setObserver( IEvaluatorObserver p_IEvaluatorObserver )
    {
        observer = p_IEvaluatorObserver;
        if ( observer != null && missedNotification != null )
        {
            missedNotification.run();
            missedNotification = null;
        }
    }

    public IPCEData getPceData()
    {
        return pceData;
    }

}
