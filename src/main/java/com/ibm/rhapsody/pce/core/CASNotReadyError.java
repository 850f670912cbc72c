/*
 * Error reported when the computer algebra system isn't ready; its message never changes.
 */
package com.ibm.rhapsody.pce.core;

public class CASNotReadyError
extends PCEError
{
    public CASNotReadyError()
    {
        super( "The computer algebra system is not ready." );
    }
}
