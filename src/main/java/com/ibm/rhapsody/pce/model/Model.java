package com.ibm.rhapsody.pce.model;

import com.ibm.rhapsody.pce.core.CommandKind;
import com.ibm.rhapsody.pce.core.ICausalConstraint;
import com.ibm.rhapsody.pce.core.IConstraintProperty;
import com.ibm.rhapsody.pce.core.IIndependentVariable;
import com.ibm.rhapsody.pce.core.IPCEData;
import com.ibm.rhapsody.pce.core.IPCEError;
import com.ibm.rhapsody.pce.core.IPCELConstraint;
import com.ibm.rhapsody.pce.core.IVariable;
import com.ibm.rhapsody.pce.core.PCEDataFactory;
import com.ibm.rhapsody.pce.core.Variable;
import com.telelogic.rhapsody.core.HostElement;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPDiagram;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A constraints view (a package of the host model): its parametric diagrams as a tree, the user's
 * inputs and plot settings kept in the package, and the evaluator's data built from the tree.
 */
public class Model
{
    private static final String				INPUTS = "pceInputs";

    private static final String				PLOT_SETTINGS = "pcePlotSettings";

    protected String							guid;

    protected IRPPackage						rhpModel;

    protected IModelObserver					observer;

    protected List<Diagram>					diagrams = new ArrayList<Diagram>();

    /**
     * Saved inputs by full path: path, value, min, max, command.
     */
    protected Map<String, String[]>			savedInputs = new HashMap<String, String[]>();

    /**
     * The host element behind each core object made from the tree.
     */
    protected Map<Object, IRPModelElement>	hostElements = new IdentityHashMap<Object, IRPModelElement>();

    protected boolean							includeCalcValuesInMdlUpdate = false;

    public IModelObserver getObserver()
    {
        return observer;
    }

    public void setObserver( IModelObserver p_observer )
    {
        observer = p_observer;
    }

    /**
     * Loads the constraints view with the GUID.
     */
    public void load( String p_guid, List<IPCEError> p_errors )
    {
        guid = p_guid;
        refresh( p_errors );
    }

    /**
     * Builds the tree anew from the host model.
     */
    public void refresh( List<IPCEError> p_errors )
    {
        rhpModel = (IRPPackage)HostElement.getApplication().findByGUID( guid );
        hostElements.clear();
        savedInputs.clear();
        String inputs = rhpModel.getProperty( INPUTS );
        if ( inputs != null )
        {
            for ( String input : inputs.split( "\n" ) )
            {
                String[] fields = input.split( "\t", -1 );
                savedInputs.put( fields[0], fields );
            }
        }
        diagrams = new ArrayList<Diagram>();
        for ( IRPModelElement e : rhpModel.getOwnedElements( "ParametricDiagram" ) )
            diagrams.add( new Diagram( this, (IRPDiagram)e ) );
    }

    public String getName()
    {
        return rhpModel == null ? guid : rhpModel.getName();
    }

    public IRPPackage getRhpModel()
    {
        return rhpModel;
    }

    public boolean isReadOnly()
    {
        return rhpModel.isReadOnly() != 0;
    }

    public List<Diagram> getContents()
    {
        return diagrams;
    }

    public List<Diagram> getDiagrams()
    {
        return diagrams;
    }

    /**
     * Every attribute and constraint parameter node, diagram by diagram.
     */
    public List<ValueNode> getValueNodes()
    {
        List<ValueNode> valueNodes = new ArrayList<ValueNode>();
        for ( Diagram d : diagrams )
            d.addValueNodes( valueNodes );
        return valueNodes;
    }

    /**
     * The evaluator's data: the constraint properties and binding connectors of every diagram.
     * @param p_errors gets an error for each binding connector whose ends are not on its diagram
     */
    public IPCEData toPCEData( List<IPCEError> p_errors )
    {
        IPCEData data = PCEDataFactory.getInstance().create();
        for ( Diagram d : diagrams )
            d.addTo( data, p_errors );
        return data;
    }

    /**
     * Keeps the inputs that differ from the model's in the constraints view and writes the host
     * model.
     */
    public void save()
    {
        if ( isReadOnly() )
            return;
        StringBuffer buf = new StringBuffer();
        for ( ValueNode vn : getValueNodes() )
        {
            String input = vn.getInput();
            if ( input != null )
                buf.append( input ).append( '\n' );
        }
        rhpModel.setProperty( INPUTS, buf.toString() );
        rhpModel.getProject().save();
    }

    public String getPlotSettings()
    {
        return rhpModel.getProperty( PLOT_SETTINGS );
    }

    public void setPlotSettings( String p_plotSettings )
    {
        rhpModel.setProperty( PLOT_SETTINGS, p_plotSettings );
    }

    public void setIncludeCalcValuesInMdlUpdate( boolean p_includeCalcValuesInMdlUpdate )
    {
        includeCalcValuesInMdlUpdate = p_includeCalcValuesInMdlUpdate;
    }

    /**
     * False when an attribute is read-only.
     */
    public boolean checkUpdateModel()
    {
        for ( ValueNode vn : getValueNodes() )
        {
            if ( vn instanceof Attribute && vn.getModelElement().isReadOnly() != 0 )
                return false;
        }
        return true;
    }

    /**
     * Writes the fixed values, and the computed ones when asked, into the attributes' default
     * values and writes the host model.
     */
    public void updateModel()
    {
        for ( ValueNode vn : getValueNodes() )
        {
            Variable v = vn.getValue();
            String value = v.getCommandKind() == CommandKind.FIX ? v.getValue() : includeCalcValuesInMdlUpdate ? v.getUnifiedVariable().getValue() : null;
            if ( vn instanceof Attribute && value != null )
                ((IRPAttribute)vn.getModelElement()).setDefaultValue( value );
        }
        rhpModel.getProject().save();
    }

    public IRPModelElement translate( IPCELConstraint p_constraint )
    {
        return hostElements.get( p_constraint );
    }

    public IRPModelElement translate( ICausalConstraint p_constraint )
    {
        return hostElements.get( p_constraint );
    }

    public IRPModelElement translate( IVariable p_variable )
    {
        return hostElements.get( p_variable );
    }

    public IRPModelElement translate( IIndependentVariable p_variable )
    {
        return hostElements.get( p_variable.getVariable() );
    }

    public IRPModelElement translate( IConstraintProperty p_constraintProperty )
    {
        return hostElements.get( p_constraintProperty );
    }

    String[] getSavedInput( String p_fullPath )
    {
        return savedInputs.get( p_fullPath );
    }

    <T> T map( T p_object, IRPModelElement p_element )
    {
        hostElements.put( p_object, p_element );
        return p_object;
    }
}
