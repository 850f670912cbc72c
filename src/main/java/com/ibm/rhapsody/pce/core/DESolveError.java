/*
 * Error reported when the differential equations can't be solved; its message never changes.
 */
package com.ibm.rhapsody.pce.core;

public class DESolveError
extends PCEError
{
    public DESolveError()
    {
        super( "The differential equations could not be solved." );
    }
}
