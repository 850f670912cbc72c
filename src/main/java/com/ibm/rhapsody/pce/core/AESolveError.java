/*
 * Error reported when the algebraic equations can't be solved; its message never changes.
 */
package com.ibm.rhapsody.pce.core;

public class AESolveError
extends PCEError
{
    public AESolveError()
    {
        super( "The algebraic equations could not be solved." );
    }
}
