/*
 * Splits a causal constraint's text of the form "output = expression" into the output's name and
 * the trimmed expression.
 */
package com.ibm.rhapsody.pce.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CausalConstraint
implements ICausalConstraint
{
    /**
     * An identifier, then "=", then the rest; DOTALL lets the expression run over several lines.
     */
    private static final Pattern	ASSIGNMENT = Pattern.compile( "\\s*([A-Za-z_][A-Za-z_0-9]*)\\s*=(.*)", Pattern.DOTALL );

    protected String		name;

    protected String		outputName;

    protected String		expression;

    /**
     * @param p_specification "output = expression"
     */
    public CausalConstraint( String p_name, String p_specification )
    {
        name = p_name;
        Matcher m = ASSIGNMENT.matcher( p_specification );
        // For "y = 2*x" this gives "y" and "2*x"; text that doesn't match, such as "a + b", leaves
        // both null, and the evaluator then never computes that constraint.
        if ( m.matches() )
        {
            outputName = m.group( 1 );
            expression = m.group( 2 ).trim();
        }
    }

    public String getName()
    {
        return name;
    }

    public String getOutputName()
    {
        return outputName;
    }

    public String getExpression()
    {
        return expression;
    }
}
