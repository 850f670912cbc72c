/*
 * evaluate() first clears every output's unified value. It then sweeps the pending constraints
 * again and again, computing each one whose inputs all have values, until none are left or a sweep
 * computes nothing. To compute one constraint, its expression is parsed as PCEL and translated
 * with the adaptor's result visitor. Parameter names are mapped to unified variable names during
 * the translation. Values are kept on unified variables, so parameters that are bound together
 * read and write the same value.
 */
package com.ibm.rhapsody.pce.core;

import com.ibm.rhapsody.pce.pcel.PCELLexer;
import com.ibm.rhapsody.pce.pcel.PCELParser;
import com.ibm.rhapsody.pce.pcel.ast.IParametricConstraint;
import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Computes each output of a causal constraint property from its inputs through the CAS it was
 * made with: the inputs' values are sent to the CAS, then the output is assigned the expression
 * and read back.
 */
public class CausalEvaluator
implements ICausalEvaluator
{
    /**
     * Matches every name-like token in an expression; tokens that aren't parameter names, such as
     * function names, are skipped by the caller.
     */
    private static final Pattern	IDENTIFIER = Pattern.compile( "\\b[A-Za-z_][A-Za-z_0-9]*" );

    protected CASAdaptor	cas;

    public CausalEvaluator( CASAdaptor p_cas )
    {
        cas = p_cas;
    }

    public boolean initializeEvaluator()
    {
        return cas != null;
    }

    public void finalizeEvaluator()
    {
    }

    /**
     * Computes the constraints in the order their inputs get values.
     */
    public ICausalConstraint evaluate( ICausalConstraintProperty p_property )
    {
        Map<String, IVariable> parameters = new HashMap<String, IVariable>();
        Map<String, String> variableMap = new HashMap<String, String>();
        ListIterator<IVariable> ip = p_property.getParameter();
        while ( ip.hasNext() )
        {
            IVariable parameter = ip.next();
            parameters.put( parameter.getName(), parameter );
            // The translated expression uses the unified variable's name, so bound parameters
            // become the same CAS variable.
            variableMap.put( parameter.getName(), parameter.getUnifiedVariable().getName() );
        }

        LinkedList<ICausalConstraint> pending = new LinkedList<ICausalConstraint>();
        ListIterator<ICausalConstraint> ic = p_property.getCausalConstraint();
        while ( ic.hasNext() )
        {
            ICausalConstraint constraint = ic.next();
            // outputs are computed anew
            IVariable output = parameters.get( constraint.getOutputName() );
            // Clearing every output first stops a stale output from serving as another
            // constraint's input before it has been computed again.
            if ( output != null )
                output.getUnifiedVariable().setValue( null );
            pending.add( constraint );
        }

        boolean progress = true;
        // Each sweep removes every constraint it can compute, and a sweep that removes none ends
        // the loop, so cycles or missing inputs can't loop forever; with "z = y+1" listed before
        // "y = 2*x" and x set, the first sweep computes y and the second computes z.
        while ( !pending.isEmpty() && progress )
        {
            progress = false;
            ListIterator<ICausalConstraint> ipc = pending.listIterator();
            while ( ipc.hasNext() )
            {
                if ( evaluate( ipc.next(), parameters, variableMap ) )
                {
                    ipc.remove();
                    progress = true;
                }
            }
        }

        // Null means every output was computed; otherwise the first constraint still pending is
        // returned, and the adaptor reports it as a CausalEvaluationError.
        return pending.isEmpty() ? null : pending.getFirst();
    }

    /**
     * @return false when the constraint is no assignment, can't be translated, or one of its
     * inputs has no value
     */
    private boolean evaluate( ICausalConstraint p_constraint, Map<String, IVariable> p_parameters, Map<String, String> p_variableMap )
    {
        IVariable output = p_parameters.get( p_constraint.getOutputName() );
        String expression = p_constraint.getExpression();
        // An output that isn't a parameter, or text that wasn't an assignment, can never be
        // computed, so the constraint stays pending.
        if ( output == null || expression == null )
            return false;

        LinkedList<IUnifiedVariable> inputs = new LinkedList<IUnifiedVariable>();
        Matcher m = IDENTIFIER.matcher( expression );
        while ( m.find() )
        {
            IVariable input = p_parameters.get( m.group() );
            if ( input == null )
                continue;
            // A constraint that reads its own output, such as "x = x + 1", fails on every sweep;
            // an input without a value only puts the constraint off until a later sweep.
            if ( input == output || input.getUnifiedVariable().getValue() == null )
                return false;
            inputs.add( input.getUnifiedVariable() );
        }

        String transformedExpression = transform( expression, p_variableMap );
        if ( transformedExpression == null )
            return false;

        // Every input's value is sent to the CAS before the output's assignment that reads those
        // values.
        for ( IUnifiedVariable input : inputs )
        {
            if ( !cas.assignValue( input ) )
                return false;
        }
        IUnifiedVariable uv = output.getUnifiedVariable();
        // The output's value is set to the translated expression, so assignValue hands that
        // expression to the CAS, and setValue replaces it with the result the CAS computed.
        uv.setValue( transformedExpression );
        if ( cas.assignValue( uv ) && cas.setValue( uv ) && uv.getValue() != null )
            return true;
        // On any failure the value is cleared, so a leftover expression is never taken as a
        // computed value by later constraints.
        uv.setValue( null );
        return false;
    }

    private String transform( String p_expression, Map<String, String> p_variableMap )
    {
        try
        {
            // The lexer and the parser are linked to each other's streams before parser() builds
            // the tree.
            PCELLexer lexer = new PCELLexer( p_expression.toCharArray(), "" );
            PCELParser parser = new PCELParser( lexer.getILexStream() );
            lexer.lexer( parser.getIPrsStream() );
            Object ast = parser.parser();
            // Only a parametric constraint is translated; any other parse result gives null.
            if ( ast instanceof IParametricConstraint )
            {
                // The empty set means no name is treated as an ODE function in causal expressions.
                PCELResultVisitor visitor = cas.createPCELResultVisitor( p_variableMap, new HashSet<String>() );
                Object result = ((IParametricConstraint)ast).accept( visitor );
                // Undefined names or unsupported functions make the translation unusable, so null
                // is returned instead of a partial expression.
                if ( visitor.getUndefinedVariables().isEmpty() && visitor.getUnsupportedFunctions().isEmpty() )
                    return result.toString();
            }
        }
        catch ( Exception e )
        {
            // Errors while parsing or translating are printed, and null is returned.
            e.printStackTrace();
        }
        return null;
    }
}
