package com.ibm.rhapsody.pce.core;

import java.util.Set;

/**
 * An error (or warning) found in the data or reported by the CAS. toString() is its message.
 */
public interface IPCEError
{
    /**
     * The objects the error is about.
     */
    Set<Object> getElements();
}
