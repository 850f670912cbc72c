package com.ibm.rhapsody.pce.model;

import com.telelogic.rhapsody.core.IRPAttribute;

/**
 * A constraint parameter of a constraint property.
 */
public class ConstraintParameter
extends ValueNode
{
    ConstraintParameter( Model p_model, Node p_parent, IRPAttribute p_element )
    {
        super( p_model, p_parent, p_element, "Constraint Parameter" );
    }
}
