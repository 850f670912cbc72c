package com.ibm.rhapsody.pce.core;

import java.util.ListIterator;

/**
 * A constraint property whose parameters have directions: its constraints compute its outputs
 * from its inputs, and it is not solved with the equations.
 */
public interface ICausalConstraintProperty
extends IConstraintProperty
{
    ListIterator<ICausalConstraint> getCausalConstraint();

    /**
     * Sets the parameters' directions and gets the evaluator's causal evaluator for this kind of
     * property.
     */
    void determineParameterDirections( Evaluator p_evaluator );
}
