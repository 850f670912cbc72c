package com.ibm.rhapsody.pce.msmt.visitors;

import com.ibm.rhapsody.pce.maxima.parser.ExpressionResultVisitor;

/**
 * Rewrites a MATLAB answer in PCEL: exp(1) is e, log is ln, the element-wise operators are the
 * plain ones; arrays have no PCEL form.
 */
public class MsmtResultVisitor extends ExpressionResultVisitor
{
    @Override
    protected String function( String p_name, String p_arguments )
    {
        return p_name.equals( "exp" ) && p_arguments.equals( "1" ) ? "e" : super.function( p_name, p_arguments );
    }
}
