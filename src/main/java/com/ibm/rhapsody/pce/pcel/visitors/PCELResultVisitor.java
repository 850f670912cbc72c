package com.ibm.rhapsody.pce.pcel.visitors;

import com.ibm.rhapsody.pce.pcel.PCELParser;
import com.ibm.rhapsody.pce.pcel.ast.BinaryExpression;
import com.ibm.rhapsody.pce.pcel.ast.Equation;
import com.ibm.rhapsody.pce.pcel.ast.IConditionalExpression;
import com.ibm.rhapsody.pce.pcel.ast.Identifier;
import com.ibm.rhapsody.pce.pcel.ast.IfExpression;
import com.ibm.rhapsody.pce.pcel.ast.Literal;
import com.ibm.rhapsody.pce.pcel.ast.OneArgumentFunction;
import com.ibm.rhapsody.pce.pcel.ast.ParenthesizedExpression;
import com.ibm.rhapsody.pce.pcel.ast.Relation;
import com.ibm.rhapsody.pce.pcel.ast.TwoArgumentFunction;
import com.ibm.rhapsody.pce.pcel.ast.UnaryExpression;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Translates a PCEL tree into the text of a CAS (each accept returns a String) and records what
 * the Evaluator checks: undefined variables, unsupported functions, if-then-else, der and time.
 * Subclasses give the CAS's spelling through the hooks at the end.
 */
public abstract class PCELResultVisitor
{
    private static final Set<String> CONSTANTS = Set.of( "time", "pi", "e" );

    private static final Set<String> FUNCTIONS =
        Set.of( "sin", "cos", "tan", "asin", "acos", "atan", "sinh", "cosh", "tanh", "exp", "ln", "sqrt", "abs" );

    private static final Set<String> FUNCTIONS2 = Set.of( "atan2", "min", "max" );

    private static final String DER = "der";

    /**
     * Every built-in name of PCEL; no constraint parameter may be named so.
     */
    public static final Set<String> RESERVED_WORDS = Stream.of( CONSTANTS, FUNCTIONS, FUNCTIONS2, PCELParser.KEYWORDS, Set.of( DER ) )
        .flatMap( Set::stream ).collect( Collectors.toUnmodifiableSet() );

    private final Map<String, String> variableMap;

    private final Set<String> functionsODE;

    private final Set<String> undefinedVariables = new TreeSet<String>();

    private final Set<String> unsupportedFunctions = new TreeSet<String>();

    private boolean isConditional;

    private boolean isDer;

    private boolean isDynamic;

    /**
     * @param p_variableMap parameter name -> unified variable name (or null: every name is undefined)
     * @param p_functionsODE names of the parameters that are ODE functions (or null)
     */
    public PCELResultVisitor( Map<String, String> p_variableMap, Set<String> p_functionsODE )
    {
        variableMap = p_variableMap;
        functionsODE = p_functionsODE;
    }

    public Set<String> getUndefinedVariables()
    {
        return undefinedVariables;
    }

    public Set<String> getUnsupportedFunctions()
    {
        return unsupportedFunctions;
    }

    public boolean getIsConditional()
    {
        return isConditional;
    }

    public boolean getIsConditionalSupported()
    {
        return true;
    }

    public boolean containsDer()
    {
        return isDer;
    }

    public boolean getIsDynamic()
    {
        return isDynamic;
    }

    /**
     * An Equation "f(t0) = v" whose f is an ODE function is its initial condition.
     */
    public String visit( Relation p_node )
    {
        IConditionalExpression left = p_node.getConditionalExpression();
        String right = text( p_node.getRightExpression() );
        if ( p_node instanceof Equation && left instanceof OneArgumentFunction )
        {
            OneArgumentFunction f = (OneArgumentFunction)left;
            if ( isFunction( f.getFunctionName() ) )
                return initialCondition( unified( f.getFunctionName() ), text( f.getArgument() ), right );
        }
        return text( left ) + p_node.getOperator() + right;
    }

