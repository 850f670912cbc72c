package com.ibm.rhapsody.pce.msmt.visitors;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

import java.util.Map;
import java.util.Set;

/**
 * Translates PCEL into MATLAB's symbolic string syntax (solve, dsolve): time is xt, der(x) is Dx,
 * an initial condition is x(t0)=v. if-then-else is not supported.
 */
public class PCELResultVisitor4Msmt extends PCELResultVisitor
{
    private static final Map<String, String> NAMES = Map.of( "time", "xt", "e", "exp(1)", "ln", "log",
        "=", "==", "<>", "~=", "and", "&", "or", "|", "not", "~" );

    public PCELResultVisitor4Msmt( Map<String, String> p_variableMap, Set<String> p_functionsODE )
    {
        super( p_variableMap, p_functionsODE );
    }

    public boolean getIsConditionalSupported()
    {
        return false;
    }

    protected Map<String, String> names()
    {
        return NAMES;
    }

    protected String variable( String p_unified, boolean p_isFunction )
    {
        return p_unified;
    }

    protected String der( String p_unified )
    {
        return "D" + p_unified;
    }

    protected String initialCondition( String p_unified, String p_time, String p_value )
    {
        return p_unified + "(" + p_time + ")=" + p_value;
    }

    /**
     * Its result is never used: the Evaluator rejects constraints with if-then-else for MATLAB.
     */
    protected String conditional( String p_condition, String p_then, String p_else )
    {
        return null;
    }
}
