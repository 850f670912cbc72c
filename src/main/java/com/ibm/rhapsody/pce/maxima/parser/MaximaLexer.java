package com.ibm.rhapsody.pce.maxima.parser;

/**
 * Tokenizes Maxima's one-line answers (display2d:false).
 */
public class MaximaLexer extends ExpressionLexer
{
    public MaximaLexer( char[] p_input, String p_fileName )
    {
        super( p_input, p_fileName );
    }
}
