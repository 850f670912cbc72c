package com.ibm.rhapsody.pce.core;

import java.util.ListIterator;

/**
 * The variables bound together by binding connectors: one name, value, command, type and
 * function flag for all of them.
 */
public interface IUnifiedVariable
{
    ListIterator<Variable> getVariable();

    void addVariable( Variable p_variable );

    String getName();

    void setName( String p_name );

    String getValue();

    void setValue( String p_value );

    CommandKind getCommandKind();

    void setCommandKind( CommandKind p_commandKind );

    TypeKind getTypeKind();

    void setTypeKind( TypeKind p_typeKind );

    boolean getIsFunction();

    void setIsFunction( boolean p_isFunction );

    DirectionKind getDirectionKind();
}
