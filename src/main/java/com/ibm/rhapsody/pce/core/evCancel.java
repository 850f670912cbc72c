package com.ibm.rhapsody.pce.core;

import com.ibm.rational.rhapsody.oxf.RiJEvent;

/**
 * Cancels the running execution and starts the CAS again.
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
