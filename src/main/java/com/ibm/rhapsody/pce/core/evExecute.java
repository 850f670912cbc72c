/*
 * An event with the fixed id 11818, passed to RiJEvent so the statechart can match it.
 */
package com.ibm.rhapsody.pce.core;

import com.ibm.rational.rhapsody.oxf.RiJEvent;

/**
 * Runs one execution.
 */
public class evExecute
extends RiJEvent
{
    public static final int	evExecute_id = 11818;

    public evExecute()
    {
        super( evExecute_id );
    }
}
