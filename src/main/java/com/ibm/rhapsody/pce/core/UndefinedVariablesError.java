/*
 * An error naming a constraint and its undefined variable names, joined by ", " in the set's
 * order.
 */
package com.ibm.rhapsody.pce.core;

import java.util.Set;

public class UndefinedVariablesError
extends PCEError
{
    public UndefinedVariablesError( IPCELConstraint p_constraint, Set<String> p_names )
    {
        super( "The constraint " + p_constraint.getName() + " uses undefined variables: " + String.join( ", ", p_names ) + ".", p_constraint );
    }
}
