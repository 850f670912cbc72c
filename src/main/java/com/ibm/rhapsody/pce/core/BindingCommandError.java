/*
 * Error for two bound variables whose commands differ; the message names both, and both variables
 * are passed to PCEError with it.
 */
package com.ibm.rhapsody.pce.core;

public class BindingCommandError
extends PCEError
{
    public BindingCommandError( IVariable p_variable1, IVariable p_variable2 )
    {
        super( "Bound variables " + p_variable1.getName() + " and " + p_variable2.getName() + " have different commands.", p_variable1, p_variable2 );
    }
}
