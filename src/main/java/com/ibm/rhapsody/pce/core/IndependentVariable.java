/*
 * Holds one independent variable of a run: the bound variable, its label, a min and max range as
 * text and a tick count, all fixed at construction. The CAS forms of the range are kept apart and
 * stay null until their setters are called.
 */
package com.ibm.rhapsody.pce.core;

public class IndependentVariable
implements IIndependentVariable
{
    protected IVariable	variable;

    protected String		label;

    protected String		min;

    protected String		max;

    protected int			nticks;

    /**
     * Stored beside min and max, so the range as given is kept while a CAS form of it is set here.
     */
    protected String		min4CAS;

    protected String		max4CAS;

    public IndependentVariable( IVariable p_variable, String p_label, String p_min, String p_max, int p_nticks )
    {
        variable = p_variable;
        label = p_label;
        min = p_min;
        max = p_max;
        nticks = p_nticks;
    }

    public IVariable getVariable()
    {
        return variable;
    }

    public String getLabel()
    {
        return label;
    }

    public String getMin()
    {
        return min;
    }

    public String getMax()
    {
        return max;
    }

    public int getNticks()
    {
        return nticks;
    }

    public String getMin4CAS()
    {
        return min4CAS;
    }

    public void setMin4CAS( String p_min4CAS )
    {
        min4CAS = p_min4CAS;
    }

    public String getMax4CAS()
    {
        return max4CAS;
    }

    public void setMax4CAS( String p_max4CAS )
    {
        max4CAS = p_max4CAS;
    }
}
