/*
 * Holds one PCEL constraint: a fixed name, its expression text, and results filled in later
 * through setters, namely a value, a transformed expression and flags for its kind. The flags are
 * separate booleans, so nothing here keeps two of them from being true at once.
 */
package com.ibm.rhapsody.pce.core;

public class PCELConstraint
implements IPCELConstraint
{
    protected String		name;

    protected String		expression;

    /**
     * A new constraint starts enabled.
     */
    protected boolean		enabled = true;

    /**
     * The value starts as the text "true", not as a boolean.
     */
    protected String		value = "true";

    /**
     * Null until setTransformedExpression is called; the expression as given stays in expression.
     */
    protected String		transformedExpression;

    /**
     * These kind flags all start false and change only through their setters.
     */
    protected boolean		isEquation = false;

    protected boolean		isGreater = false;

    protected boolean		isLess = false;

    protected boolean		isInitialCondition = false;

    protected boolean		isODE = false;

    protected boolean		isValid4Optimization = false;

    public PCELConstraint( String p_name, String p_expression )
    {
        name = p_name;
        expression = p_expression;
    }

    public String getName()
    {
        return name;
    }

    public String getExpression()
    {
        return expression;
    }

    /**
     * Replaces only the text; the transformed expression is left as it was, so the two can differ
     * until it is set again.
     */
    public void setExpression( String p_expression )
    {
        expression = p_expression;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean p_enabled )
    {
        enabled = p_enabled;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String p_value )
    {
        value = p_value;
    }

    public String getTransformedExpression()
    {
        return transformedExpression;
    }

    public void setTransformedExpression( String p_transformedExpression )
    {
        transformedExpression = p_transformedExpression;
    }

    public boolean getIsEquation()
    {
        return isEquation;
    }

    public void setIsEquation( boolean p_isEquation )
    {
        isEquation = p_isEquation;
    }

    public boolean getIsGreater()
    {
        return isGreater;
    }

    public void setIsGreater( boolean p_isGreater )
    {
        isGreater = p_isGreater;
    }

    public boolean getIsLess()
    {
        return isLess;
    }

    public void setIsLess( boolean p_isLess )
    {
        isLess = p_isLess;
    }

    public boolean getIsInitialCondition()
    {
        return isInitialCondition;
    }

    public void setIsInitialCondition( boolean p_isInitialCondition )
    {
        isInitialCondition = p_isInitialCondition;
    }

    public boolean getIsODE()
    {
        return isODE;
    }

    public void setIsODE( boolean p_isODE )
    {
        isODE = p_isODE;
    }

    public boolean getIsValid4Optimization()
    {
        return isValid4Optimization;
    }

    public void setIsValid4Optimization( boolean p_isValid4Optimization )
    {
        isValid4Optimization = p_isValid4Optimization;
    }
}
