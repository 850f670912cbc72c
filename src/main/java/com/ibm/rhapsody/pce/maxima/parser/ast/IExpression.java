package com.ibm.rhapsody.pce.maxima.parser.ast;

import com.ibm.rhapsody.pce.maxima.visitors.MaximaResultVisitor;
import com.ibm.rhapsody.pce.maxima.visitors.MaximaVisitor;

/**
 * A parsed Maxima answer.
 */
public interface IExpression
{
    /**
     * Returns the answer as PCEL text.
     */
    Object accept( MaximaResultVisitor p_visitor );

    void accept( MaximaVisitor p_visitor );
}
