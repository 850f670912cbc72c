/*
 * Test helpers shared by the evaluator tests. The observer turns each of the four evaluator
 * notifications into a semaphore permit, and await() takes one permit or fails after 60 seconds.
 * ready() builds an evaluator and returns it only after the initialized notification. property(),
 * parameter() and fix() build constraint properties inside a PCEData and set given values before a
 * test calls prepare() or evaluate().
 */
package com.ibm.rhapsody.pce.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Test observer: counts each notification so a test can wait for it.
 */
public class EvaluatorObserver implements IEvaluatorObserver {
    /**
     * Each semaphore starts with no permits, so await blocks until the matching callback releases
     * one. A notification that arrives before the wait still counts, because its permit stays.
     */
    public final Semaphore initialized = new Semaphore(0);
    public final Semaphore executed = new Semaphore(0);
    public final Semaphore finalized = new Semaphore(0);
    public final Semaphore fatalErrorOccurred = new Semaphore(0);

    public void initialized() { initialized.release(); }
    public void executed() { executed.release(); }
    public void finalized() { finalized.release(); }
    public void fatalErrorOccurred() { fatalErrorOccurred.release(); }

    /**
     * Takes exactly one permit, so two notifications need two waits. A timeout fails the test
     * rather than letting it hang.
     */
    public static void await(Semaphore s) throws InterruptedException {
        assertTrue(s.tryAcquire(60, TimeUnit.SECONDS), "no notification within 60 s");
    }

    /** An evaluator from the factory, as the window makes it, once its CAS is ready. */
    public static IEvaluator ready(EvaluatorObserver observer) throws InterruptedException {
        IEvaluator evaluator = EvaluatorFactory.getInstance().create();
        evaluator.setObserver(observer);
        await(observer.initialized);
        return evaluator;
    }

    /** A constraint property over new parameters, with one constraint per expression. */
    public static PCELConstraintProperty property(IPCEData data, String names, String... constraints) {
        PCELConstraintProperty cp = new PCELConstraintProperty("cp" + names);
        // names is split on commas with no trimming: "a,b,c" gives parameters a, b and c, and the
        // property is named "cp" plus the whole string.
        for (String name : names.split(",")) {
            cp.addParameter(new Variable(name));
        }
        for (String c : constraints) {
            // Each constraint is named from the hash code of its expression, so two identical
            // expressions in one property get the same name.
            cp.addConstraint(new PCELConstraint("c" + c.hashCode(), c));
        }
        data.addConstraintProperty(cp);
        return cp;
    }

    /**
     * Returns the first parameter whose name matches exactly, cast to Variable. A name that is not
     * found throws IllegalArgumentException carrying that name.
     */
    public static Variable parameter(IConstraintProperty cp, String name) {
        java.util.ListIterator<IVariable> ip = cp.getParameter();
        while (ip.hasNext()) {
            IVariable v = ip.next();
            if (v.getName().equals(name)) {
                return (Variable) v;
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static void fix(IConstraintProperty cp, String name, String value) {
        Variable v = parameter(cp, name);
        // Marks the parameter as a given value: fix(cp, "a", "2") sets the command FIX and the
        // value "2".
        v.setCommandKind(CommandKind.FIX);
        v.setValue(value);
    }
}
