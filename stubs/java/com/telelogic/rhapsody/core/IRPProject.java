// Stand-in for the modeling tool's Java API (the tool is not available here): the project, the root of the host model.
package com.telelogic.rhapsody.core;

public interface IRPProject extends IRPModelElement {
    /** Writes the model back to its file. */
    void save();
}
