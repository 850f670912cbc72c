/*
 * Whether a run only evaluates or also plots; PLOT adds the plot step after solving.
 */
package com.ibm.rhapsody.pce.core;

public enum ExecutionKind
{
    EVALUATE, PLOT
}
