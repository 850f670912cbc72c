/*
 * An error listing the variables that are to be minimized or maximized when only one may be; each
 * becomes an element.
 */
package com.ibm.rhapsody.pce.core;

import java.util.Set;

public class TooManyObjectiveFunctionsError
extends PCEError
{
    public TooManyObjectiveFunctionsError( Set<IVariable> p_variables )
    {
        super( "More than one variable is to be minimized or maximized: " + names( p_variables ) + ".", p_variables.toArray() );
    }
}
