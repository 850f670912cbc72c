/*
 * An error listing the variables that assign one value more than once; every variable in the set
 * becomes an element.
 */
package com.ibm.rhapsody.pce.core;

import java.util.Set;

public class MultipleAssignmentsError
extends PCEError
{
    public MultipleAssignmentsError( Set<IVariable> p_variables )
    {
        super( "A value is assigned more than once, by the outputs or command of: " + names( p_variables ) + ".", p_variables.toArray() );
    }
}
