/*
 * A message with "Warning: " before it and a period after it, and no elements.
 */
package com.ibm.rhapsody.pce.core;

public class PCEWarning
extends PCEError
{
    public PCEWarning( String p_message )
    {
        super( "Warning: " + p_message + "." );
    }
}
