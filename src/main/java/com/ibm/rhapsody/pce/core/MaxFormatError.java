/*
 * An error about a variable whose maximum is not a valid expression.
 */
package com.ibm.rhapsody.pce.core;

public class MaxFormatError
extends PCEError
{
    public MaxFormatError( IVariable p_variable )
    {
        super( "The maximum of " + p_variable.getName() + " is not a valid expression.", p_variable );
    }
}
