/*
 * Error for two bound variables fixed to different values; the message names both, and both
 * variables are passed to PCEError with it.
 */
package com.ibm.rhapsody.pce.core;

public class BindingValueError
extends PCEError
{
    public BindingValueError( IVariable p_variable1, IVariable p_variable2 )
    {
        super( "Bound variables " + p_variable1.getName() + " and " + p_variable2.getName() + " are fixed to different values.", p_variable1, p_variable2 );
    }
}
