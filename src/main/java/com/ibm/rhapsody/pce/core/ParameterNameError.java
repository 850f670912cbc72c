/*
 * An error about a variable whose name is a reserved word.
 */
package com.ibm.rhapsody.pce.core;

public class ParameterNameError
extends PCEError
{
    public ParameterNameError( IVariable p_variable )
    {
        super( "The parameter name " + p_variable.getName() + " is a reserved word.", p_variable );
    }
}
