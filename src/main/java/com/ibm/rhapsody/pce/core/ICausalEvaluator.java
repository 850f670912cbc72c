package com.ibm.rhapsody.pce.core;

/**
 * Computes the outputs of causal constraint properties.
 */
public interface ICausalEvaluator
{
    boolean initializeEvaluator();

    void finalizeEvaluator();

    /**
     * Sets each output parameter's unified value.
     * @return the first constraint that could not be computed, or null
     */
    ICausalConstraint evaluate( ICausalConstraintProperty p_property );
}
