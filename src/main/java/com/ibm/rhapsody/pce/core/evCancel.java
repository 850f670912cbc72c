package com.ibm.rhapsody.pce.core;

import com.ibm.rational.rhapsody.oxf.RiJEvent;

/**
 * Starts the CAS again after the running execution was cancelled.
 */
public class evCancel
extends RiJEvent
{
    public static final int	evCancel_id = 11817;

    public evCancel()
    {
        super( evCancel_id );
    }
}
