// Stand-in for the modeling tool's Java API (the tool is not available here): a node drawn on a diagram.
package com.telelogic.rhapsody.core;

public interface IRPGraphNode {
    /** "GUID" gives the node's stable id. */
    IRPGraphicalProperty getGraphicalProperty(String name);

    IRPModelElement getModelObject();
}
