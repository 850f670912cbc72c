/*
 * An error about a variable whose minimum is not a valid expression.
 */
package com.ibm.rhapsody.pce.core;

public class MinFormatError
extends PCEError
{
    public MinFormatError( IVariable p_variable )
    {
        super( "The minimum of " + p_variable.getName() + " is not a valid expression.", p_variable );
    }
}
