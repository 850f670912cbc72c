// Stand-in for the modeling tool's Java runtime framework (not available here): an event with a numeric id.
package com.ibm.rational.rhapsody.oxf;

import com.ibm.rational.rhapsody.oxf.states.RiJStateReactive;

public class RiJEvent {
    /** Id of the null (completion) event. */
    public static final long NULL_EVENT_ID = -1L;

    protected long lId;

    protected RiJStateReactive destination;

    public RiJEvent() {
        this(NULL_EVENT_ID);
    }

    public RiJEvent(long p_id) {
        lId = p_id;
    }

    public boolean isTypeOf(long id) {
        return lId == id;
    }

    public long getId() {
        return lId;
    }

    public RiJStateReactive getDestination() {
        return destination;
    }

    public void setDestination(RiJStateReactive p_destination) {
        destination = p_destination;
    }
}
