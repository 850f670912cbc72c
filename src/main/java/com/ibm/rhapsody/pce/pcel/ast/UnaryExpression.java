/*
 * Holds one unary node of the PCEL tree, made of an operator and its operand. It hands itself to a
 * PCELResultVisitor, whose visit for this node writes the operator's CAS spelling before the
 * operand.
 */
package com.ibm.rhapsody.pce.pcel.ast;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

/**
 * Unary minus (operator "-") or "not" of a condition.
 */
public class UnaryExpression implements IConditionalExpression
{
    private final String operator;

    private final IConditionalExpression operand;

    public UnaryExpression( String p_operator, IConditionalExpression p_operand )
    {
        operator = p_operator;
        operand = p_operand;
    }

    public String getOperator()
    {
        return operator;
    }

    public IConditionalExpression getOperand()
    {
        return operand;
    }

    public Object accept( PCELResultVisitor p_visitor )
    {
        return p_visitor.visit( this );
    }
}
