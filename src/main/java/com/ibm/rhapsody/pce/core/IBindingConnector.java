package com.ibm.rhapsody.pce.core;

/**
 * A binding connector: end1 is the attribute side, end2 the constraint parameter side.
 */
public interface IBindingConnector
{
    IVariable getEnd1();

    IVariable getEnd2();
}
