package com.ibm.rhapsody.pce.core;

import java.util.ListIterator;
import java.util.Set;

/**
 * A constraint property of a parametric diagram with its constraint parameters.
 */
public interface IConstraintProperty
{
    String getName();

    ListIterator<IVariable> getParameter();

    /**
     * Names a parameter must not have.
     */
    Set<String> getReservedWords();

    /**
     * A start a parameter name must not have, or null.
     */
    String getReservedWordStart();
}
