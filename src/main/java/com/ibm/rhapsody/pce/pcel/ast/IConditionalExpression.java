package com.ibm.rhapsody.pce.pcel.ast;

/**
 * A PCEL expression, or a condition of an if-then-else.
 */
public interface IConditionalExpression extends IParametricConstraint
{
}
