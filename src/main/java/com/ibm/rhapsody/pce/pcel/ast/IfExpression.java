/*
 * Node for a conditional expression. The condition is parsed by the parser's or rule, so it can be
 * a comparison, an and/or chain, a not, a literal or a parenthesized condition. The two branches
 * are ordinary expressions. All three parts are fixed in the constructor, and accept hands the
 * node to the visitor's IfExpression overload.
 */
package com.ibm.rhapsody.pce.pcel.ast;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

/**
 * "if condition then expression else expression".
 */
public class IfExpression implements IConditionalExpression
{
    private final IConditionalExpression condition;

    private final IConditionalExpression thenExpression;

    private final IConditionalExpression elseExpression;

    public IfExpression( IConditionalExpression p_condition, IConditionalExpression p_thenExpression, IConditionalExpression p_elseExpression )
    {
        condition = p_condition;
        thenExpression = p_thenExpression;
        elseExpression = p_elseExpression;
    }

    public IConditionalExpression getCondition()
    {
        return condition;
    }

    public IConditionalExpression getThenExpression()
    {
        return thenExpression;
    }

    public IConditionalExpression getElseExpression()
    {
        return elseExpression;
    }

    public Object accept( PCELResultVisitor p_visitor )
    {
        return p_visitor.visit( this );
    }
}
