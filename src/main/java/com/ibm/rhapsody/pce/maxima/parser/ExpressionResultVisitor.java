/*
 * Walks a Node tree recursively and builds PCEL text. precedence ranks each node, and operand
 * wraps a child's text in parentheses only where the tree differs from what precedence alone would
 * give. isValid starts true and is only ever lowered, so it reports whether any node at any depth
 * had no PCEL form. Subclasses supply name and may replace function.
 */
package com.ibm.rhapsody.pce.maxima.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a parsed CAS answer as PCEL text with the parentheses PCEL needs (+ - below * / below
 * unary minus below the right-associative ^). Equations, brackets, strings, quoted forms and
 * names that name() rejects make the result invalid.
 */
public class ExpressionResultVisitor
{
    /**
     * Higher numbers bind tighter. Every node that is not a binary or a negation ranks as ATOM.
     */
    private static final int SUM = 1, PRODUCT = 2, NEGATION = 3, POWER = 4, ATOM = 5;

    private boolean isValid = true;

    public boolean getIsValid()
    {
        return isValid;
    }

    public String visit( Node p_node )
    {
        switch ( p_node.kind )
        {
            case NUMBER:
                return p_node.text;
            case NAME:
                String name = name( p_node.text );
                // A null from name marks the whole result invalid.
                isValid &= name != null;
                return name;
            case CALL:
                List<String> args = new ArrayList<String>();
                for ( Node arg : p_node.args )
                    args.add( visit( arg ) );
                return function( p_node.text, String.join( ",", args ) );
            case NEGATION:
                Node operand = p_node.args.get( 0 );
                // Sums and nested negations are wrapped, so -(a+b) and -(-x) keep their
                // parentheses, while -(a*b) prints as -a*b.
                return "-" + operand( operand, precedence( operand ) < PRODUCT || operand.kind == Node.Kind.NEGATION );
            case BINARY:
                int p = precedence( p_node );
                Node left = p_node.args.get( 0 );
                Node right = p_node.args.get( 1 );
                // "=" ranks 0, which makes the result invalid.
                isValid &= p > 0;
                // The left side is wrapped when it binds looser, and also when it is a power, so
                // (a^b)^c keeps its parentheses. The right side is wrapped when it binds looser,
                // when it is negated, or at equal rank after - or /. So a-(b-c) and a/(b*c) keep
                // their parentheses, while a+(b+c) prints as a+b+c.
                return operand( left, precedence( left ) < p || p == POWER && precedence( left ) == POWER ) + p_node.text
                    + operand( right, precedence( right ) < p || right.kind == Node.Kind.NEGATION
                        || precedence( right ) == p && "-/".contains( p_node.text ) );
            default:
                // Strings, brackets and quoted forms end here.
                isValid = false;
                return p_node.text;
        }
    }

    /**
     * Returns the PCEL name of a CAS name, or null when PCEL has none.
     */
    protected String name( String p_name )
    {
        return p_name;
    }

    protected String function( String p_name, String p_arguments )
    {
        return ( p_name.equals( "log" ) ? "ln" : p_name ) + "(" + p_arguments + ")";
    }

    private String operand( Node p_node, boolean p_parenthesize )
    {
        String text = visit( p_node );
        return p_parenthesize ? "(" + text + ")" : text;
    }

    private static int precedence( Node p_node )
    {
        switch ( p_node.kind )
        {
            case BINARY:
                return new int[] { 0, SUM, SUM, PRODUCT, PRODUCT, POWER }["=+-*/^".indexOf( p_node.text )];
            case NEGATION:
                return NEGATION;
            default:
                return ATOM;
        }
    }
}
