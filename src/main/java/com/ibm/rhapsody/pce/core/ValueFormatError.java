/*
 * An error about a variable whose value is not a valid expression.
 */
package com.ibm.rhapsody.pce.core;

public class ValueFormatError
extends PCEError
{
    public ValueFormatError( IVariable p_variable )
    {
        super( "The value of " + p_variable.getName() + " is not a valid expression.", p_variable );
    }
}
