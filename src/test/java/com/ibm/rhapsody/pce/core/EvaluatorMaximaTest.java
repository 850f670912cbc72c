/*
 * Integration tests that drive a shared evaluator end to end on small constraint models. Each test
 * builds PCEData with the EvaluatorObserver helpers, calls prepare and then evaluate or plot,
 * waits on the observer's executed permit, and checks the errors and the unified values. The
 * evaluator is started once for the class and terminated after all tests, waiting for
 * finalization; the cancel test starts its own instance. The expected strings are the exact text
 * Maxima prints, so a change in output formatting breaks them.
 */
package com.ibm.rhapsody.pce.core;

import static com.ibm.rhapsody.pce.core.EvaluatorObserver.await;
import static com.ibm.rhapsody.pce.core.EvaluatorObserver.fix;
import static com.ibm.rhapsody.pce.core.EvaluatorObserver.parameter;
import static com.ibm.rhapsody.pce.core.EvaluatorObserver.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Evaluate runs through the Evaluator and Debian's Maxima, as the window joins them.
 */
public class EvaluatorMaximaTest {
    static EvaluatorObserver observer = new EvaluatorObserver();
    static IEvaluator evaluator;

    @BeforeAll
    static void start() throws InterruptedException {
        evaluator = EvaluatorObserver.ready(observer);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        evaluator.terminate();
        // Waits for the finalized permit, so Maxima has ended before the class finishes.
        await(observer.finalized);
    }

    static void run(IPCEData data) throws InterruptedException {
        evaluator.setPceData(data);
        // prepare follows setPceData and precedes evaluate. evaluate only starts the run and
        // returns true, and the result is ready once the observer releases executed.
        evaluator.prepare();
        assertTrue(evaluator.evaluate("model", "view"), evaluator.getErrors().toString());
        await(observer.executed);
    }

    static String value(IConstraintProperty cp, String name) {
        // Reads the solved value from the parameter's unified variable, not from the parameter's
        // own value.
        return parameter(cp, name).getUnifiedVariable().getValue();
    }

    /** a*b = c with a fixed to 2 and c to 6. */
    static IConstraintProperty product(IPCEData data) {
        IConstraintProperty cp = property(data, "a,b,c", "a*b = c");
        fix(cp, "a", "2");
        fix(cp, "c", "6");
        return cp;
    }

    @Test
    void solvesAlgebraicEquations() throws Exception {
        IPCEData data = new PCEData();
        IConstraintProperty cp = product(data);
        run(data);
        assertEquals("[]", evaluator.getErrors().toString());
        // With a = 2 and c = 6, 2*b = 6 gives b = 3.
        assertEquals("3", value(cp, "b"));
    }

    @Test
    void solvesDifferentialEquationFromItsInitialCondition() throws Exception {
        IPCEData data = new PCEData();
        IConstraintProperty cp = property(data, "x,k", "der(x) = -k*x", "x(0) = 1");
        fix(cp, "k", "2");
        run(data);
        assertEquals("[]", evaluator.getErrors().toString());
        // der(x) = -k*x with k = 2 and x(0) = 1 gives x = e^(-2*t).
        assertEquals("e^(-2*t)", value(cp, "x"));
    }

    @Test
    void evaluatesAnAlgebraicVariableBoundToAnOdeFunction() throws Exception {
        IPCEData data = new PCEData();
        IConstraintProperty cp = property(data, "h,y", "der(h) = -2*h", "h(0) = 3", "y = 2*h");
        run(data);
        assertEquals("[]", evaluator.getErrors().toString());
        assertEquals("3*e^(-2*t)", value(cp, "h"));
        // y = 2*h becomes 2*3*e^(-2*t), and the coefficient is printed as 6.0 rather than 6.
        assertEquals("6.0*e^(-2*t)", value(cp, "y"));
    }

    @Test
    void asksForTheSignOfAnIndependentVariableAndPlotsWithTheAnswer(@TempDir File dir) throws Exception {
        IPCEData data = new PCEData();
        IConstraintProperty cp = property(data, "x,v,k", "der(x) = v", "der(v) = -k*x", "x(0) = 1", "v(0) = 0");
        fix(cp, "k", "4");
        // Time runs from 0 to 3 and k from 1 to 4, each in 4 ticks, so the grid is t in 0,1,2,3 by
        // k in 1,2,3,4.
        data.addIndependentVariable(new IndependentVariable(data.getTime(), "t", "0", "3", 4));
        data.addIndependentVariable(new IndependentVariable(parameter(cp, "k"), "k", "1", "4", 4));
        data.addDependentVariable(new DependentVariable(parameter(cp, "x"), "x"));
        File script = new File(dir, "plot.gnuplot");
        data.setExportPlotFile(script);
        evaluator.setPceData(data);
        evaluator.prepare();
        // Answers Maxima's question in its dialog with the first option, positive: a click gives
        // the dialog the focus, Return presses OK, until the dialog is gone
        Process answer = new ProcessBuilder("sh", "-c", "xdotool search --sync --onlyvisible --name '^Question$' >/dev/null;"
                + " while w=$(xdotool search --name '^Question$'); do xdotool mousemove --window $w 10 10 click 1 sleep 0.5 key Return sleep 0.5; done").start();
        // The question dialog appears during plot, so the answering script must be running before
        // this call. The script ends once no window named Question remains.
        assertTrue(evaluator.plot(), evaluator.getErrors().toString());
        await(observer.executed);
        assertTrue(answer.waitFor(5, TimeUnit.SECONDS));
        assertEquals("[]", evaluator.getErrors().toString());
        String plot = Files.readString(script.toPath());
        // x'' = -k*x with x(0) = 1 and v(0) = 0 gives x = cos(sqrt(k)*t). At t = 1 that is cos(1)
        // ≈ 0.5403 for k = 1 and cos(2) ≈ -0.4161 for k = 4, and each line reads t, k, x.
        assertTrue(plot.contains("\n1.0 1.0 0.5403023058681398\n") && plot.contains("\n1.0 4.0 -0.4161468365471424\n"), plot);
    }

