/*
 * Node for a call with exactly two arguments. The parser builds it when a comma follows the first
 * argument. The parser does not check the function name, so any name can appear here. accept
 * passes the node to the visitor's TwoArgumentFunction overload.
 */
package com.ibm.rhapsody.pce.pcel.ast;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

/**
 * A call "name(argument1,argument2)", e.g. atan2(y,x).
 */
public class TwoArgumentFunction implements IConditionalExpression
{
    private final String functionName;

    private final IConditionalExpression argument1;

    private final IConditionalExpression argument2;

    public TwoArgumentFunction( String p_functionName, IConditionalExpression p_argument1, IConditionalExpression p_argument2 )
    {
        functionName = p_functionName;
        argument1 = p_argument1;
        argument2 = p_argument2;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public IConditionalExpression getArgument1()
    {
        return argument1;
    }

    public IConditionalExpression getArgument2()
    {
        return argument2;
    }

    public Object accept( PCELResultVisitor p_visitor )
    {
        return p_visitor.visit( this );
    }
}
