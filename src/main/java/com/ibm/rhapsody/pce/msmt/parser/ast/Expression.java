/*
 * Wraps a parsed root node so that both MATLAB visitors can walk it. The result visitor returns a
 * value from its walk, while the other visitor's walk returns nothing.
 */
package com.ibm.rhapsody.pce.msmt.parser.ast;

import com.ibm.rhapsody.pce.maxima.parser.Node;
import com.ibm.rhapsody.pce.msmt.visitors.MsmtResultVisitor;
import com.ibm.rhapsody.pce.msmt.visitors.MsmtVisitor;

/**
 * The root of a parsed MATLAB answer.
 */
public class Expression
implements IExpression
{
    private final Node root;

    public Expression( Node p_root )
    {
        root = p_root;
    }

    public Object accept( MsmtResultVisitor p_visitor )
    {
        return p_visitor.visit( root );
    }

    public void accept( MsmtVisitor p_visitor )
    {
        p_visitor.visit( root );
    }
}
