package com.ibm.rhapsody.pce.core;

import com.ibm.rational.rhapsody.oxf.RiJMainThread;
import com.ibm.rhapsody.pce.maxima.MaximaAdaptor;
import com.ibm.rhapsody.pce.msmt.MSMTAdaptor;

/**
 * Creates the adaptor of the CAS named by the setting PCE_CAS (system property, else environment
 * variable): MSMT for MATLAB, anything else for Maxima.
 */
public class CASAdaptorFactory
{
    private static CASAdaptorFactory	instance = new CASAdaptorFactory();

    public static CASAdaptorFactory getInstance()
    {
        return instance;
    }

    public CASAdaptor create()
    {
        String cas = System.getProperty( "PCE_CAS" );
        if ( cas == null )
            cas = System.getenv( "PCE_CAS" );

        if ( "MSMT".equals( cas ) )
            return new MSMTAdaptor( RiJMainThread.instance() );
        return new MaximaAdaptor( RiJMainThread.instance() );
    }
}
