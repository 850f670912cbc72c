package com.ibm.rhapsody.pce.pcel.ast;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

/**
 * A name used as a variable or built-in constant (time, pi, e).
 */
public class Identifier implements IConditionalExpression
{
    private final String name;

    public Identifier( String p_name )
    {
        name = p_name;
    }

    public String getName()
    {
        return name;
    }

    public Object accept( PCELResultVisitor p_visitor )
    {
        return p_visitor.visit( this );
    }
}
