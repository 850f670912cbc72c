/*
 * An event with the fixed id 11816, passed to RiJEvent so the statechart can match it.
 */
package com.ibm.rhapsody.pce.core;

import com.ibm.rational.rhapsody.oxf.RiJEvent;

/**
 * Ends the CAS.
 */
public class evTerminate
extends RiJEvent
{
    public static final int	evTerminate_id = 11816;

    public evTerminate()
    {
        super( evTerminate_id );
    }
}
