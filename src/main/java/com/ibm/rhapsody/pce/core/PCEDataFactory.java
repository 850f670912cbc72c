/*
 * One shared factory; each create call returns a new, empty PCEData, so runs do not share lists or
 * counters.
 */
package com.ibm.rhapsody.pce.core;

public class PCEDataFactory
{
    private static PCEDataFactory	instance = new PCEDataFactory();

    public static PCEDataFactory getInstance()
    {
        return instance;
    }

    public IPCEData create()
    {
        return new PCEData();
    }
}
