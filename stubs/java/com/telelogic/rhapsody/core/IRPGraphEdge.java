// Stand-in for the modeling tool's Java API (the tool is not available here): a line drawn on a diagram.
package com.telelogic.rhapsody.core;

public interface IRPGraphEdge {
    IRPModelElement getModelObject();
}
