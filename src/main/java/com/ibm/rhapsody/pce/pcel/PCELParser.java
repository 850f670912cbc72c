/*
 * Builds a PCEL syntax tree from the tokens that PCELLexer appends to this parser's PrsStream, so
 * the lexer must fill the stream before parser() is called. Each grammar rule is a method that
 * reads the shared position. A grammar violation anywhere in the recursion is thrown as
 * SyntaxException and caught in parser(), which returns null. Trailing unread tokens also give
 * null. Conditions need backtracking: not() first tries to read a comparison, and if that fails it
 * rewinds and reads a parenthesized condition instead.
 */
package com.ibm.rhapsody.pce.pcel;

import com.ibm.rhapsody.pce.pcel.ast.BinaryExpression;
import com.ibm.rhapsody.pce.pcel.ast.Equation;
import com.ibm.rhapsody.pce.pcel.ast.GreaterEqualExpression;
import com.ibm.rhapsody.pce.pcel.ast.GreaterExpression;
import com.ibm.rhapsody.pce.pcel.ast.IConditionalExpression;
import com.ibm.rhapsody.pce.pcel.ast.IParametricConstraint;
import com.ibm.rhapsody.pce.pcel.ast.Identifier;
import com.ibm.rhapsody.pce.pcel.ast.IfExpression;
import com.ibm.rhapsody.pce.pcel.ast.LessEqualExpression;
import com.ibm.rhapsody.pce.pcel.ast.LessExpression;
import com.ibm.rhapsody.pce.pcel.ast.Literal;
import com.ibm.rhapsody.pce.pcel.ast.OneArgumentFunction;
import com.ibm.rhapsody.pce.pcel.ast.ParenthesizedExpression;
import com.ibm.rhapsody.pce.pcel.ast.TwoArgumentFunction;
import com.ibm.rhapsody.pce.pcel.ast.UnaryExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Recursive-descent parser of PCEL:
 * <pre>
 * constraint := expr [ ("=" | "&gt;" | "&gt;=" | "&lt;" | "&lt;=") expr ]
 * expr       := term { ("+" | "-") term }
 * term       := unary { ("*" | "/") unary }
 * unary      := "-" unary | primary [ "^" unary ]          (-x^2 = -(x^2), a^b^c = a^(b^c), 2^-x)
 * primary    := number | "true" | "false" | name | name "(" expr [ "," expr ] ")" | "(" expr ")"
 *             | "if" cond "then" expr "else" expr
 * cond       := and { "or" and }
 * and        := not { "and" not }
 * not        := "not" not | "true" | "false" | expr ("&lt;" | "&lt;=" | "&gt;" | "&gt;=" | "=" | "&lt;&gt;") expr
 *             | "(" cond ")"
 * </pre>
 * Inside a condition "=" is equality and "&lt;&gt;" inequality.
 */
public class PCELParser
{
    /**
     * The tokens the lexer appends and the parser reads.
     */
    public static class PrsStream
    {
        private final List<String> tokens = new ArrayList<String>();

        void add( String p_token )
        {
            tokens.add( p_token );
        }
    }

    /**
     * primary() refuses these words as names, so "if", "then" or "true" can never become an
     * Identifier or a function name.
     */
    public static final Set<String> KEYWORDS = Set.of( "if", "then", "else", "and", "or", "not", "true", "false" );

    /**
     * Only conditions use this set. A top-level constraint has no "<>" branch, so "a <> b" outside
     * an if fails.
     */
    private static final Set<String> COMPARISONS = Set.of( "<", "<=", ">", ">=", "=", "<>" );

