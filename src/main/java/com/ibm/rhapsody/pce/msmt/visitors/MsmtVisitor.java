package com.ibm.rhapsody.pce.msmt.visitors;

import com.ibm.rhapsody.pce.maxima.parser.ExpressionVisitor;

/**
 * Finds the variables of a MATLAB answer; pi is a constant.
 */
public class MsmtVisitor extends ExpressionVisitor
{
    /**
     * Whether the expression depends on a variable, so that it gives an array over an array of
     * values; a constant gives one value.
     */
    public boolean getReturnsArray()
    {
        return getVariableNames() != null;
    }

    @Override
    protected boolean isVariable( String p_name )
    {
        return !p_name.equals( "pi" );
    }
}
