/*
 * Translates PCEL constraints into Maxima input with the MAP and ODE fixtures shared from
 * PCELResultVisitorTest, and compares each result with the expected text.
 */
package com.ibm.rhapsody.pce.maxima.visitors;

import static com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitorTest.MAP;
import static com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitorTest.ODE;
import static com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitorTest.translate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

public class PCELResultVisitor4MaximaTest {
    /**
     * Each row reads PCEL | Maxima. a, b, k and x become x1, x2, x3 and x4(t), and time becomes t.
     * der and x(0) become 'diff and atvalue, <> becomes #, and an if expression is wrapped in
     * parentheses.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "a*b = k | x1*x2=x3",
        "der(x) = -k*x | 'diff(x4(t),t)=-x3*x4(t)",
        "x(0) = 2*pi | atvalue(x4(t),t=0,2*%pi)",
        "a >= ln(b) + e^time | x1>=log(x2)+%e^t",
        "k = if a <> 1 and not b = 2 or a > b then 1 else 0 | x3=(if x1#1 and not (x2=2) or x1>x2 then 1 else 0)" })
    void translatesIntoMaximaInput(String pcel, String maxima) {
        assertEquals(maxima, translate(new PCELResultVisitor4Maxima(MAP, ODE), pcel));
    }
}
