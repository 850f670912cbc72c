package com.ibm.rhapsody.pce.msmt.parser.ast;

import com.ibm.rhapsody.pce.msmt.visitors.MsmtResultVisitor;
import com.ibm.rhapsody.pce.msmt.visitors.MsmtVisitor;

/**
 * A parsed MATLAB answer.
 */
public interface IExpression
{
    /**
     * Returns the answer as PCEL text.
     */
    Object accept( MsmtResultVisitor p_visitor );

    void accept( MsmtVisitor p_visitor );
}
