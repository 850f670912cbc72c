package com.ibm.rhapsody.pce.model;

/**
 * Told when the user has changed an input of the model.
 */
public interface IModelObserver
{
    void commandChanged();
}
