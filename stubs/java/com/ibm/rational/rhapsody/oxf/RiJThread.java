// Stand-in for the modeling tool's Java runtime framework (not available here): an event queue served by its own thread.
package com.ibm.rational.rhapsody.oxf;

import com.ibm.rational.rhapsody.oxf.states.RiJStateReactive;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RiJThread {
    private final String name;

    private final LinkedList<RiJEvent> queue = new LinkedList<RiJEvent>();

    private final Map<Long, TimerTask> timeouts = new HashMap<Long, TimerTask>();

    private Timer timer;

    private boolean running = true;

    public RiJThread(String p_name) {
        name = p_name;
    }

    /**
     * Starts a thread that ends up in the owner's run(), which runs this thread's event loop.
     */
    public void start(Runnable p_owner) {
        Thread thread = new Thread(p_owner, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Hands each queued event to its reactive until stop() is called.
     */
    public void run() {
        while (true) {
            RiJEvent event;
            synchronized (this) {
                while (running && queue.isEmpty()) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                event = queue.removeFirst();
            }
            event.getDestination().takeEvent(event);
        }
    }

    public synchronized void stop() {
        running = false;
        if (timer != null) {
            timer.cancel();
        }
        notifyAll();
    }

    public synchronized void queue(RiJEvent event) {
        queue.addLast(event);
        notifyAll();
    }

    public synchronized void cancelEvent(RiJEvent event) {
        queue.remove(event);
    }

    public synchronized void schedTimeout(long delay, long tmID, final RiJStateReactive reactive) {
        unschedTimeout(tmID, reactive);
        if (timer == null) {
            timer = new Timer(name + "-timeouts", true);
        }
        final RiJEvent timeout = new RiJEvent(tmID);
        TimerTask task = new TimerTask() {
            public void run() {
                reactive.queueEvent(timeout);
            }
        };
        timeouts.put(tmID, task);
        timer.schedule(task, delay);
    }

    public synchronized void unschedTimeout(long tmID, RiJStateReactive reactive) {
        TimerTask task = timeouts.remove(tmID);
        if (task != null) {
            task.cancel();
        }
    }
}
