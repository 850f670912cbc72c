// Stand-in for the modeling tool's Java API (the tool is not available here): a graphical property of a graph node.
package com.telelogic.rhapsody.core;

public interface IRPGraphicalProperty {
    String getValue();
}
