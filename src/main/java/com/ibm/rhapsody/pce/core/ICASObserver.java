package com.ibm.rhapsody.pce.core;

/**
 * Notifications from the CAS adaptor.
 */
public interface ICASObserver
{
    void initialized();

    void executed();

    void finalized();

    void fatalErrorOccurred();
}
