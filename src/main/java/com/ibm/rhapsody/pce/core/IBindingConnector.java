package com.ibm.rhapsody.pce.core;

/**
 * A binding connector: end1 is the attribute side where one end is an attribute, end2 a constraint
 * parameter.
 */
public interface IBindingConnector
{
    IVariable getEnd1();

    IVariable getEnd2();
}
