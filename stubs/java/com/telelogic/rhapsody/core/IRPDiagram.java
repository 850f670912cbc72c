// Stand-in for the modeling tool's Java API (the tool is not available here): a diagram; it is also the graph node of its own frame.
package com.telelogic.rhapsody.core;

import java.io.IOException;
import java.util.List;

public interface IRPDiagram extends IRPModelElement, IRPGraphNode {
    List<IRPGraphNode> getGraphNodes();

    List<IRPGraphEdge> getGraphEdges();

    /** Writes the diagram's picture (PNG) to the file. */
    void exportPicture(String fileName) throws IOException;
}
