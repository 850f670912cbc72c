/*
 * A constraint property that also holds its PCEL constraints in the order added, with no check for
 * duplicates. getConstraint hands out an iterator over the live list.
 */
package com.ibm.rhapsody.pce.core;

import java.util.LinkedList;
import java.util.ListIterator;

public class PCELConstraintProperty
extends ConstraintProperty
implements IPCELConstraintProperty
{
    protected LinkedList<IPCELConstraint>	constraint = new LinkedList<IPCELConstraint>();

    public PCELConstraintProperty( String p_name )
    {
        super( p_name );
    }

    public ListIterator<IPCELConstraint> getConstraint()
    {
        return constraint.listIterator();
    }

    public void addConstraint( IPCELConstraint p_constraint )
    {
        constraint.add( p_constraint );
    }
}
