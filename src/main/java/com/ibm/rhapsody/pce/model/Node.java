package com.ibm.rhapsody.pce.model;

import com.telelogic.rhapsody.core.IRPGraphNode;
import com.telelogic.rhapsody.core.IRPModelElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A row of the constraints view's tree: a host model element with its child nodes. The full path
 * (the parent's path and the name) tells every node of a diagram apart.
 */
public class Node
{
    protected Model				model;

    protected Node				parent;

    protected IRPModelElement	modelElement;

    protected IRPGraphNode		graphNode;

    protected String			typeName;

    protected List<Node>		nodes = new ArrayList<Node>();

    protected List<Edge>		edges = new ArrayList<Edge>();

    Node( Model p_model, Node p_parent, IRPModelElement p_modelElement, IRPGraphNode p_graphNode, String p_typeName )
    {
        model = p_model;
        parent = p_parent;
        modelElement = p_modelElement;
        graphNode = p_graphNode;
        typeName = p_typeName;
        if ( p_parent != null )
            p_parent.nodes.add( this );
    }

    public Model getModel()
    {
        return model;
    }

    public IRPModelElement getModelElement()
    {
        return modelElement;
    }

    /**
     * The graph node whose "GUID" graphical property identifies this node across loads; null for
     * attributes, constraints and constraint parameters.
     */
    public IRPGraphNode getGraphNode()
    {
        return graphNode;
    }

    public String getName()
    {
        return modelElement.getName();
    }

    /**
     * The text of the tree's Type column.
     */
    public String getTypeName()
    {
        return typeName;
    }

    /**
     * The model's default value of an attribute or parameter, a constraint's specification, else
     * null.
     */
    public String getOriginalValue()
    {
        return null;
    }

    public String getFullPath()
    {
        return parent == null ? modelElement.getFullPathName() : parent.getFullPath() + "::" + getName();
    }

    public boolean hasChildren()
    {
        return !nodes.isEmpty();
    }

    /**
     * The child nodes, and the edges too when debugging.
     */
    public List<Object> getChildren( boolean p_debug )
    {
        return children( nodes, p_debug );
    }

    /**
     * As getChildren, with the nodes sorted by name.
     */
    public List<Object> getChildrenSorted( boolean p_debug )
    {
        List<Node> sorted = new ArrayList<Node>( nodes );
        sorted.sort( Comparator.comparing( Node::getName ) );
        return children( sorted, p_debug );
    }

    private List<Object> children( List<Node> p_nodes, boolean p_debug )
    {
        List<Object> children = new ArrayList<Object>( p_nodes );
        if ( p_debug )
            children.addAll( edges );
        return children;
    }

    /**
     * This node or the node under it with the full path, or null.
     */
    public Node find( String p_fullPath )
    {
        if ( getFullPath().equals( p_fullPath ) )
            return this;
        for ( Node n : nodes )
        {
            Node found = n.find( p_fullPath );
            if ( found != null )
                return found;
        }
        return null;
    }

    void addValueNodes( List<ValueNode> p_valueNodes )
    {
        if ( this instanceof ValueNode )
            p_valueNodes.add( (ValueNode)this );
        for ( Node n : nodes )
            n.addValueNodes( p_valueNodes );
    }

    boolean is( IRPModelElement p_element )
    {
        return p_element != null && p_element.getGUID().equals( modelElement.getGUID() );
    }
}
