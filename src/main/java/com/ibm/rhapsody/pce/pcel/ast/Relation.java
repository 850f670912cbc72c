/*
 * Shared base of the root relations. Each subclass only fixes the operator text and keeps the two
 * sides. The single accept passes this as a Relation, so the visitor reaches one overload for all
 * of them and must tell them apart by getOperator().
 */
package com.ibm.rhapsody.pce.pcel.ast;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

/**
 * Root relation "left operator right" between two expressions.
 */
public abstract class Relation implements IParametricConstraint
{
    /**
     * Set by the subclass constructor to one of "=", ">", ">=", "<" or "<=".
     */
    private final String operator;

    private final IConditionalExpression left;

    private final IConditionalExpression right;

    protected Relation( String p_operator, IConditionalExpression p_left, IConditionalExpression p_right )
    {
        operator = p_operator;
        left = p_left;
        right = p_right;
    }

    public String getOperator()
    {
        return operator;
    }

    /**
     * @return the left side
     */
    public IConditionalExpression getConditionalExpression()
    {
        return left;
    }

    public IConditionalExpression getRightExpression()
    {
        return right;
    }

    public Object accept( PCELResultVisitor p_visitor )
    {
        return p_visitor.visit( this );
    }
}
