package com.ibm.rhapsody.pce.maxima.visitors;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

import java.util.Map;
import java.util.Set;

/**
 * Translates PCEL into Maxima input: ODE functions are functions of t, der(x) is 'diff(x(t),t),
 * an initial condition is an atvalue.
 */
public class PCELResultVisitor4Maxima extends PCELResultVisitor
{
    private static final Map<String, String> NAMES = Map.of( "time", "t", "pi", "%pi", "e", "%e", "ln", "log",
        "<>", "#", "and", " and ", "or", " or ", "not", "not " );

    public PCELResultVisitor4Maxima( Map<String, String> p_variableMap, Set<String> p_functionsODE )
    {
        super( p_variableMap, p_functionsODE );
    }

    protected Map<String, String> names()
    {
        return NAMES;
    }

    protected String variable( String p_unified, boolean p_isFunction )
    {
        return p_isFunction ? p_unified + "(t)" : p_unified;
    }

    protected String der( String p_unified )
    {
        return "'diff(" + p_unified + "(t),t)";
    }

    protected String initialCondition( String p_unified, String p_time, String p_value )
    {
        return "atvalue(" + p_unified + "(t),t=" + p_time + "," + p_value + ")";
    }

    /**
     * In parentheses, so that the adaptor may append terms.
     */
    protected String conditional( String p_condition, String p_then, String p_else )
    {
        return "(if " + p_condition + " then " + p_then + " else " + p_else + ")";
    }
}
