package com.ibm.rhapsody.pce.core;

import com.ibm.rational.rhapsody.oxf.RiJEvent;

/**
 * Ends the statechart after the CAS failed to start.
 */
public class evFatalError
extends RiJEvent
{
    public static final int	evFatalError_id = 11819;

    public evFatalError()
    {
        super( evFatalError_id );
    }
}
