/*
 * The direction of a parameter; CausalConstraintProperty sets IN for inputs and OUT for outputs.
 */
package com.ibm.rhapsody.pce.core;

public enum DirectionKind
{
    NONE, IN, OUT
}
