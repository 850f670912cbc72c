/*
 * Checks how MSMTAdaptor reads MATLAB-style answers into PCEL and extracts their variable names,
 * and whether MsmtVisitor marks an expression as returning an array. Elementwise .^ and ./ become
 * ^ and /, .* becomes *, exp(1) becomes e and log becomes ln. Matrix literals give null. An
 * expression of constants only gives null names and no array flag.
 */
package com.ibm.rhapsody.pce.msmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.rhapsody.oxf.RiJMainThread;
import com.ibm.rhapsody.pce.msmt.parser.MsmtLexer;
import com.ibm.rhapsody.pce.msmt.parser.MsmtParser;
import com.ibm.rhapsody.pce.msmt.visitors.MsmtVisitor;

import java.util.Set;

import org.junit.jupiter.api.Test;

class MsmtOutputTest
{
    private final MSMTAdaptor adaptor = new MSMTAdaptor( RiJMainThread.instance() );

    @Test
    void answersReadBackAsPcel()
    {
        assertEquals( "x^2+2*x-1", adaptor.cas2pcel( "x.^2 + 2.*x - 1" ) );
        assertEquals( "e^x*2/(3*x)", adaptor.cas2pcel( "exp(1)^x*2./(3*x)" ) );
        assertEquals( "-(a+b)*ln(c)", adaptor.cas2pcel( "-(a + b)*log(c)" ) );
        assertNull( adaptor.cas2pcel( "[x y]" ) );
        assertNull( adaptor.cas2pcel( "[1; 2]" ) );
    }

    @Test
    void constantGivesNoVariablesAndNoArray()
    {
        assertEquals( Set.of( "r" ), adaptor.getVariableNames( "pi*r^2" ) );
        assertTrue( returnsArray( "pi*r^2" ) );
        assertNull( adaptor.getVariableNames( "2*pi+exp(1)" ) );
        assertFalse( returnsArray( "2*pi+exp(1)" ) );
    }

    /**
     * Builds the parser from the lexer's stream, lets the lexer fill the parser's token stream,
     * and only then parses. It walks the tree with a new MsmtVisitor and returns the visitor's
     * array flag.
     */
    private static boolean returnsArray( String p_expression )
    {
        MsmtLexer lexer = new MsmtLexer( p_expression.toCharArray(), "" );
        MsmtParser parser = new MsmtParser( lexer.getILexStream() );
        lexer.lexer( parser.getIPrsStream() );
        MsmtVisitor visitor = new MsmtVisitor();
        parser.parser().accept( visitor );
        return visitor.getReturnsArray();
    }
}
