/*
 * Error for a causal constraint left uncomputed; the message names it, and the constraint is
 * passed to PCEError with it.
 */
package com.ibm.rhapsody.pce.core;

public class CausalEvaluationError
extends PCEError
{
    public CausalEvaluationError( ICausalConstraint p_constraint )
    {
        super( "The causal constraint " + p_constraint.getName() + " could not be evaluated: an input has no value.", p_constraint );
    }
}
