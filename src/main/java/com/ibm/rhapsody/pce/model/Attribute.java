package com.ibm.rhapsody.pce.model;

import com.telelogic.rhapsody.core.IRPAttribute;

/**
 * An attribute of a part's block.
 */
public class Attribute
extends ValueNode
{
    Attribute( Model p_model, Node p_parent, IRPAttribute p_element )
    {
        super( p_model, p_parent, p_element, "Attribute" );
    }
}
