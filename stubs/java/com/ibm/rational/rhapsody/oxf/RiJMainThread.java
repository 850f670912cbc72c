// Stand-in for the modeling tool's Java runtime framework (not available here): the shared default event thread.
package com.ibm.rational.rhapsody.oxf;

public class RiJMainThread extends RiJThread {
    private static RiJMainThread instance;

    private RiJMainThread() {
        super("RiJMainThread");
    }

    public static synchronized RiJThread instance() {
        if (instance == null) {
            instance = new RiJMainThread();
        }
        return instance;
    }
}
