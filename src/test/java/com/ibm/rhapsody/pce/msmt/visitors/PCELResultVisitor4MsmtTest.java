/*
 * Checks the measurement-tool visitor against the MAP and ODE fixtures from PCELResultVisitorTest:
 * each row's PCEL text must come out as the expected MATLAB-style string, and a conditional must
 * be recorded but reported as unsupported.
 */
package com.ibm.rhapsody.pce.msmt.visitors;

import static com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitorTest.MAP;
import static com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitorTest.ODE;
import static com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitorTest.translate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

public class PCELResultVisitor4MsmtTest {
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "a*b = k | x1*x2=x3",
        "der(x) = -k*x | Dx4=-x3*x4",
        "x(0) = 2*pi | x4(0)=2*pi",
        "a >= ln(b) + e^time | x1>=log(x2)+exp(1)^xt" })
    void translatesIntoMatlabStrings(String pcel, String matlab) {
        // Names go through MAP, so a becomes x1 and k becomes x3. Because x is in ODE, der(x)
        // becomes Dx4 and x(0) becomes x4(0). The last row shows time becoming xt and e becoming
        // exp(1).
        assertEquals(matlab, translate(new PCELResultVisitor4Msmt(MAP, ODE), pcel));
    }

    @Test
    void conditionalIsUnsupported() {
        PCELResultVisitor v = new PCELResultVisitor4Msmt(MAP, ODE);
        translate(v, "k = if a > 1 then 1 else 0");
        assertTrue(v.getIsConditional());
        assertFalse(v.getIsConditionalSupported());
    }
}
