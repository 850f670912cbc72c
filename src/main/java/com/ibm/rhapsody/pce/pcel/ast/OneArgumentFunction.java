package com.ibm.rhapsody.pce.pcel.ast;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

/**
 * A call "name(argument)", e.g. sin(x), der(x), or x(0) on the left of an initial condition.
 */
public class OneArgumentFunction implements IConditionalExpression
{
    private final String functionName;

    private final IConditionalExpression argument;

    public OneArgumentFunction( String p_functionName, IConditionalExpression p_argument )
    {
        functionName = p_functionName;
        argument = p_argument;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public IConditionalExpression getArgument()
    {
        return argument;
    }

    public Object accept( PCELResultVisitor p_visitor )
    {
        return p_visitor.visit( this );
    }
}
