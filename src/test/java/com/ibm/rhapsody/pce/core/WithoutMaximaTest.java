/*
 * Checks that an evaluator created without MAXIMA_EXE_PATH in the environment fails to start. The
 * observer receives fatalErrorOccurred, and the first reported error is a CASInitializationError.
 */
package com.ibm.rhapsody.pce.core;

import static com.ibm.rhapsody.pce.core.EvaluatorObserver.await;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own test execution without MAXIMA_EXE_PATH (pom.xml).
 */
public class WithoutMaximaTest {
    @Test
    void unsetMaximaPathEndsInFatalError() throws InterruptedException {
        // Fails at once if the variable is set, since the test depends on its absence.
        assertNull(System.getenv("MAXIMA_EXE_PATH"));
        EvaluatorObserver observer = new EvaluatorObserver();
        IEvaluator evaluator = EvaluatorFactory.getInstance().create();
        evaluator.setObserver(observer);
        await(observer.fatalErrorOccurred);
        assertTrue(evaluator.getErrors().get(0) instanceof CASInitializationError);
    }
}
