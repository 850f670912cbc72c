package com.ibm.rhapsody.pce.pcel;

import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits PCEL text into tokens: numbers (integer, decimal, exponent), names, the operators
 * "<=", ">=", "<>", and every other character on its own (the parser rejects what it does not
 * know).
 */
public class PCELLexer
{
    /**
     * The characters the lexer reads.
     */
    public static class LexStream
    {
        private final CharSequence input;

        LexStream( char[] p_input )
        {
            input = CharBuffer.wrap( p_input );
        }
    }

    private static final Pattern TOKEN =
        Pattern.compile( "\\s*((?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][-+]?\\d+)?|[A-Za-z_]\\w*|<=|>=|<>|\\S)" );

    private final LexStream lexStream;

    public PCELLexer( char[] p_input, String p_fileName )
    {
        lexStream = new LexStream( p_input );
    }

    public LexStream getILexStream()
    {
        return lexStream;
    }

    /**
     * Appends the tokens of the input to the parser's stream.
     */
    public void lexer( PCELParser.PrsStream p_prsStream )
    {
        Matcher m = TOKEN.matcher( lexStream.input );
        while ( m.lookingAt() )
        {
            p_prsStream.add( m.group( 1 ) );
            m.region( m.end(), m.regionEnd() );
        }
    }
}
