package com.ibm.rhapsody.pce.core;

/**
 * Notifications from the evaluator, on the CAS adaptor's thread; one that came before setObserver
 * is handed on by setObserver, on its caller's thread.
 */
public interface IEvaluatorObserver
{
    void initialized();

    void executed();

    void finalized();

    void fatalErrorOccurred();
}
