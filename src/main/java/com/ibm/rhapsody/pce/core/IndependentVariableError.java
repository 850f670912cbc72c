/*
 * An error about the variable of an independent variable whose range is not a constant expression;
 * the independent variable is its element.
 */
package com.ibm.rhapsody.pce.core;

public class IndependentVariableError
extends PCEError
{
    public IndependentVariableError( IIndependentVariable p_independentVariable )
    {
        super( "The range of " + p_independentVariable.getVariable().getName() + " is not a valid constant expression.", p_independentVariable );
    }
}
