package com.ibm.rhapsody.pce.core;

/**
 * An axis of a plot: the variable sampled from min to max in nticks points.
 */
public interface IIndependentVariable
{
    IVariable getVariable();

    String getLabel();

    String getMin();

    String getMax();

    int getNticks();

    String getMin4CAS();

    void setMin4CAS( String p_min4CAS );

    String getMax4CAS();

    void setMax4CAS( String p_max4CAS );
}
