/*
 * Error reported when no solution satisfies all the constraints; its message never changes.
 */
package com.ibm.rhapsody.pce.core;

public class ConstraintViolationError
extends PCEError
{
    public ConstraintViolationError()
    {
        super( "No solution satisfies all constraints." );
    }
}
