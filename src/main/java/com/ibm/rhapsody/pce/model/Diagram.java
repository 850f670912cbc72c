/*
 * Builds one parametric diagram's part of the tree in the constructor and later turns it into
 * evaluator data in addTo. The constructor adds a node for each part or constraint-property graph
 * node, with the block's value nodes and constraints under it, and an Edge for each
 * binding-connector graph edge. addTo registers each constraint property in causal or PCEL form.
 * It then finds both ends of each edge by GUID in the first two tree levels and adds a binding
 * connector, with an error for any end it cannot find. Core objects are registered with Model.map
 * so their host elements can be looked up later.
 */
package com.ibm.rhapsody.pce.model;

import com.ibm.rhapsody.pce.core.BindingConnector;
import com.ibm.rhapsody.pce.core.CausalConstraint;
import com.ibm.rhapsody.pce.core.CausalConstraintProperty;
import com.ibm.rhapsody.pce.core.IPCEData;
import com.ibm.rhapsody.pce.core.IPCEError;
import com.ibm.rhapsody.pce.core.PCELConstraintProperty;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPBindingConnector;
import com.telelogic.rhapsody.core.IRPConstraint;
import com.telelogic.rhapsody.core.IRPDiagram;
import com.telelogic.rhapsody.core.IRPGraphEdge;
import com.telelogic.rhapsody.core.IRPGraphNode;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPPart;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * A parametric diagram: a node per part (its block's attributes under it) and per constraint
 * property (its constraints and parameters under it), and an edge per binding connector.
 */
public class Diagram
extends Node
{
    Diagram( Model p_model, IRPDiagram p_diagram )
    {
        // A root node with no parent, so its full path is the host element's full path name. The
        // diagram serves as its own graph node.
        super( p_model, null, p_diagram, p_diagram, "Parametric Diagram" );
        for ( IRPGraphNode gn : p_diagram.getGraphNodes() )
        {
            IRPModelElement element = gn.getModelObject();
            // Graph nodes of any other metaclass get no tree node.
            if ( element.getMetaClass().equals( "Part" ) )
            {
                Node part = new Node( p_model, this, element, gn, "Part" );
                // Attributes come from the part's block, so two parts typed by one block each get
                // their own attribute nodes, told apart by full path.
                for ( IRPModelElement a : ((IRPPart)element).getBlock().getOwnedElements( "Attribute" ) )
                    new Attribute( p_model, part, (IRPAttribute)a );
            }
            else if ( element.getMetaClass().equals( "ConstraintProperty" ) )
            {
                Node cp = new Node( p_model, this, element, gn, "Constraint Property" );
                // The constraint property's block is reached through the IRPPart interface.
                IRPModelElement block = ((IRPPart)element).getBlock();
                for ( IRPModelElement c : block.getOwnedElements( "Constraint" ) )
                    new Constraint( p_model, cp, (IRPConstraint)c );
                // Constraints are added before parameters, so they come first among the property's
                // children.
                for ( IRPModelElement p : block.getOwnedElements( "Parameter" ) )
                    new ConstraintParameter( p_model, cp, (IRPAttribute)p );
            }
        }
        for ( IRPGraphEdge ge : p_diagram.getGraphEdges() )
        {
            if ( ge.getModelObject().getMetaClass().equals( "BindingConnector" ) )
                edges.add( new Edge( ge.getModelObject() ) );
        }
    }

    public ValueNode findValue( String p_fullPath )
    {
        Node n = find( p_fullPath );
        // A path to a part, property or constraint gives null, as an unknown path does.
        return n instanceof ValueNode ? (ValueNode)n : null;
    }

    /**
     * Writes the heading and the picture, exported into the report's folder.
     * @return the picture's file name
     */
    public String generateReport( FileWriter p_fw, File p_dir ) throws IOException
    {
        String fileName = modelElement.getGUID() + ".png";
        ((IRPDiagram)modelElement).exportPicture( new File( p_dir, fileName ).getPath() );
        // The image is referenced by bare file name, so the link resolves only from a page written
        // into p_dir.
        p_fw.write( "<h2>" + getFullPath() + "</h2><img src=\"" + fileName + "\">" );
        return fileName;
    }

    void addTo( IPCEData p_data, List<IPCEError> p_errors )
    {
        for ( Node n : nodes )
        {
            if ( n.getTypeName().equals( "Constraint Property" ) )
                addConstraintProperty( n, p_data );
        }
        for ( Edge e : edges )
        {
            IRPBindingConnector bc = (IRPBindingConnector)e.getModelElement();
            ValueNode end1 = findEnd( bc, 1 );
            ValueNode end2 = findEnd( bc, 2 );
            // If the second end is an attribute the ends are swapped. So an attribute at either
            // end is passed first, and end2 goes first when both ends are attributes.
            if ( end1 == null || end2 == null )
                p_errors.add( new UnsupportedElementError( bc ) );
            else if ( end2 instanceof Attribute )
                p_data.addBindingConnector( new BindingConnector( end2.getValue(), end1.getValue() ) );
            else
                p_data.addBindingConnector( new BindingConnector( end1.getValue(), end2.getValue() ) );
        }
    }

    /**
     * A property is causal when one of its parameters has a direction in the host model.
     */
    private void addConstraintProperty( Node p_cp, IPCEData p_data )
    {
        boolean causal = false;
        // A non-empty direction on any one parameter makes the whole property causal.
        for ( Node n : p_cp.nodes )
            causal |= n instanceof ValueNode && ((IRPAttribute)n.getModelElement()).getDirection().length() > 0;
        // Both forms are filled in. Parameters go to both, each constraint goes to only one, and
        // only the chosen form is mapped and added at the end.
        CausalConstraintProperty ccp = new CausalConstraintProperty( p_cp.getName() );
        PCELConstraintProperty pcp = new PCELConstraintProperty( p_cp.getName() );
        // Each causal constraint is a new object mapped to the constraint's host element, built
        // from the PCEL constraint's current expression.
        for ( Node n : p_cp.nodes )
        {
            if ( n instanceof ValueNode )
            {
                ccp.addParameter( ((ValueNode)n).getValue() );
                pcp.addParameter( ((ValueNode)n).getValue() );
            }
            else if ( causal )
                ccp.addCausalConstraint( model.map( new CausalConstraint( n.getName(), ((Constraint)n).getValue().getExpression() ), n.getModelElement() ) );
            else
                pcp.addConstraint( ((Constraint)n).getValue() );
        }
        p_data.addConstraintProperty( model.map( causal ? ccp : pcp, p_cp.getModelElement() ) );
    }

    private ValueNode findEnd( IRPBindingConnector p_bc, int p_end )
    {
        for ( Node n : nodes )
        {
            // getEndPart matches the part or property node, and getEnd matches the value node
            // under it, both by GUID. is returns false for a null end.
            if ( n.is( p_bc.getEndPart( p_end ) ) )
            {
                for ( Node end : n.nodes )
                {
                    if ( end.is( p_bc.getEnd( p_end ) ) )
                        return (ValueNode)end;
                }
            }
        }
        // Reached when either match fails, and addTo then reports the connector.
        return null;
    }
}
