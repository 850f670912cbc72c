// Stand-in for the modeling tool's Java API (the tool is not available here): an element of the host model.
package com.telelogic.rhapsody.core;

import java.util.List;

public interface IRPModelElement {
    String getName();

    /** The names of the element and its owners below the project, joined by "::". */
    String getFullPathName();

    String getGUID();

    String getMetaClass();

    /** The owned elements of the given metaclass, in model order. */
    List<IRPModelElement> getOwnedElements(String metaClass);

    /** 0 when the element and its owners are writable. */
    int isReadOnly();

    /** A property (tag) of the element, or null. */
    String getProperty(String key);

    void setProperty(String key, String value);

    IRPModelElement addNewAggr(String metaType, String name);
}
