/*
 * Runs the generated lexer and parser on PCEL text and checks the tree they build: operator
 * precedence and grouping, the class of the root node, how function calls are shaped, and that
 * malformed input gives null instead of a tree. Grouping prints a tree back out with brackets, so
 * nesting can be compared as a plain string.
 */
package com.ibm.rhapsody.pce.pcel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.rhapsody.pce.pcel.ast.BinaryExpression;
import com.ibm.rhapsody.pce.pcel.ast.Equation;
import com.ibm.rhapsody.pce.pcel.ast.IParametricConstraint;
import com.ibm.rhapsody.pce.pcel.ast.OneArgumentFunction;
import com.ibm.rhapsody.pce.pcel.ast.UnaryExpression;
import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

public class PCELParserTest {
    /** Parses as the Evaluator does. */
    public static Object parse(String text) {
        // The lexer and parser are linked both ways: the parser is built on the lexer's stream,
        // and the lexer then fills the parser's token stream. Only after that does parser() build
        // the tree.
        PCELLexer lexer = new PCELLexer(text.toCharArray(), "");
        PCELParser parser = new PCELParser(lexer.getILexStream());
        lexer.lexer(parser.getIPrsStream());
        return parser.parser();
    }

    /** Shows the grouping: every operator node in brackets, a conditional as {c?a:b}. */
    static class Grouping extends PCELResultVisitor {
        /**
         * Passes null for the map and the ODE set, since the overrides below return variables,
         * derivatives and initial conditions unchanged.
         */
        Grouping() { super(null, null); }
        /**
         * Wraps the inherited text of each operator node in square brackets. Round brackets from
         * the source still appear around the inner node, as in ([a+1]).
         */
        @Override public String visit(BinaryExpression n) { return "[" + super.visit(n) + "]"; }
        @Override public String visit(UnaryExpression n) { return "[" + super.visit(n) + "]"; }
        protected Map<String, String> names() { return Map.of("and", " and ", "or", " or ", "not", "not "); }
        protected String variable(String u, boolean f) { return u; }
        protected String der(String u) { return u; }
        protected String initialCondition(String u, String t, String v) { return u; }
        protected String conditional(String c, String a, String b) { return "{" + c + "?" + a + ":" + b + "}"; }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-x^2 | [-[x^2]]",
        "2^-x^y | [2^([-[x^y]])]",
        "a-b-c*d/f | [[a-b]-[[c*d]/f]]",
        "-a*b+(1.5e-3+.5) | [[[-a]*b]+([1.5e-3+.5])]",
        "if not a<b or c<>1 and true then x else -y | {[[not ([a<b])] or [[c<>1] and true]]?x:[-y]}",
        "if ((a+1)*2>=b) then 1 else 2 | {([[([a+1])*2]>=b])?1:2}" })
    void groupsByPrecedence(String pcel, String grouping) {
        // Tracing the third row: subtraction groups to the left and * and / bind tighter, so
        // a-b-c*d/f becomes [[a-b]-[[c*d]/f]].
        assertEquals(grouping, ((IParametricConstraint) parse(pcel)).accept(new Grouping()));
    }

    @ParameterizedTest
    @CsvSource({ "a = b,Equation", "a > b,GreaterExpression", "a >= b,GreaterEqualExpression",
        "a < b,LessExpression", "a <= b,LessEqualExpression", "a + b,BinaryExpression" })
    void parsesRootRelations(String pcel, String type) {
        assertEquals(type, parse(pcel).getClass().getSimpleName());
    }

    @Test
    void initialConditionHasFunctionOnTheLeft() {
        // x(0) parses as an Equation whose left side is a one-argument call named x, the same node
        // class that der(x) produces.
        Equation ic = (Equation) parse("x(0) = 1");
        assertEquals("x", ((OneArgumentFunction) ic.getConditionalExpression()).getFunctionName());
        assertEquals("der", ((OneArgumentFunction) parse("der(x)")).getFunctionName());
    }

    @ParameterizedTest
    @ValueSource(strings = { "", " ", "a +", "a b", "2e", "a = b = c", "a <> b", "f(a,b,c)", "f()", "(a",
        "a)", "a # b", "if a then b else c", "if a > b then c", "then = 1" })
    void syntaxErrorGivesNull(String pcel) {
        // Chained equations, <> used as a root relation, calls with three or zero arguments and an
        // if without else all count as syntax errors here.
        assertNull(parse(pcel));
    }
}
