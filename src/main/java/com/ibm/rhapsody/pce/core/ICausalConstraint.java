package com.ibm.rhapsody.pce.core;

/**
 * An assignment "output = expression of the inputs".
 */
public interface ICausalConstraint
{
    String getName();

    /**
     * The name of the parameter assigned, or null when the constraint is no assignment.
     */
    String getOutputName();

    /**
     * The expression of the inputs.
     */
    String getExpression();
}
