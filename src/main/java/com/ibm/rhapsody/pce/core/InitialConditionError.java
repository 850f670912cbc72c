/*
 * An error naming an initial-condition constraint with no constant value; the constraint is its
 * element.
 */
package com.ibm.rhapsody.pce.core;

public class InitialConditionError
extends PCEError
{
    public InitialConditionError( IPCELConstraint p_constraint )
    {
        super( "The initial condition " + p_constraint.getName() + " does not have a constant value.", p_constraint );
    }
}
