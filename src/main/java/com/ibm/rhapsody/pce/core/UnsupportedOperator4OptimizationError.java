/*
 * An error naming a constraint with an operator other than =, >= or <=, which optimization needs.
 */
package com.ibm.rhapsody.pce.core;

public class UnsupportedOperator4OptimizationError
extends PCEError
{
    public UnsupportedOperator4OptimizationError( IPCELConstraint p_constraint )
    {
        super( "The constraint " + p_constraint.getName() + " cannot be used for optimization: only =, >= and <= can.", p_constraint );
    }
}
