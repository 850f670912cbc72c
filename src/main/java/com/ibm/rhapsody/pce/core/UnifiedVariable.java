/*
 * Groups variables bound together and holds the name, value, command, type and function flag
 * shared by the group. Variable.bind moves members into one instance. Direction is not stored but
 * worked out from the members on each call. Name and value are null until set, the command starts
 * as BLANK and the type as IMPLICIT.
 */
package com.ibm.rhapsody.pce.core;

import java.util.LinkedList;
import java.util.ListIterator;

public class UnifiedVariable
implements IUnifiedVariable
{
    protected LinkedList<Variable>	variable = new LinkedList<Variable>();

    protected String					name;

    protected String					value;

    protected CommandKind				commandKind = CommandKind.BLANK;

    protected TypeKind				typeKind = TypeKind.IMPLICIT;

    protected boolean					isFunction = false;

    public UnifiedVariable( Variable p_variable )
    {
        // Made with its first member, so the list is never empty through the code shown.
        variable.add( p_variable );
    }

    public ListIterator<Variable> getVariable()
    {
        return variable.listIterator();
    }

    public void addVariable( Variable p_variable )
    {
        variable.add( p_variable );
    }

    /**
     * OUT when one of the variables is an output, else IN when one is an input.
     */
    public DirectionKind getDirectionKind()
    {
        DirectionKind directionKind = DirectionKind.NONE;
        for ( Variable v : variable )
        {
            // An OUT member ends the scan at once, while an IN member only records IN: members
            // NONE, IN, OUT give OUT; NONE and IN give IN; all NONE gives NONE.
            if ( v.getDirectionKind() == DirectionKind.OUT )
                return DirectionKind.OUT;
            if ( v.getDirectionKind() == DirectionKind.IN )
                directionKind = DirectionKind.IN;
        }
        return directionKind;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String p_name )
    {
        name = p_name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String p_value )
    {
        value = p_value;
    }

    public CommandKind getCommandKind()
    {
        return commandKind;
    }

    public void setCommandKind( CommandKind p_commandKind )
    {
        commandKind = p_commandKind;
    }

    public TypeKind getTypeKind()
    {
        return typeKind;
    }

    public void setTypeKind( TypeKind p_typeKind )
    {
        typeKind = p_typeKind;
    }

    public boolean getIsFunction()
    {
        return isFunction;
    }

    public void setIsFunction( boolean p_isFunction )
    {
        isFunction = p_isFunction;
    }
}
