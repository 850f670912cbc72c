// Stand-in for the modeling tool's Java API (the tool is not available here): a block attribute or a constraint parameter.
package com.telelogic.rhapsody.core;

public interface IRPAttribute extends IRPModelElement {
    String getTypeName();

    /** The default value, or null. */
    String getDefaultValue();

    void setDefaultValue(String value);

    /** "In" or "Out" for a directed constraint parameter, else "". */
    String getDirection();
}
