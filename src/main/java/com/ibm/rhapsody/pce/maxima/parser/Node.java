package com.ibm.rhapsody.pce.maxima.parser;

import java.util.List;

/**
 * A node of a parsed CAS answer, shared by the Maxima and MATLAB parsers.
 */
public class Node
{
    public enum Kind { NUMBER, NAME, STRING, CALL, BINARY, NEGATION, QUOTE, BRACKET }

    final Kind kind;

    /**
     * The number, name or string as written, the function name, or the operator.
     */
    final String text;

    final List<Node> args;

    Node( Kind p_kind, String p_text, Node... p_args )
    {
        kind = p_kind;
        text = p_text;
        args = List.of( p_args );
    }
}
