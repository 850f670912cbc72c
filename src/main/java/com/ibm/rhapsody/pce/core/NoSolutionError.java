/*
 * An error with no elements, made either without a reason or with the CAS's answer added after a
 * colon.
 */
package com.ibm.rhapsody.pce.core;

public class NoSolutionError
extends PCEError
{
    public NoSolutionError()
    {
        super( "No solution was found." );
    }

    /**
     * @param p_reason the CAS's answer
     */
    public NoSolutionError( String p_reason )
    {
        super( "No solution was found: " + p_reason );
    }
}
