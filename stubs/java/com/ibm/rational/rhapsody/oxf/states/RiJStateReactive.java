// Stand-in for the modeling tool's Java runtime framework (not available here): the base of generated statecharts.
package com.ibm.rational.rhapsody.oxf.states;

import com.ibm.rational.rhapsody.oxf.RiJEvent;
import com.ibm.rational.rhapsody.oxf.RiJEventConsumer;
import com.ibm.rational.rhapsody.oxf.RiJThread;

public class RiJStateReactive implements RiJEventConsumer {
    /** The event being handled. */
    protected RiJEvent event;

    private final RiJThread thread;

    /** Number of completion (null) transitions pending. */
    private int nullConfigs = 0;

    public RiJStateReactive(RiJThread p_thread) {
        thread = p_thread;
    }

    public RiJThread getThread() {
        return thread;
    }

    protected void initStatechart() {
    }

    public void rootState_entDef() {
    }

    public int rootState_dispatchEvent(short id) {
        return -3;
    }

    public boolean isIn(int state) {
        return false;
    }

    public boolean isCompleted(int state) {
        return true;
    }

    protected void pushNullConfig() {
        nullConfigs++;
    }

    protected void popNullConfig() {
        nullConfigs--;
    }

    public void _gen(RiJEvent p_event) {
        queueEvent(p_event);
    }

    public void queueEvent(RiJEvent p_event) {
        p_event.setDestination(this);
        thread.queue(p_event);
    }

    /**
     * Dispatches the event, then the null event as long as completion transitions are pending
     * and taken.
     */
    public int takeEvent(RiJEvent p_event) {
        event = p_event;
        int res = rootState_dispatchEvent((short) p_event.getId());
        int nullRes = 0;
        while (nullConfigs > 0 && nullRes == 0) {
            event = new RiJEvent();
            nullRes = rootState_dispatchEvent((short) RiJEvent.NULL_EVENT_ID);
        }
        return res;
    }

    /**
     * Enters the default state; a pending completion is queued, so it runs on the thread.
     */
    public boolean startBehavior() {
        rootState_entDef();
        if (nullConfigs > 0) {
            queueEvent(new RiJEvent());
        }
        return true;
    }
}
