package com.ibm.rhapsody.pce.maxima.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a one-line CAS answer into tokens: numbers, names (with Maxima's "%"), strings and
 * operators, the two-character ones included. A character it does not know becomes a token of
 * its own, which the parser then rejects.
 */
public class ExpressionLexer
{
    private static final List<String> OPERATORS = List.of( "**", ".*", "./", ".^" );

    private final String input;

    private final List<String> lexStream = new ArrayList<String>();

    public ExpressionLexer( char[] p_input, String p_fileName )
    {
        input = new String( p_input );
    }

    public List<String> getILexStream()
    {
        return lexStream;
    }

    public void lexer( List<String> p_prsStream )
    {
        int i = 0;
        while ( i < input.length() )
        {
            char c = input.charAt( i );
            int end = i + 1;
            if ( isNamePart( c ) && !Character.isDigit( c ) )
            {
                while ( isNamePart( at( end ) ) )
                    end++;
            }
            else if ( Character.isDigit( c ) || c == '.' && Character.isDigit( at( end ) ) )
                end = number( i );
            else if ( c == '"' )
                end = input.indexOf( '"', end ) < 0 ? input.length() : input.indexOf( '"', end ) + 1;
            else if ( OPERATORS.contains( input.substring( i, Math.min( i + 2, input.length() ) ) ) )
                end++;
            if ( !Character.isWhitespace( c ) )
                p_prsStream.add( input.substring( i, end ) );
            i = end;
        }
    }

    private static boolean isNamePart( char p_char )
    {
        return Character.isLetterOrDigit( p_char ) || p_char == '_' || p_char == '%';
    }

    /**
     * Returns the end of the number at p_start: digits, a decimal point unless it begins an
     * element-wise operator, and an exponent such as "e-5" or "E+11".
     */
    private int number( int p_start )
    {
        int i = digits( p_start );
        if ( at( i ) == '.' && "*/^".indexOf( at( i + 1 ) ) < 0 )
            i = digits( i + 1 );
        int exponent = "+-".indexOf( at( i + 1 ) ) < 0 ? i + 1 : i + 2;
        return "eE".indexOf( at( i ) ) >= 0 && Character.isDigit( at( exponent ) ) ? digits( exponent ) : i;
    }

    private int digits( int p_start )
    {
        int i = p_start;
        while ( Character.isDigit( at( i ) ) )
            i++;
        return i;
    }

    private char at( int p_index )
    {
        return p_index < input.length() ? input.charAt( p_index ) : ' ';
    }
}
