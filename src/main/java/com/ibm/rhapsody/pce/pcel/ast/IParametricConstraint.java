package com.ibm.rhapsody.pce.pcel.ast;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

/**
 * Root of a parsed PCEL text: an expression (IConditionalExpression), an Equation or an
 * inequality (GreaterExpression, GreaterEqualExpression, LessExpression, LessEqualExpression).
 */
public interface IParametricConstraint
{
    /**
     * @return the text (a String) the visitor translates this node into
     */
    Object accept( PCELResultVisitor p_visitor );
}
