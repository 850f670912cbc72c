package com.ibm.rhapsody.pce.core;

/**
 * The transcript of the CAS session: one "(%i)" or "(%o)" line each, on standard output.
 */
public class Logger
{
    public static void log( String line )
    {
        System.out.println( line );
    }
}