    /**
     * Thrown where the tokens do not follow the grammar.
     */
    private static class SyntaxException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        SyntaxException()
        {
            // The stack trace and suppression are disabled because this exception is thrown
            // routinely, including on every failed comparison attempt in not().
            super( null, null, false, false );
        }
    }

    private final PrsStream prsStream = new PrsStream();

    /**
     * Index of the next unread token; every rule method shares it, and parser() resets it to 0.
     */
    private int position;

    /**
     * @param p_lexStream the lexer's input; the tokens come through getIPrsStream()
     */
    public PCELParser( PCELLexer.LexStream p_lexStream )
    {
    }

    public PrsStream getIPrsStream()
    {
        return prsStream;
    }

    /**
     * @return the root node (IParametricConstraint), or null when the tokens are no PCEL constraint
     */
    public Object parser()
    {
        position = 0;
        try
        {
            IParametricConstraint constraint = constraint();
            // A complete parse must also consume every token. For "x = y )", the Equation is
            // built, but ")" remains, so the result is null.
            return position == prsStream.tokens.size() ? constraint : null;
        }
        catch ( SyntaxException e )
        {
            return null;
        }
    }

    private String peek()
    {
        // At the end of the tokens this returns "", which matches no operator. Loops therefore
        // stop there, and primary() rejects it as a name.
        return position < prsStream.tokens.size() ? prsStream.tokens.get( position ) : "";
    }

    private String next()
    {
        String token = peek();
        position++;
        return token;
    }

    private boolean accept( String p_token )
    {
        boolean found = peek().equals( p_token );
        if ( found )
            position++;
        return found;
    }

    private void expect( String p_token )
    {
        if ( !accept( p_token ) )
            throw new SyntaxException();
    }

    private IParametricConstraint constraint()
    {
        IConditionalExpression left = expression();
        // A bare expression with nothing after it is itself a valid constraint.
        if ( position == prsStream.tokens.size() )
            return left;
        // Any other token after the left side, such as "<>" or ")", falls to default and fails.
        switch ( next() )
        {
        case "=":
            return new Equation( left, expression() );
        case ">":
            return new GreaterExpression( left, expression() );
        case ">=":
            return new GreaterEqualExpression( left, expression() );
        case "<":
            return new LessExpression( left, expression() );
        case "<=":
            return new LessEqualExpression( left, expression() );
        default:
            throw new SyntaxException();
        }
    }

    private IConditionalExpression expression()
    {
        IConditionalExpression e = term();
        // The loop makes the operators left-associative: "a-b-c" becomes ("-", ("-", a, b), c).
        while ( peek().equals( "+" ) || peek().equals( "-" ) )
            e = new BinaryExpression( next(), e, term() );
        return e;
    }

    private IConditionalExpression term()
    {
        IConditionalExpression e = unary();
        while ( peek().equals( "*" ) || peek().equals( "/" ) )
            e = new BinaryExpression( next(), e, unary() );
        return e;
    }

    private IConditionalExpression unary()
    {
        // Minus recurses into unary(), which handles "^", so "-x^2" is -(x^2). The right recursion
        // after "^" makes "a^b^c" parse as a^(b^c) and allows "2^-x".
        if ( accept( "-" ) )
            return new UnaryExpression( "-", unary() );
        IConditionalExpression e = primary();
        return accept( "^" ) ? new BinaryExpression( "^", e, unary() ) : e;
    }

    private IConditionalExpression primary()
    {
        String token = next();
        // The lexer makes every number token start with a digit or with "." followed by a digit,
        // so this pattern tells numbers apart from names.
        if ( token.matches( "\\.?\\d.*" ) || token.equals( "true" ) || token.equals( "false" ) )
            return new Literal( token );
        if ( token.equals( "(" ) )
            return parenthesized( expression() );
        if ( token.equals( "if" ) )
        {
            // The condition is read with the or() rule and each branch with expression(). The else
            // branch extends as far as expression() reads, so "if c then a else b + 1" has b + 1
            // as its else part.
            IConditionalExpression condition = or();
            expect( "then" );
            IConditionalExpression thenExpression = expression();
            expect( "else" );
            return new IfExpression( condition, thenExpression, expression() );
        }
        // Anything left over, such as an operator character, a keyword like "then", or the "" at
        // the end, is a syntax error.
        if ( !token.matches( "[A-Za-z_]\\w*" ) || KEYWORDS.contains( token ) )
            throw new SyntaxException();
        if ( !accept( "(" ) )
            return new Identifier( token );
        IConditionalExpression argument = expression();
        // At most two arguments are read; a third "," makes expect(")") fail.
        IConditionalExpression argument2 = accept( "," ) ? expression() : null;
        expect( ")" );
        return argument2 == null ? new OneArgumentFunction( token, argument ) : new TwoArgumentFunction( token, argument, argument2 );
    }

    private ParenthesizedExpression parenthesized( IConditionalExpression p_expression )
    {
        expect( ")" );
        return new ParenthesizedExpression( p_expression );
    }

    private IConditionalExpression or()
    {
        IConditionalExpression e = and();
        while ( peek().equals( "or" ) )
            e = new BinaryExpression( next(), e, and() );
        return e;
    }

    private IConditionalExpression and()
    {
        IConditionalExpression e = not();
        while ( peek().equals( "and" ) )
            e = new BinaryExpression( next(), e, not() );
        return e;
    }

    private IConditionalExpression not()
    {
        // "not" applies to the next not-level item only, so "not a < b and c > d" negates just the
        // first comparison.
        if ( accept( "not" ) )
            return new UnaryExpression( "not", not() );
        if ( peek().equals( "true" ) || peek().equals( "false" ) )
            return new Literal( next() );
        // For "(a < b or c > d)", expression() reads "(" and a, and then expect(")") fails at "<".
        // The thrown exception is swallowed, position goes back to start, and the text is parsed
        // again as a parenthesized condition. By contrast, "(x+1) < 2" succeeds as a comparison on
        // the first try.
        int start = position;
        try
        {
            IConditionalExpression left = expression();
            if ( COMPARISONS.contains( peek() ) )
                return new BinaryExpression( next(), left, expression() );
        }
        catch ( SyntaxException e )
        {
        }
        // not a comparison: a condition in parentheses
        position = start;
        // If the text is neither a comparison nor starts with "(", this throws, and the error
        // reaches parser().
        expect( "(" );
        return parenthesized( or() );
    }
}
