package com.ibm.rhapsody.pce.pcel.ast;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

/**
 * A number (integer, decimal or with exponent, as written) or true / false.
 */
public class Literal implements IConditionalExpression
{
    private final String text;

    public Literal( String p_text )
    {
        text = p_text;
    }

    public String getText()
    {
        return text;
    }

    public Object accept( PCELResultVisitor p_visitor )
    {
        return p_visitor.visit( this );
    }
}
