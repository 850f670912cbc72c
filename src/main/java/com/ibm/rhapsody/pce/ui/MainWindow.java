/*
 * Shows one diagram's constraint model in an SWT/JFace window: a tree of diagrams, constraints and
 * values with editable Value, Min., Max. and Command columns, a column of buttons on the left, and
 * an error table below the tree. The model loads from a GUID into Model, becomes PCE data and goes
 * to an IEvaluator, which runs evaluations and plots and reports back through the observer
 * callbacks initialized, fatalErrorOccurred, executed and finalized. Those callbacks and the
 * initialize/terminate methods meet on the eval_m monitor and the bInitialized, bReady and
 * evaluator fields. Errors from loading the model (iErrors) take precedence over the evaluator's
 * errors when setting the status line, the buttons and the error table. The window must be created
 * before initialize runs, because initialize uses the shell and the viewer. The remaining methods
 * import and export CSV values, export the CAS program, write an HTML report, and add hyperlinks
 * to the exported files in the model package.
 */
package com.ibm.rhapsody.pce.ui;

import com.ibm.rhapsody.pce.Main;
import com.ibm.rhapsody.pce.core.CommandKind;
import com.ibm.rhapsody.pce.core.EvaluatorFactory;
import com.ibm.rhapsody.pce.core.ICausalConstraint;
import com.ibm.rhapsody.pce.core.IConstraintProperty;
import com.ibm.rhapsody.pce.core.IEvaluator;
import com.ibm.rhapsody.pce.core.IEvaluatorObserver;
import com.ibm.rhapsody.pce.core.IIndependentVariable;
import com.ibm.rhapsody.pce.core.IPCEData;
import com.ibm.rhapsody.pce.core.IPCEError;
import com.ibm.rhapsody.pce.core.IPCELConstraint;
import com.ibm.rhapsody.pce.core.IVariable;
import com.ibm.rhapsody.pce.core.Variable;
import com.ibm.rhapsody.pce.model.Attribute;
import com.ibm.rhapsody.pce.model.Constraint;
import com.ibm.rhapsody.pce.model.Diagram;
import com.ibm.rhapsody.pce.model.Edge;
import com.ibm.rhapsody.pce.model.IModelObserver;
import com.ibm.rhapsody.pce.model.Model;
import com.ibm.rhapsody.pce.model.Node;
import com.ibm.rhapsody.pce.model.ValueNode;
import com.ibm.rhapsody.pce.model.settings.GraphSettings;
import com.ibm.rhapsody.pce.model.settings.PlotSettings;
import com.telelogic.rhapsody.core.IRPGraphicalProperty;
import com.telelogic.rhapsody.core.IRPHyperLink;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPProject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.TreeViewerFocusCellManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

/*
 * The Main Window for ConstraintView
 */

public class MainWindow extends ApplicationWindow implements IModelObserver, IEvaluatorObserver {

    /**
     * Created in the constructor with this window as its observer, so edits in the model call back
     * into commandChanged.
     */
    protected Model model;

    /**
     * Tree of the model's diagrams. Its input is model.getContents() when the model loaded without
     * errors, and null otherwise.
     */
    protected TreeViewer viewer;

    /**
     * Error table. Its input is iErrors when that list has entries, and otherwise the evaluator's
     * error list once initialization has finished.
     */
    protected TableViewer errViewer;

    /**
     * Each button field is assigned in createContent1 and stays null until then, so enableAll,
     * enableButtons and refreshStatusMessage may only run after the window contents exist.
     */
    protected Button cmdEval;
    protected Button cmdPlot;
    protected Button cmdUpd;
    protected Button cmdRpt;
    protected Button cmdImpd;
    protected Button cmdExpd;
    protected Button cmdExpe;
    protected Button cmdRef;

    /**
     * Set in initialize. It becomes null again when finalized() runs, or in terminate when the
     * evaluator never became ready. terminate's wait loop watches for that null.
     */
    protected IEvaluator evaluator;

    /**
     * Set to true by both initialized() and fatalErrorOccurred(), so initialize stops waiting
     * whether start-up succeeds or fails. bEvaluating is true from doEvaluate/doPlot until the
     * completion handler runs, and decides whether the Evaluate and Plot buttons start work or
     * cancel it.
     */
    protected boolean bInitialized = false;
    protected boolean bEvaluating = false;
    /**
     * True only after initialized(). When it is false, terminate skips shutting down the evaluator
     * and the status line reports a failed initialization.
     */
    protected boolean bReady;
    /**
     * When set, the next refreshStatusMessage calls evaluator.prepare() and then clears the flag.
     */
    protected boolean bCheck;
    /**
     * saveModel writes the model only while this is set. commandChanged sets it.
     */
    protected boolean bDirty;

    /**
     * Monitor used by initialize and terminate to wait, and by the three lifecycle callbacks to
     * wake them.
     */
    protected Object eval_m = new Object();

    protected String guid;

    /**
     * Created in setupModel only when the model loaded without errors. saveModel writes it back
     * into the model as a dump string.
     */
    protected PlotSettings plotSettings;
    /**
     * Set after the Plot dialog is used, so that saveModel stores the possibly changed plot
     * settings.
     */
    protected boolean bPlotted;

    /**
     * Prefix for the status text that refreshStatusView shows before the variable and equation
     * counts. setCurrentStatus changes it without touching the status line itself.
     */
    protected String strStat = null;
    
    /**
     * Errors from loading or refreshing the model. When this list has entries, the tree is emptied
     * and only Refresh from Model stays enabled.
     */
    protected List<IPCEError> iErrors = new ArrayList<IPCEError>();
    
    /**
     * Create the main window.
     * @param id the GUID for the target diagram
     */
    public MainWindow(String id) {
        super(Main.parent);
        // Only a window with a parent shell loses its minimize and maximize buttons.
        if (Main.parent != null) {
            // remove the minimize/maximize button on the title bar, if any
            setShellStyle(getShellStyle() & ~SWT.MIN & ~SWT.MAX);
        }
        guid = id;
        // JFace builds the status line only if addStatusLine is called before the window is
        // created, so it has to happen here in the constructor.
        addStatusLine();
        model = new  Model();
        model.setObserver(this);
    }

    /**
     * Initialize the evaluator and start the CAS interface
     */
    public void initialize() {
        // The model loads before the evaluator is created, because refreshView later converts it
        // into the evaluator's PCE data. The title comes from the loaded model name.
        Main.pnt("loading model");
        loadModel(guid);
        getShell().setText(model.getName());
        Main.pnt("...finished");

        Main.pnt("initializing evaluator");
        // The observer is registered right after creation. The initialized or fatalErrorOccurred
        // callback then sets bInitialized and wakes the wait below.
        evaluator = EvaluatorFactory.getInstance().create();
        evaluator.setObserver(this);
        // If the callback already arrived, its notify found no waiter. bInitialized, read again
        // under the monitor, prevents waiting for a notify that will not come again.
        if (!bInitialized) {
            // An interrupt ends the wait early. The stack trace is printed and the method goes on
            // to refreshView.
            try {
                synchronized (eval_m) {
                    while (!bInitialized) {
                        eval_m.wait();
                    }
                }
            } catch (InterruptedException exc) {
                exc.printStackTrace();
            }
        }
        Main.pnt("...finished");
        
        // With a null list no expansion is restored. refreshView passes the PCE data to the
        // evaluator, fills the tree and runs refreshStatus, which calls prepare because setupModel
        // left bCheck set.
        refreshView(null);
    }

