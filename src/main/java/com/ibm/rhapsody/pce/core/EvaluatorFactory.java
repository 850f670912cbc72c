/*
 * A single shared factory whose create() returns a new Evaluator, typed as IEvaluator, on each
 * call.
 */
package com.ibm.rhapsody.pce.core;

public class EvaluatorFactory
{
    private static EvaluatorFactory	instance = new EvaluatorFactory();

    public static EvaluatorFactory getInstance()
    {
        return instance;
    }

    public IEvaluator create()
    {
        return new Evaluator();
    }
}
