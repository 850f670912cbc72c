package com.ibm.rhapsody.pce.core;

/**
 * A block attribute or constraint parameter: its own inputs (value, min, max, command, type) and
 * the unified variable it is bound into.
 */
public interface IVariable
{
    /**
     * Binds the two variables: both end up in one unified variable.
     */
    void bind( IVariable p_variable );

    String getName();

    TypeKind getTypeKind();

    DirectionKind getDirectionKind();

    void setDirectionKind( DirectionKind p_directionKind );

    CommandKind getCommandKind();

    String getValue();

    String getMin();

    String getMax();

    String getMin4cas();

    void setMin4cas( String p_min4cas );

    String getMax4cas();

    void setMax4cas( String p_max4cas );

    IUnifiedVariable getUnifiedVariable();

    void setIsValidType( boolean p_isValidType );

    void setIsValidValue( boolean p_isValidValue );

    void setIsValidMin( boolean p_isValidMin );

    void setIsValidMax( boolean p_isValidMax );

    void setIsValidCommand( boolean p_isValidCommand );
}