    @Test
    void minimizesOverBoundedVariables() throws Exception {
        IPCEData data = new PCEData();
        IConstraintProperty cp = property(data, "s,x,y", "s = x + y");
        parameter(cp, "x").setMin("1");
        parameter(cp, "y").setMin("2");
        parameter(cp, "s").setCommandKind(CommandKind.MINIMIZE);
        run(data);
        assertEquals("[]", evaluator.getErrors().toString());
        // x + y is smallest at the lower bounds x = 1 and y = 2, so s = 3.
        assertEquals("3", value(cp, "s"));
        assertEquals("1", value(cp, "x"));
    }

    @Test
    void reportsViolatedInequalityAndWrongType() throws Exception {
        IPCEData data = new PCEData();
        PCELConstraintProperty cp = property(data, "a,b,f,g", "a < b");
        fix(cp, "a", "5");
        fix(cp, "b", "3");
        // f and g are fixed to values and then typed boolean, where true is a valid boolean and 2
        // is not.
        fix(cp, "f", "true");
        fix(cp, "g", "2");
        parameter(cp, "f").setTypeKind(TypeKind.BOOLEAN);
        parameter(cp, "g").setTypeKind(TypeKind.BOOLEAN);
        run(data);
        // 5 < 3 is false, so the first error is a violation and the constraint's value is the
        // string false.
        assertTrue(evaluator.getErrors().get(0) instanceof ConstraintViolationError);
        assertEquals("false", cp.getConstraint().next().getValue());
        assertTrue(parameter(cp, "f").getIsValidType());
        assertFalse(parameter(cp, "g").getIsValidType());
    }

    @Test
    void computesCausalOutputAfterTheSolution() throws Exception {
        IPCEData data = new PCEData();
        IConstraintProperty cp = product(data);
        CausalConstraintProperty causal = new CausalConstraintProperty("double");
        Variable u = new Variable("u");
        Variable w = new Variable("w");
        causal.addParameter(u);
        causal.addParameter(w);
        causal.addCausalConstraint(new CausalConstraint("c2", "w = 2*u"));
        data.addConstraintProperty(causal);
        // The binding makes u share b's solution 3, so the causal rule w = 2*u gives 6, computed
        // after the algebraic solve.
        data.addBindingConnector(new BindingConnector(parameter(cp, "b"), u));
        run(data);
        assertEquals("[]", evaluator.getErrors().toString());
        assertEquals("6", w.getUnifiedVariable().getValue());
    }

    @Test
    void exportsTheProgramOfTheLastRun(@TempDir File dir) throws Exception {
        IPCEData data = new PCEData();
        product(data);
        run(data);
        File file = new File(dir, "program.mac");
        assertTrue(evaluator.export(file));
        String program = Files.readString(file.toPath());
        assertTrue(program.startsWith("/*\n * Maxima commands generated by ") && program.contains(" * Constraint View Name: view"), program);
        // The exported program of the last run carries a header naming the view passed to
        // evaluate, and the solve for the unknown the evaluator calls x1.
        assertTrue(program.contains("exps1:solve(exps,[x1]);"), program);
    }

    @Test
    void cancelEndsTheRunAndTerminateEndsMaxima() throws Exception {
        EvaluatorObserver own = new EvaluatorObserver();
        IEvaluator other = EvaluatorObserver.ready(own);
        IPCEData data = new PCEData();
        IConstraintProperty cp = product(data);
        fix(cp, "a", "2^(2^26)"); // Maxima takes minutes to print the solution
        other.setPceData(data);
        other.prepare();
        assertTrue(other.evaluate(null, null));
        // No result within two seconds shows that the run is still busy when cancel is called.
        assertFalse(own.executed.tryAcquire(2, TimeUnit.SECONDS));
        other.cancel();
        await(own.executed);
        // Cancel releases executed only once, so the cancelled run yields no later result.
        assertFalse(own.executed.tryAcquire(3, TimeUnit.SECONDS));
        // terminate then ends Maxima, which shows as the release of finalized.
        other.terminate();
        await(own.finalized);
    }
}
