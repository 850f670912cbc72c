package com.ibm.rhapsody.pce.core;

import java.io.File;
import java.util.ListIterator;

/**
 * What the evaluator works on: the constraint properties and binding connectors of a constraints
 * view, the unified variables and constraints gathered from them, and the plot's variables.
 */
public interface IPCEData
{
    ListIterator<IConstraintProperty> getConstraintProperty();

    void addConstraintProperty( IConstraintProperty p_constraintProperty );

    ListIterator<IBindingConnector> getBindingConnector();

    void addBindingConnector( IBindingConnector p_bindingConnector );

    ListIterator<IPCELConstraint> getPcelConstraint();

    void addPcelConstraint( IPCELConstraint p_pcelConstraint );

    void clearPcelConstraint();

    ListIterator<IUnifiedVariable> getUnifiedVariable();

    /**
     * The unified variable named "x" + index.
     */
    IUnifiedVariable getUnifiedVariable( int index );

    void addUniqueUnifiedVariable( IUnifiedVariable p_unifiedVariable );

    void clearUnifiedVariable();

    IVariable getTime();

    ListIterator<IIndependentVariable> getIndependentVariable();

    void addIndependentVariable( IIndependentVariable p_independentVariable );

    void clearIndependentVariable();

    int getNumIndependentVariables();

    ListIterator<IDependentVariable> getDependentVariable();

    void addDependentVariable( IDependentVariable p_dependentVariable );

    void clearDependentVariable();

    int getNumDependentVariables();

    int getNumODEs();

    void setNumODEs( int p_numODEs );

    int getNumICs();

    void setNumICs( int p_numICs );

    int getNumAEs();

    void setNumAEs( int p_numAEs );

    /**
     * Blank unified variables that are neither functions nor outputs.
     */
    int getNumUnknowns();

    /**
     * Algebraic and differential equations.
     */
    int getNumEquations();

    String getPlotTitle();

    void setPlotTitle( String p_plotTitle );

    File getExportPlotFile();

    void setExportPlotFile( File p_exportPlotFile );
}
