package com.ibm.rhapsody.pce.model;

import com.ibm.rhapsody.pce.core.CommandKind;
import com.ibm.rhapsody.pce.core.TypeKind;
import com.ibm.rhapsody.pce.core.Variable;
import com.telelogic.rhapsody.core.IRPAttribute;

/**
 * An attribute or constraint parameter with its variable: the model's default value (fixed when
 * there is one) and type, overridden by the inputs saved in the constraints view.
 */
public class ValueNode
extends Node
{
    public enum Source
    {
        MODEL, USER
    }

    protected Variable	value;

    protected Source	source = Source.MODEL;

    ValueNode( Model p_model, Node p_parent, IRPAttribute p_element, String p_typeName )
    {
        super( p_model, p_parent, p_element, null, p_typeName );
        value = p_model.map( new Variable( p_element.getName() ), p_element );
        value.setValue( getOriginalValue() );
        value.setCommandKind( getOriginalCommandKind() );
        for ( TypeKind typeKind : TypeKind.values() )
        {
            if ( typeKind.name().equalsIgnoreCase( p_element.getTypeName() ) )
                value.setTypeKind( typeKind );
        }
        String[] input = p_model.getSavedInput( getFullPath() );
        if ( input != null )
        {
            if ( input[1].length() > 0 )
            {
                value.setValue( input[1] );
                source = Source.USER;
            }
            value.setMin( input[2] );
            value.setMax( input[3] );
            value.setCommandKind( CommandKind.valueOf( input[4] ) );
        }
    }

    public Variable getValue()
    {
        return value;
    }

    public Source getSource()
    {
        return source;
    }

    public void setSource( Source p_source )
    {
        source = p_source;
    }

    public String getOriginalValue()
    {
        return ((IRPAttribute)modelElement).getDefaultValue();
    }

    private CommandKind getOriginalCommandKind()
    {
        String originalValue = getOriginalValue();
        return originalValue == null || originalValue.length() == 0 ? CommandKind.BLANK : CommandKind.FIX;
    }

    public String getDisplayName()
    {
        return getName();
    }

    /**
     * The name with its owner's, "part.attribute".
     */
    public String getLongDisplayName()
    {
        return parent.getName() + "." + getName();
    }

    /**
     * The inputs to keep in the constraints view (path, user value, min, max, command, separated
     * by tabs), or null when they are the model's.
     */
    String getInput()
    {
        String input = text( source == Source.USER ? value.getValue() : null ) + '\t' + text( value.getMin() ) + '\t' + text( value.getMax() ) + '\t';
        if ( input.trim().length() == 0 && value.getCommandKind() == getOriginalCommandKind() )
            return null;
        return getFullPath() + '\t' + input + value.getCommandKind().name();
    }

    private static String text( String p_text )
    {
        return p_text == null ? "" : p_text;
    }
}
