/*
 * Error reported when the computer algebra system fails to start; its message never changes.
 */
package com.ibm.rhapsody.pce.core;

public class CASInitializationError
extends PCEError
{
    public CASInitializationError()
    {
        super( "The computer algebra system could not be started." );
    }
}
