/*
 * Collects what one run works on: constraint properties, binding connectors, PCEL constraints,
 * unified variables and independent and dependent variables, each in its own list, plus equation
 * counters, a plot title and an export file. Lists grow only by add and shrink only by clear. The
 * getters hand out list iterators over the live lists, so a caller that removes or sets through
 * one changes this data. The numbers of equations and unknowns are worked out at call time from
 * the counters and the unified variables.
 */
package com.ibm.rhapsody.pce.core;

import java.io.File;
import java.util.LinkedList;
import java.util.ListIterator;

public class PCEData
implements IPCEData
{
    protected LinkedList<IConstraintProperty>	constraintProperty = new LinkedList<IConstraintProperty>();

    protected LinkedList<IBindingConnector>	bindingConnector = new LinkedList<IBindingConnector>();

    protected LinkedList<IPCELConstraint>		pcelConstraint = new LinkedList<IPCELConstraint>();

    protected LinkedList<IUnifiedVariable>	unifiedVariable = new LinkedList<IUnifiedVariable>();

    protected LinkedList<IIndependentVariable>	independentVariable = new LinkedList<IIndependentVariable>();

    protected LinkedList<IDependentVariable>	dependentVariable = new LinkedList<IDependentVariable>();

    /**
     * Each PCEData makes its own time variable; it starts alone in a unified variable of its own
     * and is not in the unifiedVariable list unless added.
     */
    protected IVariable					time = new Variable( "time" );

    /**
     * These counters change only through their setters; getNumEquations adds numAEs and numODEs,
     * and numICs is not part of that sum.
     */
    protected int							numODEs = 0;

    protected int							numICs = 0;

    protected int							numAEs = 0;

    protected String						plotTitle;

    protected File						exportPlotFile;

    public ListIterator<IConstraintProperty> getConstraintProperty()
    {
        return constraintProperty.listIterator();
    }

    public void addConstraintProperty( IConstraintProperty p_constraintProperty )
    {
        constraintProperty.add( p_constraintProperty );
    }

    public ListIterator<IBindingConnector> getBindingConnector()
    {
        return bindingConnector.listIterator();
    }

    public void addBindingConnector( IBindingConnector p_bindingConnector )
    {
        bindingConnector.add( p_bindingConnector );
    }

    public ListIterator<IPCELConstraint> getPcelConstraint()
    {
        return pcelConstraint.listIterator();
    }

    public void addPcelConstraint( IPCELConstraint p_pcelConstraint )
    {
        pcelConstraint.add( p_pcelConstraint );
    }

    public void clearPcelConstraint()
    {
        pcelConstraint.clear();
    }

    public ListIterator<IUnifiedVariable> getUnifiedVariable()
    {
        return unifiedVariable.listIterator();
    }

    public IUnifiedVariable getUnifiedVariable( int index )
    {
        // Unified variables are found by name, so index 3 looks for "x3" and a match exists only
        // once names of that form are set; a linear search that returns null when no name matches.
        String name = "x" + index;
        for ( IUnifiedVariable uv : unifiedVariable )
        {
            if ( name.equals( uv.getName() ) )
                return uv;
        }
        return null;
    }

    public void addUniqueUnifiedVariable( IUnifiedVariable p_unifiedVariable )
    {
        // contains compares with equals, which UnifiedVariable does not override, so the same
        // object is kept once while two distinct objects are both kept.
        if ( !unifiedVariable.contains( p_unifiedVariable ) )
            unifiedVariable.add( p_unifiedVariable );
    }

    public void clearUnifiedVariable()
    {
        unifiedVariable.clear();
    }

    public IVariable getTime()
    {
        return time;
    }

    public ListIterator<IIndependentVariable> getIndependentVariable()
    {
        return independentVariable.listIterator();
    }

    public void addIndependentVariable( IIndependentVariable p_independentVariable )
    {
        independentVariable.add( p_independentVariable );
    }

    public void clearIndependentVariable()
    {
        independentVariable.clear();
    }

    public int getNumIndependentVariables()
    {
        return independentVariable.size();
    }

    public ListIterator<IDependentVariable> getDependentVariable()
    {
        return dependentVariable.listIterator();
    }

    public void addDependentVariable( IDependentVariable p_dependentVariable )
    {
        dependentVariable.add( p_dependentVariable );
    }

    public void clearDependentVariable()
    {
        dependentVariable.clear();
    }

    public int getNumDependentVariables()
    {
        return dependentVariable.size();
    }

    public int getNumODEs()
    {
        return numODEs;
    }

    public void setNumODEs( int p_numODEs )
    {
        numODEs = p_numODEs;
    }

    public int getNumICs()
    {
        return numICs;
    }

    public void setNumICs( int p_numICs )
    {
        numICs = p_numICs;
    }

    public int getNumAEs()
    {
        return numAEs;
    }

    public void setNumAEs( int p_numAEs )
    {
        numAEs = p_numAEs;
    }

    public int getNumUnknowns()
    {
        int numUnknowns = 0;
        for ( IUnifiedVariable uv : unifiedVariable )
        {
            // An unknown has no command, is not a function and is not an output; for example, of
            // three unified variables with BLANK command, no function and directions IN, OUT and
            // NONE, two count.
            if ( uv.getCommandKind() == CommandKind.BLANK &&
                uv.getIsFunction() == false &&
                uv.getDirectionKind() != DirectionKind.OUT )
                numUnknowns++;
        }
        return numUnknowns;
    }

    public int getNumEquations()
    {
        return numAEs + numODEs;
    }

    public String getPlotTitle()
    {
        return plotTitle;
    }

    public void setPlotTitle( String p_plotTitle )
    {
        plotTitle = p_plotTitle;
    }

    public File getExportPlotFile()
    {
        return exportPlotFile;
    }

    public void setExportPlotFile( File p_exportPlotFile )
    {
        exportPlotFile = p_exportPlotFile;
    }
}
