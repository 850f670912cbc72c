// Stand-in for the modeling tool's Java API (the tool is not available here): the running tool.
package com.telelogic.rhapsody.core;

public interface IRPApplication {
    void highLightElement(IRPModelElement element);

    /** The element with the given GUID, or null. */
    IRPModelElement findByGUID(String guid);
}
