/*
 * Reuses the expression lexer unchanged for MATLAB answers, passing the input and file name
 * straight through.
 */
package com.ibm.rhapsody.pce.msmt.parser;

import com.ibm.rhapsody.pce.maxima.parser.ExpressionLexer;

/**
 * Tokenizes MATLAB's one-line symbolic answers.
 */
public class MsmtLexer extends ExpressionLexer
{
    public MsmtLexer( char[] p_input, String p_fileName )
    {
        super( p_input, p_fileName );
    }
}
