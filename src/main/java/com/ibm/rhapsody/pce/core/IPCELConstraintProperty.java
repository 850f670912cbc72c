package com.ibm.rhapsody.pce.core;

import java.util.ListIterator;

/**
 * An acausal constraint property: PCEL equations and inequalities over its parameters.
 */
public interface IPCELConstraintProperty
extends IConstraintProperty
{
    ListIterator<IPCELConstraint> getConstraint();
}
