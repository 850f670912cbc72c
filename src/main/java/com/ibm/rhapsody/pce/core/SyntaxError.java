/*
 * An error naming a constraint and quoting its expression text; the constraint is its element.
 */
package com.ibm.rhapsody.pce.core;

public class SyntaxError
extends PCEError
{
    public SyntaxError( IPCELConstraint p_constraint )
    {
        super( "The constraint " + p_constraint.getName() + " has a syntax error: " + p_constraint.getExpression(), p_constraint );
    }
}
