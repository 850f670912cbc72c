package com.ibm.rhapsody.pce.maxima.parser;

import com.ibm.rhapsody.pce.maxima.parser.ast.Expression;
import com.ibm.rhapsody.pce.maxima.parser.ast.IExpression;

import java.util.List;

/**
 * Parses Maxima's one-line answers (display2d:false), solve and desolve results included.
 */
public class MaximaParser extends ExpressionParser
{
    public MaximaParser( List<String> p_lexStream )
    {
        super( p_lexStream );
    }

    /**
     * Returns the root expression, or null on a syntax error.
     */
    public IExpression parser()
    {
        Node root = parse();
        return root == null ? null : new Expression( root );
    }
}
