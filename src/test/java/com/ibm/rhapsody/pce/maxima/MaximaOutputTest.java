/*
 * Checks how MaximaAdaptor reads Maxima answer strings into PCEL and how it extracts variable
 * names, using one adaptor built on the RiJMainThread instance. cas2pcel turns %e, %pi and log
 * into e, pi and ln, and drops redundant parentheses. It gives null for lists, equations, complex
 * values, strings, unevaluated derivatives and bigfloats. getVariableNames gives null when no
 * variable remains.
 */
package com.ibm.rhapsody.pce.maxima;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.rational.rhapsody.oxf.RiJMainThread;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Answers as Debian's Maxima 5.46 prints them with display2d:false.
 */
class MaximaOutputTest
{
    private final MaximaAdaptor adaptor = new MaximaAdaptor( RiJMainThread.instance() );

    @Test
    void answersReadBackAsPcel()
    {
        assertEquals( "u/k-e^(-k*t)*(u-f(0)*k)/k", adaptor.cas2pcel( "u/k-(%e^-(k*t)*(u-f(0)*k))/k" ) );
        assertEquals( "-(sqrt(b^2-4*a*c)+b)/(2*a)", adaptor.cas2pcel( "-(sqrt(b^2-4*a*c)+b)/(2*a)" ) );
        assertEquals( "(-b-a)*c+(a^b)^c", adaptor.cas2pcel( "((-b)-a)*c+(a^b)^c" ) );
        assertEquals( "atan2(y,x)+ln(x)-2*pi", adaptor.cas2pcel( "atan2(y,x)+log(x)-2*%pi" ) );
        assertEquals( "1.23456789012E+11", adaptor.cas2pcel( "1.23456789012E+11" ) );
        assertEquals( "3/2", adaptor.cas2pcel( "3/2" ) );
    }

    @Test
    void formsPcelCannotExpressGiveNull()
    {
        assertNull( adaptor.cas2pcel( "[b = (y0+c)/a]" ) );
        assertNull( adaptor.cas2pcel( "f(t) = f(0)*%e^-(2*t)" ) );
        assertNull( adaptor.cas2pcel( "-sqrt(2)*%i" ) );
        assertNull( adaptor.cas2pcel( "\"hello\"" ) );
        assertNull( adaptor.cas2pcel( "f(0)*cos(t)+sin(t)*('at('diff(f(t),t,1),t = 0))" ) );
        assertNull( adaptor.cas2pcel( "3.333333333333333b-1" ) );
    }

    @Test
    void variableNamesLeaveOutFunctionsAndConstants()
    {
        // f is a function and %e a constant, so only t, u and k are returned as variables.
        assertEquals( Set.of( "t", "u", "k" ), adaptor.getVariableNames( "f(t) = u/k-(%e^-(k*t)*(u-f(0)*k))/k" ) );
        assertNull( adaptor.getVariableNames( "2*%pi" ) );
    }
}
