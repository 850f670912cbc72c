package com.ibm.rhapsody.pce.core;

/**
 * Creates the causal evaluator of a kind of causal constraint property. CausalConstraintProperty is
 * the one kind.
 */
public class CausalEvaluatorFactory
{
    private static CausalEvaluatorFactory	instance = new CausalEvaluatorFactory();

    public static CausalEvaluatorFactory getInstance( Class<? extends ICausalConstraintProperty> p_class )
    {
        return instance;
    }

    public ICausalEvaluator create( CASAdaptor p_cas )
    {
        return new CausalEvaluator( p_cas );
    }
}
