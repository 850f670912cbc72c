package com.ibm.rhapsody.pce.core;

import java.io.File;
import java.util.List;

/**
 * Evaluates, plots and exports a constraints view's data through a CAS.
 */
public interface IEvaluator
{
    void setObserver( IEvaluatorObserver p_observer );

    IPCEData getPceData();

    void setPceData( IPCEData p_pceData );

    void prepare();

    boolean evaluate( String modelName, String constraintsViewName );

    boolean plot();

    void cancel();

    void terminate();

    List<IPCEError> getErrors();

    void clearError();

    boolean isExportable();

    boolean export( File file );
}
