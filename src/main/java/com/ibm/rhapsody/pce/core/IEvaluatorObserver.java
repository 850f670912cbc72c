package com.ibm.rhapsody.pce.core;

/**
 * Notifications from the evaluator, on the CAS adaptor's thread.
 */
public interface IEvaluatorObserver
{
    void initialized();

    void executed();

    void finalized();

    void fatalErrorOccurred();
}
