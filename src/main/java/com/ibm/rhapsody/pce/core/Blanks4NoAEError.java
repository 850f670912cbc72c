/*
 * Error for blank variables that nothing can compute because there are no algebraic equations.
 */
package com.ibm.rhapsody.pce.core;

public class Blanks4NoAEError
extends PCEError
{
    public Blanks4NoAEError()
    {
        super( "Some variables are neither fixed nor computed, and there are no equations to solve for them." );
    }
}
