package com.ibm.rhapsody.pce.core;

/**
 * A plotted variable with its label.
 */
public interface IDependentVariable
{
    IVariable getVariable();

    String getLabel();
}
