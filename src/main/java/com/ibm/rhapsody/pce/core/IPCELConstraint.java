package com.ibm.rhapsody.pce.core;

/**
 * A PCEL constraint, its translation for the CAS, what kind of constraint it is, and whether it
 * holds ("true"/"false").
 */
public interface IPCELConstraint
{
    String getName();

    String getExpression();

    void setExpression( String p_expression );

    boolean getEnabled();

    String getValue();

    void setValue( String p_value );

    String getTransformedExpression();

    void setTransformedExpression( String p_transformedExpression );

    boolean getIsEquation();

    void setIsEquation( boolean p_isEquation );

    boolean getIsGreater();

    void setIsGreater( boolean p_isGreater );

    boolean getIsLess();

    void setIsLess( boolean p_isLess );

    boolean getIsInitialCondition();

    void setIsInitialCondition( boolean p_isInitialCondition );

    boolean getIsODE();

    void setIsODE( boolean p_isODE );

    boolean getIsValid4Optimization();

    void setIsValid4Optimization( boolean p_isValid4Optimization );
}
