/*
 * An error naming a constraint that uses if-then-else; the constraint is its element.
 */
package com.ibm.rhapsody.pce.core;

public class UnsupportedIfExpressionError
extends PCEError
{
    public UnsupportedIfExpressionError( IPCELConstraint p_constraint )
    {
        super( "The constraint " + p_constraint.getName() + " uses if-then-else, which the CAS does not support.", p_constraint );
    }
}
