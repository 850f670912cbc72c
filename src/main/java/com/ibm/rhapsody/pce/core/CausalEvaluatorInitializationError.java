/*
 * Error for a causal evaluator that fails to initialize; the evaluator is passed to PCEError with
 * the message.
 */
package com.ibm.rhapsody.pce.core;

public class CausalEvaluatorInitializationError
extends PCEError
{
    public CausalEvaluatorInitializationError( ICausalEvaluator p_causalEvaluator )
    {
        super( "The evaluator of causal constraints could not be initialized.", p_causalEvaluator );
    }
}
