package com.ibm.rhapsody.pce.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the error classes: a message and the objects it is about.
 */
public abstract class PCEError
implements IPCEError
{
    protected String			message;

    protected Set<Object>		elements = new LinkedHashSet<Object>();

    protected PCEError( String p_message, Object... p_elements )
    {
        message = p_message;
        elements.addAll( Arrays.asList( p_elements ) );
    }

    public Set<Object> getElements()
    {
        return elements;
    }

    public String toString()
    {
        return message;
    }

    /**
     * The names of the variables, separated by commas.
     */
    protected static String names( Collection<IVariable> variables )
    {
        StringBuffer buf = new StringBuffer();
        Iterator<IVariable> iv = variables.iterator();
        while ( iv.hasNext() )
        {
            buf.append( iv.next().getName() );
            if ( iv.hasNext() )
                buf.append( ", " );
        }
        return buf.toString();
    }
}
