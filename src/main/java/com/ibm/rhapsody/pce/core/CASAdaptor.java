package com.ibm.rhapsody.pce.core;

import com.ibm.rational.rhapsody.oxf.RiJEvent;
import com.ibm.rational.rhapsody.oxf.RiJThread;
import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Base of the adaptors to a computer algebra system. The adaptor's statechart runs execute() on
 * its own thread for each evExecute; execute() calls the adaptor's hooks in turn and reports the
 * end of the run to the observer.
 */
public abstract class CASAdaptor
implements Runnable
{
    protected Evaluator				evaluator;

    protected RiJThread				m_thread;

    protected int						rootState_subState;

    protected int						rootState_active;

    protected ICASObserver			observer;

    /**
     * The CAS program of the last run, or null before the first run since the last prepare.
     */
    protected StringWriter			exportWriter;

    protected Map<IUnifiedVariable, String>	backupValue = new HashMap<IUnifiedVariable, String>();

    public CASAdaptor( RiJThread p_thread )
    {
        m_thread = p_thread;
    }

    public abstract boolean startBehavior();

    public abstract void gen( RiJEvent event );

    public abstract boolean isIn( int state );

    public abstract String getVariableNameTime();

    public abstract PCELResultVisitor createPCELResultVisitor( Map<String, String> variableMap, Set<String> functionsODE );

    public abstract void initializeCAS();

    public abstract void finalizeCAS();

    /**
     * Sends the unified variable's value to the CAS.
     */
    protected abstract boolean assignValue( IUnifiedVariable unifiedVariable );

    /**
     * Reads the unified variable's value from the CAS.
     */
    protected abstract boolean setValue( IUnifiedVariable unifiedVariable );

    protected abstract String cas2pcel( String value );

    protected abstract boolean checkConstraints();

    protected abstract boolean defineVariables();

    protected abstract Set<String> getVariableNames( String value );

    protected abstract boolean optimize( IVariable objectiveFunction );

    protected abstract boolean performPlot();

    protected abstract void printPrologue4ExportWriter();

    protected abstract boolean reset();

    protected abstract boolean solveAEs();

    protected abstract boolean solveODEs();

    /**
     * Cancel the running execution: the statechart starts the CAS again.
     */
    public void cancel()
    {
        gen( new evCancel() );
    }

    protected void startExecution()
    {
    }

    protected void stopExecution()
    {
    }

    /**
     * One run: the optimization, the algebraic equations or the check of the given values, then
     * the ODEs, then the plot. The results are turned into PCEL for display. A failing step skips
     * the rest; the observer hears of the end in any case.
     */
    protected void execute()
    {
        startExecution();
        setExportWriter( new StringWriter() );
        printPrologue4ExportWriter();

        IPCEData data = evaluator.getPceData();
        boolean success = reset();
        if ( success )
            success = defineVariables();
        if ( success )
        {
            IVariable objectiveFunction = evaluator.getObjectiveFunction();
            if ( objectiveFunction != null )
                success = optimize( objectiveFunction );
            else
                if ( data.getNumAEs() > 0 )
                success = solveAEs();
            else
            {
                success = evaluateAllCausalConstraintProperties();
                if ( success && checkConstraints() == false )
                {
                    success = false;
                    evaluator.addError( new ConstraintViolationError() );
                }
            }
        }
        if ( success && data.getNumODEs() > 0 )
            success = solveODEs();
        if ( success && evaluator.getExecutionKind() == ExecutionKind.PLOT )
            success = performPlot();
        if ( success )
        {
            ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable();
            while ( iuv.hasNext() )
            {
                IUnifiedVariable uv = iuv.next();
                String pcel = cas2pcel( uv.getValue() );
                if ( pcel != null )
                    uv.setValue( pcel );
            }
        }

        stopExecution();
        notifyExecuted();
    }

    /**
     * Saves every unified variable's value.
     */
    protected void backup()
    {
        backupValue.clear();
        ListIterator<IUnifiedVariable> iuv = evaluator.getPceData().getUnifiedVariable();
        while ( iuv.hasNext() )
        {
            IUnifiedVariable uv = iuv.next();
            backupValue.put( uv, uv.getValue() );
        }
    }

    /**
     * Sets every unified variable's value back to the one saved by backup().
     */
    protected void restore()
    {
        for ( Map.Entry<IUnifiedVariable, String> entry : backupValue.entrySet() )
            entry.getKey().setValue( entry.getValue() );
    }

    /**
     * Computes the outputs of every causal constraint property.
     */
    protected void evaluateCausalConstraintProperties()
    {
        evaluateAllCausalConstraintProperties( false );
    }

    /**
     * Computes the outputs of every causal constraint property; false, with the error reported,
     * when one of them can't be computed.
     */
    protected boolean evaluateAllCausalConstraintProperties()
    {
        return evaluateAllCausalConstraintProperties( true );
    }

    private boolean evaluateAllCausalConstraintProperties( boolean report )
    {
        ListIterator<IConstraintProperty> icp = evaluator.getPceData().getConstraintProperty();
        while ( icp.hasNext() )
        {
            IConstraintProperty cp = icp.next();
            if ( !(cp instanceof ICausalConstraintProperty) )
                continue;

            ICausalConstraintProperty causalcp = (ICausalConstraintProperty)cp;
            ICausalConstraint failed = evaluator.getCausalEvaluator( causalcp ).evaluate( causalcp );
            if ( failed != null )
            {
                if ( report )
                    evaluator.addError( new CausalEvaluationError( failed ) );
                return false;
            }
        }
        return true;
    }

    protected void notifyInitialized()
    {
        if ( observer != null )
            observer.initialized();
    }

    protected void notifyExecuted()
    {
        if ( observer != null )
            observer.executed();
    }

    protected void notifyFinalized()
    {
        if ( observer != null )
            observer.finalized();
    }

    protected void notifyFatalErrorOccurred()
    {
        if ( observer != null )
            observer.fatalErrorOccurred();
    }

    protected void printOnExportWriter( String str )
    {
        if ( exportWriter != null )
            exportWriter.write( str );
    }

    protected void printlnOnExportWriter( String str )
    {
        printOnExportWriter( str );
        printlnOnExportWriter();
    }

    protected void printlnOnExportWriter()
    {
        printOnExportWriter( "\n" );
    }

    public StringWriter getExportWriter()
    {
        return exportWriter;
    }

    public void setExportWriter( StringWriter p_exportWriter )
    {
        exportWriter = p_exportWriter;
    }

    public void setObserver( ICASObserver p_observer )
    {
        observer = p_observer;
    }

    public Evaluator getEvaluator()
    {
        return evaluator;
    }

    public void __setEvaluator( Evaluator p_evaluator )
    {
        evaluator = p_evaluator;
    }

    public void _setEvaluator( Evaluator p_evaluator )
    {
        if ( evaluator != null )
            evaluator.__setCas( null );
        __setEvaluator( p_evaluator );
    }
}
