/*
 * Checks what Evaluator.prepare() derives from a hand-built PCEData. It covers unified variables
 * merged through binding connectors, counts of unknowns, equations and initial conditions,
 * function and direction flags, and the errors reported for bad input. All tests share one
 * evaluator that is created before them and terminated after them. prepare() sets the data and
 * prepares it without an observer and without waiting for the CAS.
 */
package com.ibm.rhapsody.pce.core;

import static com.ibm.rhapsody.pce.core.EvaluatorObserver.fix;
import static com.ibm.rhapsody.pce.core.EvaluatorObserver.parameter;
import static com.ibm.rhapsody.pce.core.EvaluatorObserver.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The binding and counting rules, through Evaluator.prepare() as the window calls it.
 */
public class EvaluatorPrepareTest {
    /**
     * Shared by every test, so each test sets its own data, and getErrors() reflects only the last
     * prepare.
     */
    static IEvaluator evaluator;

    @BeforeAll
    static void create() {
        evaluator = EvaluatorFactory.getInstance().create();
    }

    @AfterAll
    static void terminate() {
        evaluator.terminate();
    }

    static IPCEData prepare(IPCEData data) {
        evaluator.setPceData(data);
        evaluator.prepare();
        return data;
    }

    /**
     * Counts the remaining elements by advancing the iterator, which leaves it used up.
     */
    static int count(java.util.ListIterator<?> i) {
        int n = 0;
        for (; i.hasNext(); i.next()) {
            n++;
        }
        return n;
    }

    @Test
    void bindingMergesUnifiedVariablesAcrossProperties() {
        IPCEData data = new PCEData();
        IConstraintProperty cp1 = property(data, "a,b,c", "a*b = c");
        IConstraintProperty cp2 = property(data, "p,q", "p + q = 10");
        Variable attribute = new Variable("speed");
        // Both connectors share the attribute, so speed, cp1.b and cp2.p end up in one unified
        // variable.
        data.addBindingConnector(new BindingConnector(attribute, parameter(cp1, "b")));
        data.addBindingConnector(new BindingConnector(attribute, parameter(cp2, "p")));
        prepare(data);

        IUnifiedVariable uv = attribute.getUnifiedVariable();
        assertSame(uv, parameter(cp1, "b").getUnifiedVariable());
        assertSame(uv, parameter(cp2, "p").getUnifiedVariable());
        // The three members are speed, b and p.
        assertEquals(3, count(uv.getVariable()));
        assertNotSame(uv, parameter(cp1, "a").getUnifiedVariable());
        // Four unified variables result: the merged one, plus a and c of cp1 and q of cp2.
        assertEquals(4, count(data.getUnifiedVariable()));
        // A unified variable's name is one leading character followed by its index, and
        // getUnifiedVariable(int) finds it by that index.
        assertSame(uv, data.getUnifiedVariable(Integer.parseInt(uv.getName().substring(1))));
        assertEquals("[]", evaluator.getErrors().toString());
    }

    @Test
    void countsUnknownsAndEquations() {
        IPCEData data = new PCEData();
        IConstraintProperty cp = property(data, "a,b,c,x,k", "a*b = c", "der(x) = -k*x", "x(0) = 1", "a < c");
        fix(cp, "a", "2");
        CausalConstraintProperty causal = new CausalConstraintProperty("double");
        Variable u = new Variable("u");
        Variable w = new Variable("w");
        causal.addParameter(u);
        causal.addParameter(w);
        // The causal constraint w = 2*u makes w an output and u an input, as the direction checks
        // below expect.
        causal.addCausalConstraint(new CausalConstraint("c", "w = 2*u"));
        data.addConstraintProperty(causal);
        prepare(data);

        // b, c, k and the input u are unknown: a is fixed, x a function, w an output
        assertEquals(4, data.getNumUnknowns());
        assertEquals(2, data.getNumEquations());
        assertEquals(1, data.getNumICs());
        // x appears under der() and in x(0), so its unified variable is a function and is left out
        // of the unknowns.
        assertTrue(parameter(cp, "x").getUnifiedVariable().getIsFunction());
        assertEquals(DirectionKind.OUT, w.getUnifiedVariable().getDirectionKind());
        assertEquals(DirectionKind.IN, u.getUnifiedVariable().getDirectionKind());
    }

