package com.ibm.rhapsody.pce.core;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

/**
 * What both kinds of constraint property have: a name and the parameters, whose names must not
 * be PCEL's reserved words.
 */
public abstract class ConstraintProperty
implements IConstraintProperty
{
    protected String					name;

    protected LinkedList<IVariable>	parameter = new LinkedList<IVariable>();

    protected ConstraintProperty( String p_name )
    {
        name = p_name;
    }

    public String getName()
    {
        return name;
    }

    public ListIterator<IVariable> getParameter()
    {
        return parameter.listIterator();
    }

    public void addParameter( IVariable p_parameter )
    {
        parameter.add( p_parameter );
    }

    public Set<String> getReservedWords()
    {
        return PCELResultVisitor.RESERVED_WORDS;
    }

    public String getReservedWordStart()
    {
        return null;
    }
}