    /**
     * Terminate the evaluator and finish the CAS interface
     */
    public void terminate() {
        // Pending edits and plot settings are saved first, whether or not the evaluator ever
        // became ready.
        saveModel();
        // Reached after a fatal error, or before initialized() arrived. No evaluator.terminate()
        // call is made, so no finalized() callback will come.
        if (!bReady) {
            evaluator = null;
            return;
        }
        // Shutdown completes through the finalized() callback, which sets evaluator to null and
        // notifies eval_m.
        evaluator.terminate();
        // finalized() clears evaluator. If it ran during terminate(), or before the monitor is
        // held, there is nothing left to wait for.
        if (evaluator != null) {
            try {
                synchronized (eval_m) {
                    while (evaluator != null) {
                        eval_m.wait();
                    }
                }
            } catch (InterruptedException exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Switches Evaluate and Plot together with the remaining buttons.
     */
    protected void enableAll(boolean b) {
        cmdEval.setEnabled(b);
        cmdPlot.setEnabled(b);
        enableButtons(b);
    }
    
    /**
     * Switches every button except Evaluate and Plot. Export Constraints ignores b and follows
     * evaluator.isExportable(), and is disabled when no evaluator exists.
     */
    protected void enableButtons(boolean b) {
        cmdUpd.setEnabled(b);
        cmdRpt.setEnabled(b);
        cmdImpd.setEnabled(b);
        cmdExpd.setEnabled(b);
        if (evaluator != null) {
            cmdExpe.setEnabled(evaluator.isExportable());
        } else {
            cmdExpe.setEnabled(false);
        }
        cmdRef.setEnabled(b);
    }
    /**
     * Execute evaluation
     */
    protected void doEvaluate() {
        // bEvaluating is set first, so the next click on the Evaluate button, now labelled Cancel,
        // goes to doCancel.
        bEvaluating = true;
        setStatus("Executing ...");
        cmdEval.setText("Cancel");
        cmdPlot.setEnabled(false);
        enableButtons(false);
        IRPProject prj = model.getRhpModel().getProject();
        // Evaluation runs on the project name and model name. A false result means nothing
        // started, so executed0 restores the buttons at once; otherwise the evaluator finishes
        // through executed().
        if (!evaluator.evaluate(prj.getName(), model.getName())) {
            executed0();
        }
    }
    
    /**
     * Execute plot
     */
    protected void doPlot() {
        // Plot relabels the Plot button as Cancel and disables Evaluate, the reverse of
        // doEvaluate.
        bEvaluating = true;
        setStatus("Plotting ...");
        cmdEval.setEnabled(false);
        cmdPlot.setText("Cancel");
        enableButtons(false);
        // prepare runs before every plot. A false return from plot resets the window through
        // executed0, as in doEvaluate.
        evaluator.prepare();
        if (!evaluator.plot()) {
            executed0();
        }
    }
    
    /**
     * Cancel execution
     */
    protected void doCancel() {
        // The ESC key calls this at any time, so it does nothing unless a run is in progress.
        if (!bEvaluating) return;
        // Both buttons stay disabled until the evaluator's executed() callback re-enables them.
        cmdEval.setEnabled(false);
        cmdPlot.setEnabled(false);
        evaluator.cancel();
    }
    
    /**
     * Update model elements
     */
    protected void doUpdate() {
        // The update is refused up front when checkUpdateModel reports read-only elements, so
        // nothing is written partway.
        if (!model.checkUpdateModel()) {
            MessageDialog.openError(getShell(), "Cannot update model", "One or more model elements are read-only");
            return;
        }
        
        setStatus("Updating model ...");
        MessageBox messageBox = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
        messageBox.setMessage("Do you want to include the calculated values\n" +
                        "(in addition to the input values)?");
        messageBox.setText("Update Model");
        int response = messageBox.open();
        // YES writes calculated values as well as inputs, NO writes inputs only, and CANCEL (or
        // closing the box) writes nothing.
        if (response == SWT.YES || response == SWT.NO) {
            if (response == SWT.YES) {
                model.setIncludeCalcValuesInMdlUpdate(true);
            }
            model.updateModel();
            MessageDialog.openInformation(getShell(), "Model updated", "Model elements have been updated successfully");
        }
        
        // These steps run even when the user cancels. The include-calculated flag is reset so the
        // next update starts from inputs only.
        setCurrentStatus("Ready");
        refreshStatusView();
        model.setIncludeCalcValuesInMdlUpdate(false);
    }

    /**
     * Refresh from the model
     */
    protected void doRefresh() {
        // All buttons are disabled during the reload. On success refreshView re-enables them
        // through refreshStatus; with model errors only Refresh from Model is enabled again.
        bEvaluating = false;
        cmdEval.setText("Evaluate");
        cmdPlot.setText("Plot...");
        enableButtons(false);
        cmdEval.setEnabled(false);
        cmdPlot.setEnabled(false);
        try {
            // refreshModel records the expanded nodes and saves pending changes before reloading,
            // and returns their GUIDs so the expansion can be restored.
            List<String> xns = refreshModel();
            if (iErrors.isEmpty()) {
                refreshView(xns);
            } else {
                viewer.setInput(null);
                cmdRef.setEnabled(true);
                setStatus("Unsupported Model");
                refreshErrorsView();
            }
        } catch (Exception e) {
            // Failures are printed and leave the buttons as set above, but for Refresh.
            e.printStackTrace();
            cmdRef.setEnabled(true);
        }
    }

    /**
     * Called when the model has been changed. 
     */
    public void commandChanged() {
        // A model edit marks the model for saving and asks for a new prepare, so the evaluator's
        // errors and counts are recomputed before the status line is redrawn.
        bDirty = true;
        bCheck = true;
        viewer.refresh();
        refreshStatus();
    }
    
    /**
     * After evaluation or plot
     */
    public void executed0() {
        // Synchronous reset used when evaluate or plot did not start. Unlike executed(), it does
        // not read the evaluator's errors into the status text, so the status line shows "Ready"
        // with the current counts.
        bEvaluating = false;
        cmdEval.setText("Evaluate");
        cmdPlot.setText("Plot...");
        cmdEval.setEnabled(true);
        cmdPlot.setEnabled(true);
        enableButtons(true);
        setCurrentStatus("Ready");
        viewer.refresh();
        refreshStatusView();
        refreshErrorsView();
    }
    
    /**
     * Update the screen after execution
     */
    public void executed() {
        // Called by the evaluator, possibly off the UI thread. A late call after executed0 has
        // already reset the window is ignored. The UI work is posted to the display thread with
        // asyncExec.
        if (!bEvaluating) return;
        getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                bEvaluating = false;
                cmdEval.setText("Evaluate");
                cmdPlot.setText("Plot...");
                boolean bErrorDuringPlot = false;
                // Only the first evaluator error goes into the status text, and the evaluator's
                // errors are cleared after it is read.
                List<IPCEError> errors = evaluator.getErrors();
                if (errors.isEmpty()) {
                    setCurrentStatus("Ready");
                } else {
                    bErrorDuringPlot = true;// true if an error is included in the plot command
                    IPCEError err = errors.get(0);
                    setCurrentStatus(err.toString());
                    evaluator.clearError();
                }
                viewer.refresh();
                cmdEval.setEnabled(true);
                cmdPlot.setEnabled(true);
                
                enableButtons(true);
                // Export Constraints is set again from isExportable, after enableButtons(true).
                cmdExpe.setEnabled(evaluator.isExportable());
                
                refreshStatusView();
                refreshErrorsView();
                // Only a plot that was given an export file reaches this branch. A plot that
                // reported errors produces a warning, and no hyperlink is added.
                IPCEData data = evaluator.getPceData();
                if (data != null && data.getExportPlotFile() != null) {
                    if (bErrorDuringPlot) {
                        MessageDialog.openWarning(getShell(), "Export to File", 
                                "Failed Export to File, due to errors during the plot");
                    } else {
                        File f = data.getExportPlotFile();
                        IRPPackage pkg = model.getRhpModel();
                        // isReadOnly returns an int, where 0 means the package is writable. Only
                        // then is a HyperLink element to the exported file added to the package
                        // and highlighted.
                        if (pkg.isReadOnly() == 0) {
                            try {
                                String strURL = f.toURL().toString();
                                IRPModelElement element = pkg.addNewAggr("HyperLink", f.getName());
                                IRPHyperLink hyperLink = (IRPHyperLink)element;
                                hyperLink.setURL(strURL);
                                hyperLink.setDisplayOption(' ', f.getName());
                                Main.rhp.highLightElement(element);
                                MessageDialog.openInformation(getShell(), "Export to File", 
                                        "Plot command exported to the specified file.\n(" + f.getPath() + ")");
                            } catch (MalformedURLException exc) {
                                MessageDialog.openError(getShell(), "Export to File", 
                                        "Plot command exported to the specified file.\n(" + f.getPath() + ")\n" +
                                        "Hyperlink was not created.");
                            }
                        } else {
                            MessageDialog.openWarning(getShell(), "Export to File", 
                                    "Plot command exported to the specified file.\n(" + f.getPath() + ")\n" +
                                            "Hyperlink was not created.");
                        }
                    }
                }
                // The export file is cleared whatever happened, so the next plot does not export
                // again unless a new file is chosen.
                if (data != null) {
                    data.setExportPlotFile(null);
                }
            }
        });
    }
  
