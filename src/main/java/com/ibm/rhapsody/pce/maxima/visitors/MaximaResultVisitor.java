package com.ibm.rhapsody.pce.maxima.visitors;

import com.ibm.rhapsody.pce.maxima.parser.ExpressionResultVisitor;

/**
 * Rewrites a Maxima answer in PCEL: %pi is pi, %e is e, log is ln; other %-names (%i, %c, %r1...)
 * have no PCEL form.
 */
public class MaximaResultVisitor extends ExpressionResultVisitor
{
    @Override
    protected String name( String p_name )
    {
        if ( p_name.equals( "%pi" ) )
            return "pi";
        if ( p_name.equals( "%e" ) )
            return "e";
        return p_name.startsWith( "%" ) ? null : p_name;
    }
}
