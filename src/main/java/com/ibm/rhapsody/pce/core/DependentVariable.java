/*
 * Pairs a plotted variable with its label; both are set at construction and only read afterwards.
 */
package com.ibm.rhapsody.pce.core;

public class DependentVariable
implements IDependentVariable
{
    protected IVariable	variable;

    protected String		label;

    public DependentVariable( IVariable p_variable, String p_label )
    {
        variable = p_variable;
        label = p_label;
    }

    public IVariable getVariable()
    {
        return variable;
    }

    public String getLabel()
    {
        return label;
    }
}