    /**
     * Callback that is invoked if a fatal error occurs on the evaluator
     *
     */
    public void fatalErrorOccurred() {
        // bInitialized becomes true even on failure, so initialize stops waiting. With bReady
        // false, refreshStatusMessage reports the failure and terminate skips evaluator shutdown.
        Main.pn("Main: Fatal Error reported");
        bReady = false;
        // Both flags are set before the notify, so the waiting loop in initialize finds
        // bInitialized true when it wakes.
        bInitialized = true;
        synchronized (eval_m) {
            eval_m.notify();
        }
    }
    
    /**
     * Callback that is invoked when the evaluator has finished
     */
    public void finalized() {
        Main.pn("Main::finalized");
        // The null evaluator is the condition that terminate's wait loop checks.
        evaluator = null;
        synchronized (eval_m) {
            eval_m.notify();
        }
    }
    
    /** 
     * Defines the callback that is called when the evaluator is ready
     * to accept evaluation requests.
     */
    public void initialized() {
        // Marks the evaluator ready and wakes initialize. After this, the status line and buttons
        // reflect the evaluator's own errors.
        bReady = true;
        bInitialized = true;
        synchronized (eval_m) {
            eval_m.notify();
        }
    }

    public IRPPackage getRhpModel() {
        return model.getRhpModel();
    }

    public Model getModel() {
        return model;
    }

    /**
     * Returns null before initialize and after finalized().
     */
    public IEvaluator getEvaluator() {
        return evaluator;
    }

    /**
     * Each part is written only if changed: plot settings after the Plot dialog was used, and the
     * model after an edit. Each flag is cleared once written.
     */
    public void saveModel() {
        if (bPlotted) {
            model.setPlotSettings(plotSettings.dump());
            bPlotted = false;
        }
        if (bDirty) {
            model.save();
            bDirty = false;
        }
    }

    /**
     * With a clean load, plot settings are rebuilt from the model's stored string; a null or empty
     * string leaves default PlotSettings. With model errors, plotSettings keeps its old value and
     * bCheck stays false, so prepare is not called on a broken model.
     */
    private void setupModel() {
        // initialize plot settings from the model
        if (iErrors.isEmpty()) {
            plotSettings = new PlotSettings();
            String strPlotSettings = model.getPlotSettings();
            if (strPlotSettings != null && strPlotSettings.length() > 0) {
                plotSettings.restore(strPlotSettings);
            }
            bDirty = false;
            bCheck = true;
            bPlotted = false;
        } else {
            bDirty = false;
            bCheck = false;
            bPlotted = false;
        }
        
    }
    
    /**
     * Any exception from loading is printed and becomes a single ModelError for the package, so
     * the window shows "Unsupported Model" instead of failing.
     */
    protected void loadModel(String id) {
        iErrors.clear();
        try {
            model.load(id, iErrors);
        } catch (Exception exc) {
            exc.printStackTrace();
            iErrors.add(new ModelError(model.getRhpModel()));
        }
        setupModel();
    }

    /**
     * Expanded nodes are read before the model reloads, while the tree still shows the old
     * content, and pending changes are saved before the refresh. Exceptions become a ModelError,
     * as in loadModel.
     */
    protected List<String> refreshModel() {
        List<String> xns = getExpandedNodes();
        saveModel();
        iErrors.clear();
        try {
            model.refresh(iErrors);
        } catch (Exception exc) {
            exc.printStackTrace();
            iErrors.add(new ModelError(model.getRhpModel()));
        }
        setupModel();
        return xns;
    }

    /**
     * @return the GUIDs of the currently expanded nodes
     */
    private List<String> getExpandedNodes() {
        // Nodes are identified by their graph node's "GUID" graphical property, so the expansion
        // can be matched against the objects built after a refresh. Expanded elements that are not
        // Nodes are skipped.
        List<String> xns = new ArrayList<String>();
        Object[] exp = viewer.getExpandedElements();
        for (Object o: exp) {
            if (o instanceof Node) {
                Node n = (Node)o;
                IRPGraphicalProperty prop = n.getGraphNode().getGraphicalProperty("GUID");
                xns.add(prop.getValue());
            } else {
                Main.pn("!!! " + o.toString());
            }
        }
        return xns;
    }
    
