/*
 * Holds one attribute or parameter: its own name, type, direction, command, value and range as
 * text, CAS forms of the range, validity flags, and the unified variable it belongs to. bind
 * merges groups so that bound variables share one UnifiedVariable whose members point back to it.
 * The kinds start as IMPLICIT, NONE and BLANK, and the text fields start null.
 */
package com.ibm.rhapsody.pce.core;

import java.util.ListIterator;

public class Variable
implements IVariable
{
    protected String				name;

    protected TypeKind			typeKind = TypeKind.IMPLICIT;

    protected DirectionKind		directionKind = DirectionKind.NONE;

    protected CommandKind			commandKind = CommandKind.BLANK;

    protected String				value;

    protected String				min;

    protected String				max;

    protected String				min4cas;

    protected String				max4cas;

    /**
     * The validity flags start true, so a variable counts as valid until a setter marks it
     * otherwise.
     */
    protected boolean				isValidType = true;

    protected boolean				isValidValue = true;

    protected boolean				isValidMin = true;

    protected boolean				isValidMax = true;

    protected boolean				isValidCommand = true;

    /**
     * Set by the constructor and changed by bind on each variable it moves.
     */
    protected IUnifiedVariable	unifiedVariable;

    /**
     * A new variable starts in a unified variable of its own.
     */
    public Variable( String p_name )
    {
        name = p_name;
        // Passing this makes the variable the only member of the new group.
        unifiedVariable = new UnifiedVariable( this );
    }

    public void bind( IVariable p_variable )
    {
        IUnifiedVariable other = p_variable.getUnifiedVariable();
        // Both are already in one group; returning here keeps members from being added twice.
        if ( other == unifiedVariable )
            return;

        // Every member of the other group is added to this group and pointed at it. For example,
        // with a in {a} and b in {b, c}, a.bind(b) gives {a, b, c}, and b and c now point to a's
        // group. Only the member list moves: the other group keeps its own list and fields, and
        // this group's name, value and command stay as they were.
        ListIterator<Variable> iv = other.getVariable();
        while ( iv.hasNext() )
        {
            Variable v = iv.next();
            unifiedVariable.addVariable( v );
            v.setUnifiedVariable( unifiedVariable );
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName( String p_name )
    {
        name = p_name;
    }

    public TypeKind getTypeKind()
    {
        return typeKind;
    }

    public void setTypeKind( TypeKind p_typeKind )
    {
        typeKind = p_typeKind;
    }

    public DirectionKind getDirectionKind()
    {
        return directionKind;
    }

    public void setDirectionKind( DirectionKind p_directionKind )
    {
        directionKind = p_directionKind;
    }

    public CommandKind getCommandKind()
    {
        return commandKind;
    }

    public void setCommandKind( CommandKind p_commandKind )
    {
        commandKind = p_commandKind;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String p_value )
    {
        value = p_value;
    }

    public String getMin()
    {
        return min;
    }

    public void setMin( String p_min )
    {
        min = p_min;
    }

    public String getMax()
    {
        return max;
    }

    public void setMax( String p_max )
    {
        max = p_max;
    }

    public String getMin4cas()
    {
        return min4cas;
    }

    public void setMin4cas( String p_min4cas )
    {
        min4cas = p_min4cas;
    }

    public String getMax4cas()
    {
        return max4cas;
    }

    public void setMax4cas( String p_max4cas )
    {
        max4cas = p_max4cas;
    }

    public IUnifiedVariable getUnifiedVariable()
    {
        return unifiedVariable;
    }

    public void setUnifiedVariable( IUnifiedVariable p_unifiedVariable )
    {
        unifiedVariable = p_unifiedVariable;
    }

    public boolean getIsValidType()
    {
        return isValidType;
    }

    public void setIsValidType( boolean p_isValidType )
    {
        isValidType = p_isValidType;
    }

    public boolean getIsValidValue()
    {
        return isValidValue;
    }

    public void setIsValidValue( boolean p_isValidValue )
    {
        isValidValue = p_isValidValue;
    }

    public boolean getIsValidMin()
    {
        return isValidMin;
    }

    public void setIsValidMin( boolean p_isValidMin )
    {
        isValidMin = p_isValidMin;
    }

    public boolean getIsValidMax()
    {
        return isValidMax;
    }

    public void setIsValidMax( boolean p_isValidMax )
    {
        isValidMax = p_isValidMax;
    }

    public boolean getIsValidCommand()
    {
        return isValidCommand;
    }

    public void setIsValidCommand( boolean p_isValidCommand )
    {
        isValidCommand = p_isValidCommand;
    }
}
