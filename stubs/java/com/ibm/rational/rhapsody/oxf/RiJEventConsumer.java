// Stand-in for the modeling tool's Java runtime framework (not available here): whatever takes events.
package com.ibm.rational.rhapsody.oxf;

public interface RiJEventConsumer {
    int takeEvent(RiJEvent event);
}
