package com.ibm.rhapsody.pce.maxima.parser;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the variable names of a parsed CAS answer: names that are neither called as functions
 * nor rejected by isVariable().
 */
public abstract class ExpressionVisitor
{
    private final Set<String> variableNames = new HashSet<String>();

    public void visit( Node p_node )
    {
        if ( p_node.kind == Node.Kind.NAME && isVariable( p_node.text ) )
            variableNames.add( p_node.text );
        for ( Node arg : p_node.args )
            visit( arg );
    }

    /**
     * Returns the variable names, or null when there is none (a constant expression).
     */
    public Set<String> getVariableNames()
    {
        return variableNames.isEmpty() ? null : variableNames;
    }

    protected abstract boolean isVariable( String p_name );
}
