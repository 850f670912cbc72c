/*
 * Keeps the source parentheses as a node of their own, so visitors still see groupings such as
 * (a+b)*c. The parser uses it both for grouped expressions and for grouped conditions.
 */
package com.ibm.rhapsody.pce.pcel.ast;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

/**
 * An expression or condition in parentheses.
 */
public class ParenthesizedExpression implements IConditionalExpression
{
    private final IConditionalExpression expression;

    public ParenthesizedExpression( IConditionalExpression p_expression )
    {
        expression = p_expression;
    }

    public IConditionalExpression getExpression()
    {
        return expression;
    }

    public Object accept( PCELResultVisitor p_visitor )
    {
        return p_visitor.visit( this );
    }
}