    /**
     * The right side of "^" is put in parentheses unless it is atomic, as CASes differ in how
     * they group a^b^c and a^-b.
     */
    public String visit( BinaryExpression p_node )
    {
        String right = text( p_node.getRight() );
        if ( p_node.getOperator().equals( "^" ) && ( p_node.getRight() instanceof BinaryExpression || p_node.getRight() instanceof UnaryExpression ) )
            right = "(" + right + ")";
        return text( p_node.getLeft() ) + name( p_node.getOperator() ) + right;
    }

    public String visit( UnaryExpression p_node )
    {
        String operand = text( p_node.getOperand() );
        if ( p_node.getOperator().equals( "not" ) && p_node.getOperand() instanceof BinaryExpression )
            operand = "(" + operand + ")";
        return name( p_node.getOperator() ) + operand;
    }

    public String visit( ParenthesizedExpression p_node )
    {
        return "(" + text( p_node.getExpression() ) + ")";
    }

    public String visit( Literal p_node )
    {
        return p_node.getText();
    }

    public String visit( Identifier p_node )
    {
        String identifier = p_node.getName();
        if ( CONSTANTS.contains( identifier ) )
        {
            isDynamic |= identifier.equals( "time" );
            return name( identifier );
        }
        String unified = unified( identifier );
        return unified == null ? identifier : variable( unified, isFunction( identifier ) );
    }

    public String visit( OneArgumentFunction p_node )
    {
        String function = p_node.getFunctionName();
        IConditionalExpression argument = p_node.getArgument();
        if ( function.equals( DER ) )
        {
            isDer = isDynamic = true;
            String variable = argument instanceof Identifier ? ((Identifier)argument).getName() : null;
            if ( variable != null && !CONSTANTS.contains( variable ) )
            {
                String unified = unified( variable );
                return unified == null ? variable : der( unified );
            }
        }
        return call( function, FUNCTIONS, argument );
    }

    public String visit( TwoArgumentFunction p_node )
    {
        return call( p_node.getFunctionName(), FUNCTIONS2, p_node.getArgument1(), p_node.getArgument2() );
    }

    public String visit( IfExpression p_node )
    {
        isConditional = true;
        return conditional( text( p_node.getCondition() ), text( p_node.getThenExpression() ), text( p_node.getElseExpression() ) );
    }

    private String text( IConditionalExpression p_node )
    {
        return (String)p_node.accept( this );
    }

    private String call( String p_name, Set<String> p_supported, IConditionalExpression... p_arguments )
    {
        if ( !p_supported.contains( p_name ) )
            unsupportedFunctions.add( p_name );
        return Arrays.stream( p_arguments ).map( this::text ).collect( Collectors.joining( ",", name( p_name ) + "(", ")" ) );
    }

    private boolean isFunction( String p_name )
    {
        return functionsODE != null && functionsODE.contains( p_name );
    }

    /**
     * @return the unified name of a parameter, or null (recorded as undefined)
     */
    private String unified( String p_name )
    {
        String unified = variableMap == null ? null : variableMap.get( p_name );
        if ( unified == null )
            undefinedVariables.add( p_name );
        return unified;
    }

    private String name( String p_name )
    {
        return names().getOrDefault( p_name, p_name );
    }

    /**
     * @return the CAS's text for PCEL names and operators that it spells otherwise (time, pi, e,
     * function names, and the operators = &lt;&gt; and or not of conditions)
     */
    protected abstract Map<String, String> names();

    /**
     * @param p_isFunction whether the variable is an ODE function of time
     */
    protected abstract String variable( String p_unified, boolean p_isFunction );

    /**
     * @return the time derivative of the variable
     */
    protected abstract String der( String p_unified );

    /**
     * @return the initial condition "variable(p_time) = p_value"
     */
    protected abstract String initialCondition( String p_unified, String p_time, String p_value );

    protected abstract String conditional( String p_condition, String p_then, String p_else );
}
