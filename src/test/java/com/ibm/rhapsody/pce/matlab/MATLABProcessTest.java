/*
 * Drives the MSMT back end through an evaluator against the script at stubs/matlab/matlab, named
 * by system properties. Starting the evaluator must spawn exactly one child process, evaluations
 * and exports go through it, and terminate() must end it. Each test sets PCE_CAS and
 * MATLAB_EXE_PATH before it runs and restores the saved system properties after, so later tests
 * see the original settings.
 */
package com.ibm.rhapsody.pce.matlab;

import static com.ibm.rhapsody.pce.core.EvaluatorObserver.await;
import static com.ibm.rhapsody.pce.core.EvaluatorObserver.fix;
import static com.ibm.rhapsody.pce.core.EvaluatorObserver.parameter;
import static com.ibm.rhapsody.pce.core.EvaluatorObserver.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rhapsody.pce.core.AESolveError;
import com.ibm.rhapsody.pce.core.CASInitializationError;
import com.ibm.rhapsody.pce.core.EvaluatorFactory;
import com.ibm.rhapsody.pce.core.EvaluatorObserver;
import com.ibm.rhapsody.pce.core.IConstraintProperty;
import com.ibm.rhapsody.pce.core.IEvaluator;
import com.ibm.rhapsody.pce.core.PCEData;
import com.ibm.rhapsody.pce.core.TypeKind;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MSMT runs through the Evaluator, MSMTAdaptor and MATLABProcess on the MATLAB stand-in.
 */
public class MATLABProcessTest {
    /**
     * Copied when JUnit creates the instance for each test, so restore() puts back the properties
     * as they were before useMsmt().
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    private final EvaluatorObserver observer = new EvaluatorObserver();

    @BeforeEach
    void useMsmt() {
        System.setProperty("PCE_CAS", "MSMT");
        System.setProperty("MATLAB_EXE_PATH", new File("stubs/matlab/matlab").getAbsolutePath());
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    /**
     * Direct children of the test JVM. Comparing the sets taken before and after ready() isolates
     * the process the evaluator started.
     */
    static Set<ProcessHandle> children() {
        return ProcessHandle.current().children().collect(Collectors.toSet());
    }

    @Test
    void runExchangesLinesWithTheConsoleUntilTerminated(@TempDir File dir) throws Exception {
        Set<ProcessHandle> before = children();
        IEvaluator evaluator = EvaluatorObserver.ready(observer);
        Set<ProcessHandle> started = children();
        started.removeAll(before);
        assertEquals(1, started.size());

        PCEData data = new PCEData();
        IConstraintProperty cp = property(data, "a,b,c", "a*b = c");
        fix(cp, "a", "2");
        fix(cp, "c", "6");
        evaluator.setPceData(data);
        evaluator.prepare();
        // evaluate() reports true, but the outcome arrives through the executed notification, so
        // errors and values are read only after that wait.
        assertTrue(evaluator.evaluate(null, null));
        await(observer.executed);
        // The stand-in's empty answer leaves b unsolved.
        assertTrue(evaluator.getErrors().get(0) instanceof AESolveError);
        assertNull(parameter(cp, "b").getUnifiedVariable().getValue());

        File file = new File(dir, "run.m");
        // The export writes the program for the last prepared data. It must declare x0 to x2 for
        // the three unified variables and contain a solve call.
        assertTrue(evaluator.export(file));
        String program = Files.readString(file.toPath());
        assertTrue(program.contains("syms x0 x1 x2;") && program.contains("solve('"), program);

        // With no equation to solve, the given values are checked, a Boolean with its own test
        PCEData check = new PCEData();
        IConstraintProperty flags = property(check, "a,f", "a > 0");
        fix(flags, "a", "1");
        fix(flags, "f", "true");
        parameter(flags, "f").setTypeKind(TypeKind.BOOLEAN);
        evaluator.setPceData(check);
        evaluator.prepare();
        assertTrue(evaluator.evaluate(null, null));
        await(observer.executed);
        assertTrue(evaluator.export(file));
        program = Files.readString(file.toPath());
        // The name of f's unified variable must appear inside the xpcebooleanp check in the
        // exported program.
        assertTrue(program.contains("xpcebooleanp(" + parameter(flags, "f").getUnifiedVariable().getName() + ")"), program);

        evaluator.terminate();
        await(observer.finalized);
        // The one child recorded at start must have exited by the time finalized is received.
        assertFalse(started.iterator().next().isAlive());
    }

    @Test
    void unsetPathEndsInFatalError() throws InterruptedException {
        // Clears the property, and the getenv check makes sure the path does not come from the
        // environment either.
        System.clearProperty("MATLAB_EXE_PATH");
        assertNull(System.getenv("MATLAB_EXE_PATH"));
        IEvaluator evaluator = EvaluatorFactory.getInstance().create();
        // The adaptor fails at once; its statechart may end before the observer is set
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("MSMTAdaptor"))) {
            Thread.sleep(10);
        }
        evaluator.setObserver(observer);
        await(observer.fatalErrorOccurred);
        assertTrue(evaluator.getErrors().get(0) instanceof CASInitializationError);
    }
}
