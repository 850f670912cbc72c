/*
 * Turns a token list into a tree of Node objects by recursive descent, one method per precedence
 * level, from equation down through sum, product, unary and power to primary. All methods share
 * one cursor, next, which only take and accept move forward, and parse resets it to zero so a
 * parser can be run again. A syntax error is thrown as ParseFailure up to parse, which returns
 * null for it and for any unread tokens. The operators ".*", "./", ".^" and "**" become plain * /
 * ^ when their node is built.
 */
package com.ibm.rhapsody.pce.maxima.parser;

import com.ibm.rhapsody.pce.maxima.parser.Node.Kind;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent parser of a one-line CAS answer, for Maxima's and MATLAB's notations alike:
 * equations, + - * / ^ (also ** and the element-wise .* ./ .^, read as * / ^), unary minus (also
 * right after ^, as in %e^-t), calls, parentheses, brackets with "," ";" or blanks between
 * elements, strings and Maxima's quoted forms 'diff(..).
 */
public class ExpressionParser
{
    /**
     * Has no message and is used only to unwind the recursion to parse.
     */
    private static class ParseFailure extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
    }

    private final List<String> tokens;

    private int next;

    public ExpressionParser( List<String> p_lexStream )
    {
        tokens = p_lexStream;
    }

    public List<String> getIPrsStream()
    {
        return tokens;
    }

    /**
     * Returns the root node of the whole token stream, or null on a syntax error.
     */
    protected Node parse()
    {
        try
        {
            next = 0;
            Node root = equation();
            // Unread tokens also count as a failure: for "a b", equation stops after a with next
            // at 1 of 2 tokens, so null is returned.
            return next == tokens.size() ? root : null;
        }
        catch ( ParseFailure e )
        {
            return null;
        }
    }

    private Node equation()
    {
        Node left = sum();
        // Only one "=" is taken, and its right side is a sum, so "a=b=c" leaves tokens unread and
        // fails.
        return accept( "=" ) ? binary( "=", left, sum() ) : left;
    }

    private Node sum()
    {
        Node left = product();
        // Looping here makes + and - left-associative, so a-b-c becomes (a-b)-c.
        while ( peek( "+", "-" ) )
            left = binary( take(), left, product() );
        return left;
    }

    private Node product()
    {
        Node left = unary();
        while ( peek( "*", "/", ".*", "./" ) )
            left = binary( take(), left, unary() );
        return left;
    }

    private Node unary()
    {
        // Minus binds looser than ^, so -x^2 is the negation of x^2.
        return accept( "-" ) ? new Node( Kind.NEGATION, "-", unary() ) : power();
    }

    private Node power()
    {
        Node base = primary();
        // The exponent recurses into power, which makes ^ right-associative: a^b^c becomes
        // a^(b^c).
        return peek( "^", "**", ".^" ) ? binary( take(), base, exponent() ) : base;
    }

    private Node exponent()
    {
        // Lets a minus stand right after ^, so %e^-t is read as %e^(-t).
        return accept( "-" ) ? new Node( Kind.NEGATION, "-", exponent() ) : power();
    }

    private Node primary()
    {
        String token = take();
        // At end of input take gives "", so first is a blank that matches no branch and the method
        // throws.
        char first = token.isEmpty() ? ' ' : token.charAt( 0 );
        if ( token.equals( "(" ) )
        {
            Node inner = equation();
            if ( !accept( ")" ) )
                throw new ParseFailure();
            return inner;
        }
        if ( token.equals( "[" ) )
            return new Node( Kind.BRACKET, token, list( "]" ) );
        if ( token.equals( "'" ) )
            return new Node( Kind.QUOTE, token, primary() );
        // The length check keeps a token made of a single quote mark from being read as a string.
        if ( first == '"' && token.length() > 1 && token.endsWith( "\"" ) )
            return new Node( Kind.STRING, token );
        // A leading dot followed by a digit, as in ".5", also counts as a number.
        if ( Character.isDigit( first == '.' && token.length() > 1 ? token.charAt( 1 ) : first ) )
            return new Node( Kind.NUMBER, token );
        if ( Character.isLetter( first ) || first == '_' || first == '%' )
            return accept( "(" ) ? new Node( Kind.CALL, token, list( ")" ) ) : new Node( Kind.NAME, token );
        throw new ParseFailure();
    }

    /**
     * Reads elements up to p_close, separated by "," or ";" or by nothing (MATLAB's [a b]).
     */
    private Node[] list( String p_close )
    {
        List<Node> items = new ArrayList<Node>();
        // "[]" and "f()" give no elements. If the closer never comes, equation reaches end of
        // input and throws.
        while ( !accept( p_close ) )
        {
            items.add( equation() );
            // Separators are optional, so "[a b]" equals "[a,b]". Only one separator is taken per
            // element, so "[a,,b]" fails on the second comma.
            if ( !accept( "," ) )
                accept( ";" );
        }
        return items.toArray( new Node[0] );
    }

    private static Node binary( String p_operator, Node p_left, Node p_right )
    {
        return new Node( Kind.BINARY, p_operator.replace( ".", "" ).replace( "**", "^" ), p_left, p_right );
    }

    private boolean peek( String... p_tokens )
    {
        return next < tokens.size() && List.of( p_tokens ).contains( tokens.get( next ) );
    }

    private boolean accept( String p_token )
    {
        boolean found = peek( p_token );
        if ( found )
            next++;
        return found;
    }

    private String take()
    {
        // Returns "" instead of failing past the end, and "" matches no token test.
        return next < tokens.size() ? tokens.get( next++ ) : "";
    }
}