    @Test
    void anInitialConditionInAnyPropertyMakesTheBoundVariableAFunction() {
        IPCEData data = new PCEData();
        // drain.h has an ODE and an initial condition. level.h has neither, but the binding merges
        // the two into one unified variable.
        PCELConstraintProperty drain = property(data, "h", "der(h) = -2*h", "h(0) = 3");
        IConstraintProperty level = property(data, "h,y", "y = 2*h");
        data.addBindingConnector(new BindingConnector(parameter(drain, "h"), parameter(level, "h")));
        prepare(data);
        assertEquals("[]", evaluator.getErrors().toString());
        assertTrue(parameter(level, "h").getUnifiedVariable().getIsFunction());

        // Skips the first constraint and disables the second, h(0) = 3. After the next prepare, h
        // is no longer a function, so a disabled constraint is ignored and der(h) alone does not
        // make one.
        java.util.ListIterator<IPCELConstraint> ic = drain.getConstraint();
        ic.next();
        ((PCELConstraint)ic.next()).setEnabled(false);
        prepare(data);
        assertTrue(!parameter(level, "h").getUnifiedVariable().getIsFunction());
    }

    @Test
    void aConstraintThatCannotBeReadIsASyntaxError() {
        IPCEData data = new PCEData();
        PCELConstraintProperty cp = property(data, "a,b", "a = b");
        // A null expression is a constraint with no text, and prepare must report it as a
        // SyntaxError.
        cp.addConstraint(new PCELConstraint("unspecified", null));
        prepare(data);
        assertTrue(evaluator.getErrors().stream().anyMatch(SyntaxError.class::isInstance), evaluator.getErrors().toString());
    }

    @Test
    void reportsConflictsBetweenBoundVariables() {
        IPCEData data = new PCEData();
        // The parameter named time, a name PCEL itself uses, is where a ParameterNameError is
        // expected.
        IConstraintProperty cp = property(data, "a,b,c,d,e,f,g,time", "a + b + c + d + e + f = g");
        fix(cp, "a", "1");
        fix(cp, "b", "2");
        parameter(cp, "c").setCommandKind(CommandKind.MINIMIZE);
        fix(cp, "d", "3");
        parameter(cp, "e").setTypeKind(TypeKind.INTEGER);
        parameter(cp, "f").setTypeKind(TypeKind.REAL);
        // An unfinished expression as the minimum gives a MinFormatError and marks g's minimum
        // invalid.
        parameter(cp, "g").setMin("1 +");
        // Each connector pairs a conflict: a and b are fixed to different values
        // (BindingValueError), c is minimized while d is fixed (BindingCommandError), and e is
        // INTEGER while f is REAL (BindingTypeError).
        data.addBindingConnector(new BindingConnector(parameter(cp, "a"), parameter(cp, "b")));
        data.addBindingConnector(new BindingConnector(parameter(cp, "c"), parameter(cp, "d")));
        data.addBindingConnector(new BindingConnector(parameter(cp, "e"), parameter(cp, "f")));
        prepare(data);

        String errors = evaluator.getErrors().toString();
        for (Class<?> kind : new Class<?>[] {ParameterNameError.class, BindingValueError.class,
                BindingCommandError.class, BindingTypeError.class, MinFormatError.class}) {
            assertTrue(evaluator.getErrors().stream().anyMatch(kind::isInstance), kind + " in " + errors);
        }
        assertTrue(!parameter(cp, "g").getIsValidMin());
    }
}
