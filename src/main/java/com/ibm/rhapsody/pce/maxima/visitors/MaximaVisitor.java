package com.ibm.rhapsody.pce.maxima.visitors;

import com.ibm.rhapsody.pce.maxima.parser.ExpressionVisitor;

/**
 * Finds the variables of a Maxima answer; %-names are Maxima's constants.
 */
public class MaximaVisitor extends ExpressionVisitor
{
    @Override
    protected boolean isVariable( String p_name )
    {
        return !p_name.startsWith( "%" );
    }
}
