package com.ibm.rhapsody.pce.msmt.parser;

import com.ibm.rhapsody.pce.maxima.parser.ExpressionParser;
import com.ibm.rhapsody.pce.maxima.parser.Node;
import com.ibm.rhapsody.pce.msmt.parser.ast.Expression;
import com.ibm.rhapsody.pce.msmt.parser.ast.IExpression;

import java.util.List;

/**
 * Parses MATLAB's one-line symbolic answers, arrays such as [a b], [a, b] or [a; b] included.
 */
public class MsmtParser extends ExpressionParser
{
    public MsmtParser( List<String> p_lexStream )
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
