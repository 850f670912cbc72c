package com.ibm.rhapsody.pce.model;

import com.ibm.rhapsody.pce.core.PCELConstraint;
import com.telelogic.rhapsody.core.IRPConstraint;

/**
 * A constraint of a constraint property; its value is the PCEL constraint, whose expression
 * starts as the specification.
 */
public class Constraint
extends Node
{
    protected PCELConstraint	value;

    Constraint( Model p_model, Node p_parent, IRPConstraint p_element )
    {
        super( p_model, p_parent, p_element, null, "Constraint" );
        value = p_model.map( new PCELConstraint( p_element.getName(), p_element.getSpecification() ), p_element );
    }

    public PCELConstraint getValue()
    {
        return value;
    }

    public String getOriginalValue()
    {
        return ((IRPConstraint)modelElement).getSpecification();
    }
}