    /**
     * Walks the tree depth first and expands each node whose GUID was recorded. Children are
     * visited even when their parent was not re-expanded. Only nodes with children and a graph
     * node are considered.
     */
    @SuppressWarnings("rawtypes")
    private void expandNode(List nodes, List<String> xns) {
        for (Object o: nodes) {
            if (o instanceof Node) {
                Node n = (Node)o;
                if (n.hasChildren() && n.getGraphNode() != null) {
                    IRPGraphicalProperty prop = n.getGraphNode().getGraphicalProperty("GUID");
                    String str = prop.getValue();
                    if (xns.contains(str)) {
                        viewer.setExpandedState(n, true);
                    }
                    expandNode(n.getChildren(Main.DEBUG), xns);
                }
            }
        }
    }
    
    /**
     * @param xns the GUIDs of the nodes to expand, or null
     */
    @SuppressWarnings("rawtypes")
    protected void refreshView(List<String> xns) {
        // The model is converted to PCE data, which may add entries to iErrors, and handed to the
        // evaluator before the tree gets its input. Expansion is restored only after setInput,
        // once the viewer holds the new elements.
        if (iErrors.isEmpty()) {
            IPCEData pdata = model.toPCEData(iErrors);
            evaluator.setPceData(pdata);
            viewer.setInput(model.getContents());
            if (xns != null) {
                expandNode((List)viewer.getInput(), xns);
            }
        } else {
            viewer.setInput(null);
        }
        viewer.refresh();
        refreshStatus();
    }
  
    /**
     * The order matters: refreshStatusMessage may run prepare, which sets the evaluator errors and
     * counts read by the two calls after it.
     */
    protected void refreshStatus() {
        refreshStatusMessage();
        refreshStatusView();
        refreshErrorsView();
    }
    
    /**
     * Before initialization finishes, only the "Initializing" text is shown. With model errors,
     * only Refresh from Model is enabled.
     */
    protected void refreshStatusMessage() {
        if (bInitialized) {
            if (bCheck) {
                evaluator.prepare();
                bCheck = false;
            }

            List<IPCEError> errors = iErrors;
            if (!errors.isEmpty()) {
                setStatus("Unsupported Model");
                enableButtons(false);
                cmdEval.setEnabled(false);
                cmdPlot.setEnabled(false);
                cmdRef.setEnabled(true);
            } else {
                // The evaluator's errors disable only Evaluate and Plot. The other buttons are
                // enabled even after a failed initialization.
                errors = evaluator.getErrors();
                if (!bReady) {
                    setStatus("Initialization failed");
                    cmdEval.setEnabled(false);
                    cmdPlot.setEnabled(false);
                } else if (errors.size() == 0) {
                    setCurrentStatus("Ready");
                    cmdEval.setEnabled(true);
                    cmdPlot.setEnabled(true);
                } else {
                    setCurrentStatus("Errors exist");
                    cmdEval.setEnabled(false);
                    cmdPlot.setEnabled(false);
                }
                enableButtons(true);
            }
        } else {
            setStatus("Initializing ......");
        }
    }
    
    /**
     * Appends the counts to strStat; for example "Ready" with 3 unknowns and 2 equations shows
     * "Ready [3 free variable(s), 2 equation(s)]". With model errors or before initialization, the
     * status line is left as it is.
     */
    protected void refreshStatusView() {
        if (bInitialized && iErrors.isEmpty()) {
            int nu = evaluator.getPceData().getNumUnknowns();// number of free variables
            int ne = evaluator.getPceData().getNumEquations();// number of equations
            setStatus(strStat + " [" + nu + " free variable(s), " + ne + " equation(s)]");
        }
    }
    
    /**
     * Refresh the error table
     */
    protected void refreshErrorsView() {
        // Model errors take precedence over evaluator errors. When errors exist, the tree's bottom
        // edge moves to 83% of the height, so the error table, attached below the tree and down to
        // 100%, gets the rest; with no errors the tree takes the full height.
        List<IPCEError> errors = iErrors;
        if (bInitialized && iErrors.isEmpty()) {
            errors = evaluator.getErrors();
        }
        errViewer.setInput(errors);
        Tree t = viewer.getTree();
        FormData fd = (FormData)t.getLayoutData();
        if (errors.isEmpty()) {
            fd.bottom = new FormAttachment(100, 0);
        } else {
            fd.bottom = new FormAttachment(83, 0);
        }
        // layout() on the parent makes the changed attachment take effect immediately.
        t.getParent().layout();
        
    }

    /**
     * @param str the status text shown before the variable/equation counts
     */
    private void setCurrentStatus(String str) {
        // Stored only. The text appears on the next refreshStatusView, unlike setStatus, which
        // shows its text directly.
        strStat = str;
    }

    /**
     * @see org.eclipse.jface.window.ApplicationWindow#createStatusLineManager()
     */
    @Override
    protected StatusLineManager createStatusLineManager() {
        return super.createStatusLineManager();
    }

