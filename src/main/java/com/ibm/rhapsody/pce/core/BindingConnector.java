/*
 * Holds the two variables joined by one binding connector; both are set at construction and never
 * changed, and which end is which is left to the caller.
 */
package com.ibm.rhapsody.pce.core;

public class BindingConnector
implements IBindingConnector
{
    protected IVariable	end1;

    protected IVariable	end2;

    public BindingConnector( IVariable p_end1, IVariable p_end2 )
    {
        end1 = p_end1;
        end2 = p_end2;
    }

    public IVariable getEnd1()
    {
        return end1;
    }

    public IVariable getEnd2()
    {
        return end2;
    }
}
