/*
 * An error naming a constraint and the functions the CAS lacks, joined by ", " in the set's order.
 */
package com.ibm.rhapsody.pce.core;

import java.util.Set;

public class UnsupportedFunctionsError
extends PCEError
{
    public UnsupportedFunctionsError( IPCELConstraint p_constraint, Set<String> p_names )
    {
        super( "The constraint " + p_constraint.getName() + " uses functions the CAS does not support: " + String.join( ", ", p_names ) + ".", p_constraint );
    }
}
