/*
 * Provides the fixtures the visitor tests share, MAP for renaming model names and ODE marking x as
 * a differential variable. Also checks what the base visitor records during a walk: undefined
 * variables, unsupported functions, and the dynamic, derivative and conditional flags.
 */
package com.ibm.rhapsody.pce.pcel.visitors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rhapsody.pce.maxima.visitors.PCELResultVisitor4Maxima;
import com.ibm.rhapsody.pce.pcel.PCELParserTest;
import com.ibm.rhapsody.pce.pcel.ast.IParametricConstraint;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class PCELResultVisitorTest {
    public static final Map<String, String> MAP = Map.of("a", "x1", "b", "x2", "k", "x3", "x", "x4");
    public static final Set<String> ODE = Set.of("x");

    public static String translate(PCELResultVisitor v, String pcel) {
        // If the text is malformed, parse returns null, and the call to accept then throws a
        // NullPointerException.
        return (String) ((IParametricConstraint) PCELParserTest.parse(pcel)).accept(v);
    }

    static PCELResultVisitor visit(Map<String, String> map, String pcel) {
        // Returns the visitor rather than its text, so tests can read the sets and flags it
        // recorded.
        PCELResultVisitor v = new PCELResultVisitor4Maxima(map, ODE);
        translate(v, pcel);
        return v;
    }

    @Test
    void reportsUndefinedVariablesAndUnsupportedFunctions() {
        PCELResultVisitor v = visit(MAP, "y = sin(a) + foo(b) + atan2(a, pi) + sqrt(a, b) + x(1) + der(a*b) + der(z)");
        // y and z are missing from MAP. foo, two-argument sqrt, the call x(1) and der applied to a
        // product or to a non-ODE name are all reported, while sin and two-argument atan2 are not.
        assertEquals(Set.of("y", "z"), v.getUndefinedVariables());
        assertEquals(Set.of("foo", "sqrt", "x", "der"), v.getUnsupportedFunctions());
        // With a null map, pi, e, time and exp are still recognised, but the plain variable a is
        // undefined.
        v = visit(null, "2*pi*e + exp(time) + a");
        assertEquals(Set.of("a"), v.getUndefinedVariables());
        assertTrue(v.getUnsupportedFunctions().isEmpty());
    }

    @Test
    void recordsDynamicDerivativeAndConditional() {
        List<PCELResultVisitor> v = List.of(visit(MAP, "a = time"), visit(MAP, "der(x) = a"), visit(MAP, "a = if b > 1 then 1 else 2"));
        assertEquals("[true, true, false]", List.of(v.get(0).getIsDynamic(), v.get(1).getIsDynamic(), v.get(2).getIsDynamic()).toString());
        assertEquals("[false, true, false]", List.of(v.get(0).containsDer(), v.get(1).containsDer(), v.get(2).containsDer()).toString());
        assertEquals("[false, false, true]", List.of(v.get(0).getIsConditional(), v.get(1).getIsConditional(), v.get(2).getIsConditional()).toString());
    }
}
