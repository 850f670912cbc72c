/*
 * Holds the root Node of a parsed Maxima answer and passes it to either visitor. The result
 * visitor returns PCEL text, and the collecting visitor gathers variable names.
 */
package com.ibm.rhapsody.pce.maxima.parser.ast;

import com.ibm.rhapsody.pce.maxima.parser.Node;
import com.ibm.rhapsody.pce.maxima.visitors.MaximaResultVisitor;
import com.ibm.rhapsody.pce.maxima.visitors.MaximaVisitor;

/**
 * The root of a parsed Maxima answer.
 */
public class Expression
implements IExpression
{
    private final Node root;

    public Expression( Node p_root )
    {
        root = p_root;
    }

    public Object accept( MaximaResultVisitor p_visitor )
    {
        return p_visitor.visit( root );
    }

    public void accept( MaximaVisitor p_visitor )
    {
        p_visitor.visit( root );
    }
}
