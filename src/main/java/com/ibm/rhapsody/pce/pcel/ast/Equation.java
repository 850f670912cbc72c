/*
 * Root equality constraint, built by the parser's constraint rule with the operator "=".
 */
package com.ibm.rhapsody.pce.pcel.ast;

/**
 * left = right
 */
public class Equation extends Relation
{
    public Equation( IConditionalExpression p_left, IConditionalExpression p_right )
    {
        super( "=", p_left, p_right );
    }
}
