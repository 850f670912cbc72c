/*
 * Holds the host element of one binding connector. Diagram reads it to resolve the connector's
 * ends, and getName passes the element's name through.
 */
package com.ibm.rhapsody.pce.model;

import com.telelogic.rhapsody.core.IRPModelElement;

/**
 * A binding connector on a parametric diagram.
 */
public class Edge
{
    protected IRPModelElement	modelElement;

    Edge( IRPModelElement p_modelElement )
    {
        modelElement = p_modelElement;
    }

    public IRPModelElement getModelElement()
    {
        return modelElement;
    }

    public String getName()
    {
        return modelElement.getName();
    }
}
