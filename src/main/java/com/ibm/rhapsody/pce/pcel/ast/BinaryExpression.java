/*
 * Node for an operator with two operands. It keeps the operator text exactly as the parser read it
 * ("+", "^", "<>", "and", and so on). Visitors therefore tell arithmetic, comparison and logic
 * apart by that text. accept passes this node to the visitor's visit overload for BinaryExpression
 * and returns the visitor's result.
 */
package com.ibm.rhapsody.pce.pcel.ast;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

/**
 * Arithmetic "left operator right" (+ - * / ^), comparison in a condition (< <= > >= =
 * for equality, <> for inequality), or "and" / "or".
 */
public class BinaryExpression implements IConditionalExpression
{
    private final String operator;

    private final IConditionalExpression left;

    private final IConditionalExpression right;

    public BinaryExpression( String p_operator, IConditionalExpression p_left, IConditionalExpression p_right )
    {
        operator = p_operator;
        left = p_left;
        right = p_right;
    }

    public String getOperator()
    {
        return operator;
    }

    public IConditionalExpression getLeft()
    {
        return left;
    }

    public IConditionalExpression getRight()
    {
        return right;
    }

    public Object accept( PCELResultVisitor p_visitor )
    {
        return p_visitor.visit( this );
    }
}