    /**
     * Creates the button panel, which should be placed on the left.
     * @param parent the parent panel
     * @return object control of the panel
     */
    protected Control createContent1(Composite parent) {
        // A single-column grid in which every button fills the width. Buttons start enabled only
        // if bReady is already true when the contents are built.
        Composite buttonPanel = new Composite(parent, SWT.BORDER);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.horizontalSpacing = 3;
        gridLayout.marginWidth = 3;
        gridLayout.verticalSpacing = 3;
        gridLayout.marginHeight = 3;
        buttonPanel.setLayout(gridLayout);

        Button button = new Button(buttonPanel, SWT.PUSH);
        button.setText("Evaluate");
        button.setEnabled(bReady);
        // One button serves as both Evaluate and Cancel, depending on bEvaluating. Focus goes back
        // to the tree afterwards because the ESC, F5 and F8 keys are handled on the tree.
        button.addListener(SWT.Selection, new Listener() { 
            public void handleEvent(Event event) { 
                if (!bEvaluating) {
                    doEvaluate();
                } else {
                    doCancel();
                }
                viewer.getControl().setFocus();
            }
        } );
        GridData gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        button.setLayoutData(gridData);
        cmdEval = button;

        button = new Button(buttonPanel, SWT.PUSH);
        button.setText("Plot...");
        button.setEnabled(bReady);
        button.addListener(SWT.Selection, new Listener() { 
            public void handleEvent(Event event) { 
                Main.pn("! " + event);
                if (!bEvaluating) {
                    // When no graph exists yet, a name is asked for first, and cancelling that
                    // dialog abandons the plot without setting bPlotted. The entered name becomes
                    // the key of a new empty GraphSettings.
                    if (plotSettings.getGraphNames().isEmpty()) {
                        InputDialog dlg = new InputDialog(getShell(), "New Graph", "Enter a graph name", "My New Graph", null);
                        if (dlg.open() == InputDialog.CANCEL) return;
                        GraphSettings g = new GraphSettings();
                        plotSettings.addGraph(dlg.getValue(), g);
                    }
                    PlotWizard w = new PlotWizard(plotSettings, MainWindow.this);
                    WizardDialog wd = new WizardDialog(getShell(), w);
                    
                    // OK starts the plot. Any other result discards an export file chosen in the
                    // wizard. In both cases bPlotted is set, so saveModel stores the settings the
                    // wizard may have changed.
                    if (Window.OK == wd.open()) {
                        doPlot();
                    } else {
                        IPCEData data = evaluator.getPceData();
                        if (data != null && data.getExportPlotFile() != null) {
                            // discard the file
                            data.setExportPlotFile(null);
                        }
                    }
                    bPlotted = true;
                } else {
                    doCancel();
                }
            }
        } );
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        button.setLayoutData(gridData);
        cmdPlot = button;

        // Empty labels act as gaps between button groups in the grid.
        Label spacer = new Label(buttonPanel, SWT.NONE);
        spacer.setSize(1, 1);

        button = new Button(buttonPanel, SWT.PUSH);
        button.setText("Refresh from Model");
        button.setEnabled(bReady);
        button.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                doRefresh();
            }
        } );
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        button.setLayoutData(gridData);
        cmdRef = button;
        
        button = new Button(buttonPanel, SWT.PUSH);
        button.setText("Update Model");
        button.setEnabled(bReady);
        button.addListener(SWT.Selection, new Listener() { 
            public void handleEvent(Event event) { 
                doUpdate();
            }
        } );
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        button.setLayoutData(gridData);
        cmdUpd = button;

        spacer = new Label(buttonPanel, SWT.NONE);
        spacer.setSize(1, 1);

        button = new Button(buttonPanel, SWT.PUSH);
        button.setText("Generate Report");
        button.setEnabled(bReady);
        button.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Main.pn("! " + event);
                generateReport();
            }
        } );
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        button.setLayoutData(gridData);
        cmdRpt = button;

        spacer = new Label(buttonPanel, SWT.NONE);
        spacer.setSize(1, 1);
        
        button = new Button(buttonPanel, SWT.PUSH);
        button.setText("Import Data...");
        button.setEnabled(bReady);
        button.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Main.pn("! " + event);
                // All buttons are disabled while the CSV file is imported and enabled again
                // afterwards.
                enableAll(false);
                undump();
                enableAll(true);
            }
        } );
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        button.setLayoutData(gridData);
        cmdImpd = button;
        
        button = new Button(buttonPanel, SWT.PUSH);
        button.setText("Export Data...");
        button.setEnabled(bReady);
        button.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Main.pn("! " + event);
                // After the export, the button states are restored by refreshStatusMessage from
                // the current model and evaluator state, not simply all enabled.
                enableAll(false);
                dump();
                refreshStatusMessage();
            }
        } );
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        button.setLayoutData(gridData);
        cmdExpd = button;
        
        button = new Button(buttonPanel, SWT.PUSH);
        button.setText("Export Constraints...");
        // Starts disabled. enableButtons and executed() turn it on only when the evaluator reports
        // the constraints as exportable.
        button.setEnabled(false);
        button.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Main.pn("! " + event);
                enableAll(false);
                dumpCAS();
                refreshStatusMessage();
            }
        } );
        gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        button.setLayoutData(gridData);
        cmdExpe = button;
        
        return buttonPanel;
    }

    /**
     * Creates the tree part to be placed in the middle master window area.
     * @param parent the parent panel
     * @return object control of the part
     */
    protected Control createContent2(Composite parent) {
        // Column positions 0 to 6 are Name, Type, Original Value, Value, Min., Max. and Command.
        // The index passed to each CVEditingSupport and the indexes used by dump and dump2 must
        // match these positions.
        TreeViewer tv = new TreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
        viewer = tv;
        Tree tree = tv.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        
        // name
        TreeViewerColumn nameColumn = new TreeViewerColumn(tv, SWT.NONE);
        nameColumn.getColumn().setText("Name");
        nameColumn.getColumn().setWidth(200);
        
        // element type
        TreeViewerColumn typeColumn = new TreeViewerColumn(tv, SWT.NONE);
        typeColumn.getColumn().setText("Type");
        typeColumn.getColumn().setWidth(120);
        
        // original value
        TreeViewerColumn origValueColumn = new TreeViewerColumn(tv, SWT.NONE);
        origValueColumn.getColumn().setText("Original Value");
        origValueColumn.getColumn().setWidth(90);
        origValueColumn.getColumn().setAlignment(SWT.RIGHT);
        
        // value
        TreeViewerColumn valueColumn = new TreeViewerColumn(tv, SWT.NONE);
        valueColumn.getColumn().setText("Value");
        valueColumn.getColumn().setWidth(90);
        valueColumn.getColumn().setAlignment(SWT.RIGHT);
        valueColumn.setEditingSupport(new CVEditingSupport(tv, 3));
        
        // min
        TreeViewerColumn minColumn = new TreeViewerColumn(tv, SWT.NONE);
        minColumn.getColumn().setText("Min.");
        minColumn.getColumn().setWidth(60);
        minColumn.getColumn().setAlignment(SWT.RIGHT);
        minColumn.setEditingSupport(new CVEditingSupport(tv, 4));
        
        // max
        TreeViewerColumn maxColumn = new TreeViewerColumn(tv, SWT.NONE);
        maxColumn.getColumn().setText("Max.");
        maxColumn.getColumn().setWidth(60);
        maxColumn.getColumn().setAlignment(SWT.RIGHT);
        maxColumn.setEditingSupport(new CVEditingSupport(tv, 5));
        
        // command
        TreeViewerColumn commandColumn = new TreeViewerColumn(tv, SWT.NONE);
        commandColumn.getColumn().setText("Command");
        commandColumn.getColumn().setWidth(70);
        commandColumn.getColumn().setAlignment(SWT.RIGHT);
        commandColumn.setEditingSupport(new CVEditingSupport(tv, 6));
        ///////////////////////////////////////////////////////////////////////////////////////////////////////

        TreeViewerFocusCellManager focusManager = new TreeViewerFocusCellManager(tv, new FocusCellOwnerDrawHighlighter(tv));
        // Cell editing starts only for the event types listed here. F2 counts only as a key press.
        ColumnViewerEditorActivationStrategy activationStrategy = new ColumnViewerEditorActivationStrategy(tv) {
            // Cell editing starts only for the event types listed here, with F2 as the only key
            // that opens an editor.
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent ev) {
                return ev.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
                    || ev.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION
                    || ev.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
                    || (ev.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && ev.keyCode == SWT.F2);
            }
        };
        // Tab and arrow traversal move the cell editor across columns and on to neighbouring rows.
        TreeViewerEditor.create(tv, focusManager, activationStrategy,
                ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
                | ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);
        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        
        // make the diagram/element in Rhapsody model editor highlighted on double click
        tv.addOpenListener(new IOpenListener() {
            public void open(OpenEvent ev) {
                TreeViewer tv = (TreeViewer)ev.getViewer();
                // Double-click highlights the element only on the Name, Type and Original Value
                // columns. Clicks on columns 3 to 6 return without highlighting.
                int n = tv.getColumnViewerEditor().getFocusCell().getColumnIndex();
                if (n > 2) {
                    return;
                }
                IStructuredSelection sel = (IStructuredSelection)ev.getSelection();
                Object o = sel.getFirstElement();
                // Only Node and Edge rows map to a model element; other rows do nothing.
                if (o instanceof Node) {
                    Main.rhp.highLightElement(((Node)o).getModelElement());
                } else if (o instanceof Edge) {
                    Main.rhp.highLightElement(((Edge)o).getModelElement());
                }
            }
        });
        
        // set the ContentProvider and the LabelProvider
        tv.setContentProvider(new CVContentProvider());
        // The label provider is also read by dump and dump2, which cast it back to
        // CVLabelProvider.
        tv.setLabelProvider(new CVLabelProvider(tv));

        // return the control
        return tree;
    }
    
    /**
     * Creates the table part to show error messages.
     * @param parent the parent panel
     * @return object control of the part
     */
    protected Control createContent3(Composite parent) {

        // Two-column table of IPCEError rows, whose input is set by refreshErrorsView.
        TableViewer errView = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
        errViewer = errView;
        Table table = errView.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
        // message
        TableViewerColumn messageColumn = new TableViewerColumn(errView, SWT.NONE);
        messageColumn.getColumn().setText("Message");
        messageColumn.getColumn().setWidth(540);
        
        TableViewerColumn elementColumn = new TableViewerColumn(errView, SWT.NONE);
        elementColumn.getColumn().setText("Element");
        elementColumn.getColumn().setWidth(144);
        
        
        // make the diagram/element in Rhapsody model editor highlighted on double click
        errView.addOpenListener(new IOpenListener() {
            public void open(OpenEvent ev) {
                IStructuredSelection sel = (IStructuredSelection)ev.getSelection();
                
                // Only the first object of the error's element set is used. Rhapsody elements are
                // used as they are, and PCE objects are mapped back through model.translate. An
                // empty set or an unmatched type highlights nothing.
                IPCEError perr = (IPCEError)sel.getFirstElement();
                IRPModelElement mel = null;
                Set<Object> els = perr.getElements();
                if (!els.isEmpty()) {
                    Object o = els.toArray()[0];
                    if (o instanceof IRPModelElement) {
                        mel = (IRPModelElement)o;
                    } else if (o instanceof IPCELConstraint) {
                        mel = model.translate((IPCELConstraint)o);
                    } else if (o instanceof ICausalConstraint) {
                        mel = model.translate((ICausalConstraint)o);
                    } else if (o instanceof IVariable) {
                        mel = model.translate((IVariable)o);
                    } else if (o instanceof IIndependentVariable) {
                        mel = model.translate((IIndependentVariable)o);
                    } else if (o instanceof IConstraintProperty) {
                        mel = model.translate((IConstraintProperty)o);
                    }
                }
                if (mel != null) {
                    Main.rhp.highLightElement(mel);
                }
            }
        });
        
        
        // set the ContentProvider and the LabelProvider
        errView.setContentProvider(new CVErrorContentProvider());
        errView.setLabelProvider(new CVErrorLabelProvider(this));

        // return the control
        return table;
    }
    
    /**
     * Creates the main window content.
     */
    protected Control createContents(Composite parent) {
        // The window icon is loaded from a class-path resource. SWT images are not freed
        // automatically, so the dispose listener releases it with the shell.
        getShell().setText("ConstraintView");
        getShell().setImage(new Image(Display.getCurrent(), getClass().getResourceAsStream("/icons/ParametricDiagram.ico")));
        getShell().addDisposeListener(e -> getShell().getImage().dispose());
        getShell().setSize(848, 480);
        
        // Form layout: the button panel is pinned to the left at full height, the tree fills the
        // space to its right, and the error panel sits under the tree down to the bottom. The
        // tree's bottom attachment, changed by refreshErrorsView, decides the split.
        Composite root = new Composite(parent, SWT.NONE);
        root.setLayout(new FormLayout());

        Control buttonPanel = createContent1(root);
        FormData fd1 = new FormData();
        fd1.left = new FormAttachment(0, 0);
        fd1.top = new FormAttachment(0, 0);
        fd1.bottom = new FormAttachment(100, 0);
        buttonPanel.setLayoutData(fd1);
        
        Control treePanel = createContent2(root);
        FormData fd2 = new FormData();
        fd2.left = new FormAttachment(buttonPanel, 2);
        fd2.right = new FormAttachment(100, 0);
        fd2.top = new FormAttachment(0, 0);
        fd2.bottom = new FormAttachment(100, 0);
        treePanel.setLayoutData(fd2);
        
        Control errorsPanel = createContent3(root);
        FormData fd3 = new FormData();
        // This height hint applies alongside the top and bottom attachments.
        fd3.height = 48;
        fd3.left = new FormAttachment(buttonPanel, 2);
        fd3.right = new FormAttachment(100, 0);
        fd3.top = new FormAttachment(treePanel, 2);
        fd3.bottom = new FormAttachment(100, 0);
        errorsPanel.setLayoutData(fd3);
        
        // ESC cancels a run, F5 refreshes and F8 evaluates, but only while the tree has focus; F8
        // only when the Evaluate button would.
        viewer.getTree().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ev) {
                switch (ev.keyCode) {
                case SWT.ESC:
                        doCancel();
                        break;
                case SWT.F5:
                        doRefresh();
                        break;
                case SWT.F8:
                        if (!bEvaluating && cmdEval.isEnabled()) {
                            doEvaluate();
                        }
                        break;
                default:
                        break;
                }
            }});
        // F12 pressed while the root composite has focus moves focus back to the tree.
        root.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ev){
                switch (ev.keyCode) {
                case SWT.F12:
                        viewer.getTree().setFocus();
                        break;
                default:
                        break;
                    }
            }});

        //////////////////////////////////////////////////////////////////////////////////////////////
        getShell().addShellListener(new ShellAdapter() {
            // Closing the window saves, waits for the evaluator to finish, and then removes this
            // window's entry, keyed by its GUID, from Main's window map.
            public void shellClosed(ShellEvent ev) {
                terminate();
                Main.instance.windows.remove(guid);
            }
            public void shellDeiconified(ShellEvent ev) {
                Main.pn("DEI!");
            }
            // On activation the shell takes focus and an empty runnable is queued on the display.
            public void shellActivated(ShellEvent ev) {
                Main.pn("ACT!");
                getShell().setFocus();
                getShell().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                    };
                });
            }
            public void shellDeactivated(ShellEvent ev) {
                Main.pn("DEA!");
            }
            public void shellIconified(ShellEvent ev) {
                Main.pn("ICO!");
            }
        });
        //////////////////////////////////////////////////////////////////////////////////////////////
        
        setStatus("Initializing ...");
        return root;
    }

    /**
     * Returns the model-side name for the error's first element: null for an empty set, "" for the
     * independent variable named "time" or for an unmatched type. Rhapsody elements are checked
     * last here, unlike the open listener in createContent3.
     */
    protected String translate(IPCEError perr) {
        Set<Object> els = perr.getElements();
        if (els.isEmpty()) {
            return null;
        }
        Object o = els.toArray()[0];
        if (o instanceof IPCELConstraint) {
            return model.translate((IPCELConstraint)o).getName();
        } else if (o instanceof ICausalConstraint) {
            return model.translate((ICausalConstraint)o).getName();
        } else if (o instanceof IVariable) {
            return model.translate((IVariable)o).getName();
        } else if (o instanceof IIndependentVariable) {
            IIndependentVariable iv = (IIndependentVariable)o;
            if (iv.getVariable().getName().equals("time")) {
                return "";
            }
            return model.translate(iv).getName();
        } else if (o instanceof IConstraintProperty) {
            return model.translate((IConstraintProperty)o).getName();
        } else if (o instanceof IRPModelElement) {
            return ((IRPModelElement)o).getName();
        }
        return "";
    }
    
    /**
     * Export the CAS program source
     */
    protected void dumpCAS() {
        // setOverwrite(true) makes the save dialog confirm before replacing a file. A cancelled
        // dialog returns null and nothing is exported.
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setOverwrite(true);
        String str = dialog.open();
        if (str == null) {
            return;
        }
        File f = new File(str);
        // The evaluator writes the file itself. A false result produces an error dialog, and no
        // hyperlink is created.
        boolean result = evaluator.export(f);
        if (result) {
            IRPPackage pkg = model.getRhpModel();
            // A hyperlink to the exported file is added only when the package is writable
            // (isReadOnly() == 0). A bad URL still reports the export but not the link.
            if (pkg.isReadOnly() == 0) {
                try {
                    String strURL = f.toURL().toString();
                    IRPModelElement element = pkg.addNewAggr("HyperLink", f.getName());
                    IRPHyperLink hyperLink = (IRPHyperLink)element;
                    hyperLink.setURL(strURL);
                    hyperLink.setDisplayOption(' ', f.getName());
                    Main.rhp.highLightElement(element);
                    MessageDialog.openInformation(getShell(), "Export to File", 
                            "CAS program exported to the specified file.\n(" + f.getPath() + ")");
                } catch (MalformedURLException exc) {
                    MessageDialog.openError(getShell(), "Export to File", 
                            "CAS program exported to the specified file.\n(" + f.getPath() + ")\n" +
                            "Hyperlink was not created.");
                }
            } else {
                MessageDialog.openWarning(getShell(), "Export to File", 
                        "CAS program exported to the specified file.\n(" + f.getPath() + ")\n" +
                                "Hyperlink was not created.");
            }
        } else {
            MessageDialog.openError(getShell(), "Export to File", "Error in writing to the specified file.");
        }
    }
    
    /**
     * Asks the user for a CSV file.
     * @param style SWT.SAVE to export to it, SWT.OPEN to import from it
     * @return the chosen file, or null if cancelled
     */
    protected File getCSVFile(int style) {
        // The suggested name is "pce" followed by the current time in milliseconds and ".csv", in
        // the directory from Main.getHome. The same dialog serves opening and saving, depending on
        // style.
        FileDialog dialog = new FileDialog(getShell(), style);

        File dir = Main.getHome(getShell());
        File f = new File(dir, "pce" + System.currentTimeMillis() + ".csv");
        dialog.setFileName(f.getAbsolutePath());
        dialog.setFilterExtensions(new String[] {"*.csv"});
        dialog.setOverwrite(true);
        String str = dialog.open();
        if (str == null) {
            return null;
        }
        return new File(str);
    }
    
    /**
     * Undump the values from a file
     */
    protected void undump() {
        // Reads the layout written by dump: the first two lines, the '#' model line and the column
        // header, are skipped. Each row is cut at its first six commas, and the rest is the
        // command; for example "P::x,Attribute,1,2,,,fix" gives path "P::x", value "2", empty min
        // and max, and command "fix".
        File f = getCSVFile(SWT.OPEN);
        if (f == null) {
            return;
        }
        // try-with-resources closes the Scanner on every path, including the parse failures caught
        // below.
        try (Scanner scanner = new Scanner(f)) {
            scanner.nextLine();// model line
            scanner.nextLine();// column header
            Diagram dgm = null;
            String str;
            while (scanner.hasNext()) {
                str = scanner.nextLine();
                
                // A row with fewer than six commas makes indexOf return -1 and substring throw.
                // The generic catch below reports that as a read error.
                String fullPath = str.substring(0, str.indexOf(','));
                str = str.substring(str.indexOf(',') + 1);
                String type = str.substring(0, str.indexOf(','));
                str = str.substring(str.indexOf(',') + 1);
                String origValue = str.substring(0, str.indexOf(','));
                str = str.substring(str.indexOf(',') + 1);
                String value = str.substring(0, str.indexOf(','));
                str = str.substring(str.indexOf(',') + 1);
                String min = str.substring(0, str.indexOf(','));
                str = str.substring(str.indexOf(',') + 1);
                String max = str.substring(0, str.indexOf(','));
                String command = str.substring(str.indexOf(',') + 1);
                
                Main.pn(fullPath + '|' + type + '|' + origValue + '|' + value + '|' + min + '|' + max + '|' + command);
                // Rows apply in file order. A "Parametric Diagram" row selects the diagram, found
                // by full path name, that the following rows are looked up in; this matches dump,
                // which writes each diagram before its contents.
                if (type.equals("Parametric Diagram")) {
                    for (Diagram d: model.getDiagrams()) {
                        if (d.getModelElement().getFullPathName().equals(fullPath)) {
                            dgm = d;
                            break;
                        }
                    }
                } else if (type.equals("Constraint")) {
                    // For a Constraint row only a non-empty Value cell is applied, as the
                    // constraint's expression.
                    Node n = dgm.find(fullPath);
                    if (n instanceof Constraint) {
                        Constraint cn = (Constraint)n;
                        if (value.length() > 0) {
                            cn.getValue().setExpression(value);
                        }
                    }
                } else {
                    // Any other type is looked up as a value node, and only Attribute nodes are
                    // changed. Each non-empty Value, Min. or Max. cell is applied and marks the
                    // attribute as user-sourced; empty cells leave the field unchanged.
                    ValueNode vn = dgm.findValue(fullPath);
                    if (vn != null && vn instanceof Attribute) {
                        Attribute attr = (Attribute) vn;
                        Variable variable = attr.getValue();
                        if (value.length() > 0) {
                            variable.setValue(value);
                            attr.setSource(ValueNode.Source.USER);
                        }
                        if (min.length() > 0) {
                            variable.setMin(min);
                            attr.setSource(ValueNode.Source.USER);
                        }
                        if (max.length() > 0) {
                            variable.setMax(max);
                            attr.setSource(ValueNode.Source.USER);
                        }
                        // An empty command clears the command. fix, minimize and maximize match
                        // regardless of case. Any other text leaves the command unchanged.
                        if (command.length() == 0) {
                            variable.setCommandKind(CommandKind.BLANK);
                        } else if (command.equalsIgnoreCase("fix")) {
                            variable.setCommandKind(CommandKind.FIX);
                        } else if (command.equalsIgnoreCase("minimize")) {
                            variable.setCommandKind(CommandKind.MINIMIZE);
                        } else if (command.equalsIgnoreCase("maximize")) {
                            variable.setCommandKind(CommandKind.MAXIMIZE);
                        }
                    }
                }
            }
            Main.pn("EOF");
            // The imported values need a new prepare, so bCheck is set before the tree and status
            // are refreshed.
            bCheck = true;
            viewer.refresh();
            refreshStatus();
        } catch (IOException exc) {
            Main.pn("File input from " + f.getName() + " failed");
            MessageDialog.openError(getShell(), "File Read Error", "Failed to read from the CSV file: " + f.getPath());
        } catch (Exception exc) {
            Main.pn("File input from " + f.getName() + " failed");
            MessageDialog.openError(getShell(), "File Read Error", "Failed to read from the CSV file: " + f.getPath());
        }
    }
    
    /**
     * Dump the values to a file
     */
    protected void dump() {
        // Writes a '#' line with the model name, the column header, and then one row per node,
        // depth first through each diagram. The hyperlink is added only for a writable package.
        File f = getCSVFile(SWT.SAVE);
        if (f == null) {
            return;
        }
        try {
            FileWriter fw = new FileWriter(f);
            fw.write('#' + model.getName() + '\n');
            fw.write("Name,Type,Original Value,Value,Min.,Max.,Command\n");
            for (Diagram dgm: model.getContents()) {
                dump(dgm, fw);
            }
            fw.close();
            
            IRPPackage pkg = model.getRhpModel();
            if (pkg.isReadOnly() == 0) {
                IRPModelElement element = pkg.addNewAggr("HyperLink", f.getName());
                IRPHyperLink hyperLink = (IRPHyperLink)element;
                hyperLink.setURL(f.toURL().toString());
                hyperLink.setDisplayOption(' ', f.getName());
                Main.rhp.highLightElement(element);
                MessageDialog.openInformation(getShell(), "Export to File", 
                        "Values exported to the CSV file.\n(" + f.getPath() + ")");
            } else {
                MessageDialog.openWarning(getShell(), "Export to File", 
                        "Values exported to the CSV file.\n(" + f.getPath() + ")\n" +
                                "Hyperlink was not created.");
            }
        } catch (IOException exc) {
            Main.pn("File output to " + f.getName() + " failed");
            MessageDialog.openError(getShell(), "File Creation Error", "Failed to create the CSV file: " + f.getPath());
        }
    }
    
    /**
     * @param node
     * @param fw
     * @throws java.io.IOException
     */
    protected void dump(Node node, FileWriter fw) throws IOException {
        // The first cell is the node's full path instead of the Name column, and cells 1 to 6 come
        // from the tree's label provider, with null written as empty; undump reads these cells
        // back in the same order. Children are written after their parent in sorted order, so each
        // diagram row comes before the rows it contains.
        CVLabelProvider lp = (CVLabelProvider)viewer.getLabelProvider();
        /* full path */
        String str = node.getFullPath();
        fw.write(str);
        fw.write(',');
        for (int n = 1; n < 6; n++) {
            str = lp.getColumnText(node, n);
            fw.write(str == null ? "" : str);
            fw.write(',');
        }
        str = lp.getColumnText(node, 6);
        fw.write(str == null ? "" : str);
        fw.write('\n');
        /* children */
        for (Object o: node.getChildrenSorted(false)) {
            dump((Node)o, fw);
        }
    }

    private String nullToEmpty(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }
    
    /**
     * @param node
     * @param fw
     * @throws java.io.IOException
     */
    protected void dump2(Node node, FileWriter fw) throws IOException {
        // Writes one HTML table row with columns 0 to 6 as shown in the tree, including the plain
        // Name rather than the full path, and then recurses into the sorted children in the same
        // order as dump.
        CVLabelProvider lp = (CVLabelProvider)viewer.getLabelProvider();
        fw.write("<tr>");
        for (int n = 0; n < 6; n++) {
            fw.write("<td>");
            fw.write(nullToEmpty(lp.getColumnText(node, n)));
        }
        fw.write("<td>" + nullToEmpty(lp.getColumnText(node, 6)) + '\n');
        fw.write("</tr>");
        /* children */
        for (Object o: node.getChildrenSorted(false)) {
            dump2((Node)o, fw);
        }
    }
    
    /**
     * Dump as a HTML file
     */
    protected void generateReport() {
        // The report goes to the package's current directory as "Report" followed by the current
        // milliseconds and ".html". The title and description are written before the writability
        // check, so a read-only package leaves a file with only that header part.
        if (model.isReadOnly()) {
            MessageDialog.openError(getShell(), "Write Error", "The ConstraintView is read-only");
            return;
        }
        IRPPackage pkg = model.getRhpModel();
        File dir = new File(pkg.getCurrentDirectory());
        String strFn = "Report" + System.currentTimeMillis() + ".html";
        File f = new File(dir, strFn);
        try (FileWriter fw = new FileWriter(f)) {
            fw.write("<title>" + strFn + "</title>");
            
            fw.write("<h1>Description</h1><p>");
            // description
            fw.write(pkg.getDescription());
            
            fw.write("<h1>Parametric Diagrams</h1>");
            if (pkg.isReadOnly() == 0) {
                // The report element is named after the file without its 5-character ".html"
                // suffix; for example "Report123.html" becomes "Report123". The HTML file and each
                // diagram image returned by Diagram.generateReport are attached to it as
                // ControlledFile elements.
                IRPModelElement element = pkg.addNewAggr("ConstraintEvaluationReport", 
                        f.getName().substring(0, f.getName().length() - 5));
                IRPHyperLink hyperLink = (IRPHyperLink)element;
                hyperLink.setURL(f.toURL().toString());
                hyperLink.setDisplayOption(' ', f.getName());
                hyperLink.addNewAggr("ControlledFile", f.getName());
            
                for (Diagram dgm: model.getDiagrams()) {
                    String strImg = dgm.generateReport(fw, dir);
                    hyperLink.addNewAggr("ControlledFile", strImg);
                    fw.write("<table border=1>");
                    fw.write("<td>Name<td>Type<td>Original Value<td>Value<td>Min.<td>Max.<td>Command\n");
                    dump2(dgm, fw);
                    fw.write("</table>");
                }
                // The writer is closed before the report is highlighted and announced. The closing
                // done by try-with-resources afterwards has no effect on an already closed writer.
                fw.close();
                Main.rhp.highLightElement(hyperLink);
                MessageDialog.openInformation(getShell(), "Generate Report", "Report Generated to file.\n(" + f.getPath() + ")");
            } else {
                MessageDialog.openError(getShell(), "Read-only Element", "ConstraintView is Read-only");
            }
        } catch (IOException exc) {
            Main.pn("File output to " + f.getName() + " failed");
            MessageDialog.openError(getShell(), "File Creation Error", "Failed to create the report file: " + f.getPath());
        }
    }
}
