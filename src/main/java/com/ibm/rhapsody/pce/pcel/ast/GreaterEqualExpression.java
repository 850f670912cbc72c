/*
 * Root relation built by the parser's constraint rule when it reads the ">=" token.
 */
package com.ibm.rhapsody.pce.pcel.ast;

/**
 * left >= right
 */
public class GreaterEqualExpression extends Relation
{
    public GreaterEqualExpression( IConditionalExpression p_left, IConditionalExpression p_right )
    {
        super( ">=", p_left, p_right );
    }
}
