/*
 * A wizard page where the user picks a primary and an optional secondary plot variable and edits
 * each axis's label, minimum, maximum and resolution, writing every edit straight into an
 * IGraphSettings. createControl must run before setGraph, because initControl fills the widgets
 * and feeds the wizard's variable map to both combo viewers. Each text edit passes through
 * handleEvent into graph, then updateButtons makes the container re-ask isPageComplete and
 * getNextPage, both of which run getStatus to validate, tint bad fields yellow and choose mode 0,
 * 1 or 2. Mode 1 leads to the "p3m" page and mode 2 to "p3s"; combo selections call refresh3 so
 * that page follows the chosen variables. The " ... " buttons open VariableSelector, whose chosen
 * key is pushed back into the combo viewer.
 */
package com.ibm.rhapsody.pce.ui;

import com.ibm.rhapsody.pce.Main;
import com.ibm.rhapsody.pce.model.Attribute;
import com.ibm.rhapsody.pce.model.ConstraintParameter;
import com.ibm.rhapsody.pce.model.ValueNode;
import com.ibm.rhapsody.pce.model.settings.IGraphSettings;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PlotSettingsPage2  extends WizardPage implements Listener
{
	/**
	 * Settings being edited; null until setGraph, and handleEvent ignores every event while it is
	 * null.
	 */
	protected IGraphSettings graph = null;
	/**
	 * Variable key to ValueNode map taken from the wizard; the content and label providers read it
	 * directly, so it must be set before any viewer refreshes.
	 */
	protected Map<String,ValueNode> values = null;
	protected ComboViewer cv1;
	protected ComboViewer cv2;
	protected Combo cmb1;
	protected Combo cmb2;
	protected Text lbl1;
	protected Text lbl2;
	protected Text min1;
	protected Text min2;
	protected Text max1;
	protected Text max2;
	protected Text nticks1;
	protected Text nticks2;
	/**
	 * Yellow tint for invalid fields, created at the end of createControl, so getStatus can only
	 * run after the controls exist.
	 */
	protected Color warnColor;
	
	public PlotSettingsPage2() {
		super("p2");
		setTitle("Graph Axis Definitions");
		setDescription("Specify one or two variables for axes");
	}
	
	/**
	 * Passing the same instance again is logged and ignored, so initControl does not reload the
	 * widgets; a new instance is stored first and then loaded, which lets the Modify events raised
	 * by initControl reach graph.
	 */
	public void setGraph(IGraphSettings g) {
		if(g==graph) {
			Main.pn("!!! duplicate setGraph");
			return;
		}
		graph = g;
		initControl();
	}
	
	/**
	 * Returns 0 when the page is incomplete, 1 when only the primary axis is valid, and 2 when
	 * both axes are valid, tinting each failing field as a side effect. For example, var1 "x",
	 * min1 "0.0", max1 "abc" and nticks1 "30" turns max1 yellow and returns 0. Only parsing is
	 * checked, not whether min is below max.
	 */
	protected int getStatus() {
		if(graph == null || graph.getVar1() == null || graph.getVar1().length()==0) {
			return 0;
		}

		boolean ok = true;
		if(!isReal(graph.getMax1())) {
			max1.setBackground(warnColor);
			ok = false;
		}
		else {
			max1.setBackground(null);
		}
		if(!isReal(graph.getMin1())) {
			min1.setBackground(warnColor);
			ok = false;
		}
		else {
			min1.setBackground(null);
		}
		if(!isNatural2(graph.getNticks1())) {
			nticks1.setBackground(warnColor);
			ok = false;
		}
		else {
			nticks1.setBackground(null);
		}
		// The secondary fields are only checked once the primary axis passes.
		if(!ok) {
			return 0;
		}
		// An empty secondary variable means single-variable mode, so stale warnings on the
		// secondary fields are cleared rather than left showing.
		if(graph.getVar2().length() == 0) {
			max2.setBackground(null);
			min2.setBackground(null);
			nticks2.setBackground(null);
			return 1;  //mode 1 -- plotting 1 var vs time
		}
		
		ok = true;
		if(!isReal(graph.getMax2())) {
			max2.setBackground(warnColor);
			ok = false;
		}
		else {
			max2.setBackground(null);
		}
		if(!isReal(graph.getMin2())) {
			min2.setBackground(warnColor);
			ok = false;
		}
		else {
			min2.setBackground(null);
		}
		if(!isNatural2(graph.getNticks2())) {
			nticks2.setBackground(warnColor);
			ok = false;
		}
		else {
			nticks2.setBackground(null);
		}
		if(!ok) {
			return 0;
		}
		return 2; //mode 2 -- plotting var1 vs var2
	}
	
	//update the next page to reflect currently selected axis vars
	protected void refresh3() {
		IWizardPage npg = getNextPage();
		if(npg instanceof PlotSettingsPage3m) {
			((PlotSettingsPage3m)npg).refresh();
		}
		else if(npg instanceof PlotSettingsPage3s) {
			((PlotSettingsPage3s)npg).refresh();
		}
		
		// Makes the container re-query canFlipToNextPage and getNextPage, which re-runs getStatus
		// against the new variables.
		getWizard().getContainer().updateButtons();
	}

	/**
	 * Chooses the follow-on page from the current mode; null in mode 0 keeps Next unavailable.
	 */
	public IWizardPage getNextPage() {
		PlotWizard wiz = (PlotWizard)getWizard();
		switch(getStatus()) {
		case 1:
			return wiz.getPage("p3m");
		case 2:
			return wiz.getPage("p3s");
		default:
			return null;
		}
	}
	
	/**
	 * Next is enabled exactly when the page is complete, so it never points past an invalid axis.
	 */
	public boolean canFlipToNextPage() {
		return isPageComplete();
	}
	
	public boolean isPageComplete() {
		return getStatus()>0;
	}
	
	/**
	 * Needs both graph and the widgets in place. Each Text.setText below fires a Modify event, so
	 * handleEvent writes the same value back into graph and updates the buttons.
	 */
	protected void initControl()
	{
		Main.pn("--initControl");
		PlotWizard wiz = (PlotWizard)getWizard();
		values = wiz.getVariables();
		cv1.setInput(values);
		cv2.setInput(values);
		String str = graph.getVar1();
		// An empty or "time" primary variable is shown as its raw text, since it has no ValueNode
		// to supply a display name.
		if(str.length()==0 || str.equals("time")) {
			cmb1.setText(str);
		}
		else {
			ValueNode vn = values.get(str);
			// A stored key missing from the current variable map is cleared in both the combo and
			// graph, so no stale variable survives into the plot.
			if(vn==null) {
				cmb1.setText("");
				graph.setVar1("");
			}
			else {
				cmb1.setText(vn.getLongDisplayName());
			}
		}
		lbl1.setText(graph.getLabel1());
		min1.setText(graph.getMin1());
		max1.setText(graph.getMax1());
		nticks1.setText(graph.getNticks1());
		
		str = graph.getVar2();
		// A "time" secondary variable is shown blank, matching the combo listener, which stores
		// time as an empty var2.
		if(str.length()==0 || str.equals("time")) {
			cmb2.setText("");
		}
		else {
			ValueNode vn = values.get(str);
			if(vn==null) {
				cmb2.setText("");
				graph.setVar2("");
			}
			else {
				cmb2.setText(vn.getLongDisplayName());
			}
		}
		lbl2.setText(graph.getLabel2());
		min2.setText(graph.getMin2());
		max2.setText(graph.getMax2());
		nticks2.setText(graph.getNticks2());
	}
	
	public void createControl(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		// Five columns; each variable row is label, combo spanning three, and button, and the
		// field rows are padded to five cells.
		top.setLayout(new GridLayout(5, false));
		Label l = new Label(top, SWT.NONE);
		// Empty spacer row across all five columns.
		l.setText("");
		GridData gd = new GridData();
		gd.horizontalSpan = 5;
		l.setLayoutData(gd);
		
		l = new Label(top, SWT.NONE);
		l.setText("Primary variable:");
		gd = new GridData();
		gd.horizontalAlignment = SWT.LEFT;
		l.setLayoutData(gd);
		cv1 = new ComboViewer(top, SWT.READ_ONLY);
		cmb1 = cv1.getCombo();
		// Combo selection events reach handleEvent, which does nothing for combos; the real
		// handling is the selection listener below.
		cmb1.addListener(SWT.Selection, this);
		gd = new GridData();
		gd.horizontalSpan = 3;
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		cmb1.setLayoutData(gd);
		
		cv1.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				;
			}
			@Override
			public void dispose() {
				;
			}
			@Override
			public Object[] getElements(Object arg0) {
				// Ignores the viewer input and lists the keys of values, so the list always
				// reflects the map last loaded by initControl.
				return values.keySet().toArray();
			}
		});
		
		cv1.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				ValueNode vn = values.get(element);
				if(vn != null) {
					return vn.getLongDisplayName();
				}
				// A key with no ValueNode, such as "time", is shown as the key itself.
				return (String)element;
			}
		});
		
		cv1.setComparator(((PlotWizard)getWizard()).vcompr);
		
		cv1.addSelectionChangedListener(new ISelectionChangedListener() {
	         public void selectionChanged(SelectionChangedEvent event) {
	            // True only when no primary variable was set before this pick, so defaults are
	            // applied on the first choice only and only into empty fields. Picking "x" with
	            // blank fields gives label = x's display name, min 0.0, max 1.0 and 30 points,
	            // each stored in graph through the Modify path.
	            boolean bini = PlotSettingsPage2.this.graph.getVar1().length()==0;
	            IStructuredSelection selection = (IStructuredSelection)event.getSelection();
	            String key = (String)selection.getFirstElement();
	            ValueNode vn = PlotSettingsPage2.this.values.get(key);
	            PlotSettingsPage2.this.graph.setVar1(key);
	            if(bini) {
	            	if(PlotSettingsPage2.this.graph.getLabel1().length()==0) {
	            		if(vn != null) {
	            			PlotSettingsPage2.this.lbl1.setText(vn.getDisplayName());
	            		}
	            		else {
	            			PlotSettingsPage2.this.lbl1.setText("time");
	            		}
	            	}
	            	if(PlotSettingsPage2.this.graph.getMin1().length()==0) {
	            		PlotSettingsPage2.this.min1.setText("0.0");
	            	}
	            	if(PlotSettingsPage2.this.graph.getMax1().length()==0) {
	            		PlotSettingsPage2.this.max1.setText("1.0");
	            	}
	            	if(PlotSettingsPage2.this.graph.getNticks1().length()==0) {
	            		PlotSettingsPage2.this.nticks1.setText("30");
	            	}
	            }
            	// Runs even when defaults were skipped, so the next page and buttons always follow
            	// the new variable.
            	refresh3();
	         }    
	    });
		
		Button b1 = new Button(top, SWT.PUSH);
		b1.setText(" ... ");
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		b1.setLayoutData(gd);
		
		b1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				VariableSelector vs = new VariableSelector(getShell());
				// Setting the viewer selection runs the same selection listener as a direct pick
				// from the combo.
				if(vs.open() == Dialog.OK) {
					StructuredSelection ss = new StructuredSelection(vs.result);
					cv1.setSelection(ss);
				}
			}
		});
		
		l = new Label(top, SWT.NONE);
		l.setText("Label:");
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		l.setLayoutData(gd);
		
		lbl1 = new Text(top, SWT.BORDER);
		gd = new GridData();
		gd.horizontalSpan = 4;
		gd.horizontalAlignment = GridData.FILL;
		lbl1.setLayoutData(gd);
		lbl1.addListener(SWT.Modify, this);
		
		l = new Label(top, SWT.NONE);
		l.setText("Minimum:");
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		l.setLayoutData(gd);
		min1 = new Text(top, SWT.BORDER | SWT.RIGHT);
		gd = new GridData();
		gd.widthHint = 120;
		min1.setLayoutData(gd);
		min1.addListener(SWT.Modify, this);
		
		l = new Label(top, SWT.NONE);
		// Fills the last three columns so that Maximum starts on its own row.
		l.setText("");
		gd = new GridData();
		gd.horizontalSpan = 3;
		l.setLayoutData(gd);
		
		l = new Label(top, SWT.NONE);
		l.setText("Maximum:");
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		l.setLayoutData(gd);
		max1 = new Text(top, SWT.BORDER | SWT.RIGHT);
		gd = new GridData();
		gd.widthHint = 120;
		max1.setLayoutData(gd);
		max1.addListener(SWT.Modify, this);
		
		l = new Label(top, SWT.NONE);
		l.setText("Resolution:");
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		// Grabbing spare width pushes Resolution toward the right of the Maximum row.
		gd.grabExcessHorizontalSpace = true;
		l.setLayoutData(gd);
		nticks1 = new Text(top, SWT.BORDER | SWT.RIGHT);
		gd = new GridData();
		gd.widthHint = 40;
		nticks1.setLayoutData(gd);
		nticks1.addListener(SWT.Modify, this);
		l = new Label(top, SWT.NONE);
		l.setText("points");
		
		l = new Label(top, SWT.NONE);
		l.setText("Secondary variable:");
		gd = new GridData();
		gd.horizontalAlignment = SWT.LEFT;
		l.setLayoutData(gd);
		cv2 = new ComboViewer(top, SWT.READ_ONLY);
		cmb2 = cv2.getCombo();
		cmb2.addListener(SWT.Selection, this);
		gd = new GridData();
		gd.horizontalSpan = 3;
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		cmb2.setLayoutData(gd);
		cv2.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				;
			}
			@Override
			public void dispose() {
				;
			}
			@Override
			public Object[] getElements(Object arg0) {
				// Same key list as the primary combo, including "time".
				return values.keySet().toArray();
			}
		});

		cv2.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				Object o = values.get(element);
				if(o instanceof ValueNode) {
					ValueNode vn = (ValueNode)o;
					return vn.getLongDisplayName();
				}
				// A key that maps to no entry is shown as empty text.
				if(o == null) {
					return "";
				}
				assert false;
				return super.getText(element);
			}
		});
		
		cv2.setComparator(((PlotWizard)getWizard()).vcompr);

		cv2.addSelectionChangedListener(new ISelectionChangedListener() {
	         public void selectionChanged(SelectionChangedEvent event) {
	            boolean bini = PlotSettingsPage2.this.graph.getVar2().length()==0;
	            IStructuredSelection selection = (IStructuredSelection)event.getSelection();
	            String key = (String)selection.getFirstElement();
	            ValueNode vn = null;
	            // Choosing "time" as the secondary variable stores an empty var2, which getStatus
	            // treats as single-variable mode 1, and skips the defaults.
	            if(key.equals("time")) {
	            	key = "";
	            	bini = false;
	            }
	            else {
	            	vn = PlotSettingsPage2.this.values.get(key);
	            }
	            PlotSettingsPage2.this.graph.setVar2(key);
	            if(bini) {
	            	// Defaults for the secondary axis are applied only when a real variable was
	            	// stored and none was set before.
	            	if(PlotSettingsPage2.this.graph.getVar2().length() != 0) {
	            		if(PlotSettingsPage2.this.graph.getLabel2().length()==0) {
		            		PlotSettingsPage2.this.lbl2.setText(vn.getDisplayName());
		            	}
		            	if(PlotSettingsPage2.this.graph.getMin2().length()==0) {
		            		PlotSettingsPage2.this.min2.setText("0.0");
		            	}
		            	if(PlotSettingsPage2.this.graph.getMax2().length()==0) {
		            		PlotSettingsPage2.this.max2.setText("1.0");
		            	}
		            	if(PlotSettingsPage2.this.graph.getNticks2().length()==0) {
		            		PlotSettingsPage2.this.nticks2.setText("30");
		            	}
	            	}
	            }
	            // Updates the next page and buttons whichever mode results.
	            refresh3();
	         }    
	    });
		
		Button b2 = new Button(top, SWT.PUSH);
		b2.setText(" ... ");
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		b2.setLayoutData(gd);
		
		b2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				VariableSelector vs = new VariableSelector(getShell());
				if(vs.open() == Dialog.OK) {
					StructuredSelection ss = new StructuredSelection(vs.result);
					cv2.setSelection(ss);
				}
			}
		});
		
		l = new Label(top, SWT.NONE);
		l.setText("Label:");
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		l.setLayoutData(gd);
		lbl2 = new Text(top, SWT.BORDER);
		lbl2.addListener(SWT.Modify, this);
		gd = new GridData();
		gd.horizontalSpan = 4;
		gd.horizontalAlignment = GridData.FILL;
		lbl2.setLayoutData(gd);
		
		l = new Label(top, SWT.NONE);
		l.setText("Minimum:");
		min2 = new Text(top, SWT.BORDER | SWT.RIGHT);
		gd = new GridData();
		gd.widthHint = 120;
		min2.setLayoutData(gd);
		min2.addListener(SWT.Modify, this);
		
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		// The Minimum label's layout data is assigned here, after min2 is created; the label
		// variable still refers to it.
		l.setLayoutData(gd);
		
		l = new Label(top, SWT.NONE);
		l.setText("");
		gd = new GridData();
		gd.horizontalSpan = 3;
		l.setLayoutData(gd);
		
		l = new Label(top, SWT.NONE);
		l.setText("Maximum");
		max2 = new Text(top, SWT.BORDER | SWT.RIGHT);
		gd = new GridData();
		gd.widthHint = 120;
		max2.setLayoutData(gd);
		max2.addListener(SWT.Modify, this);
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		l.setLayoutData(gd);
		
		l = new Label(top, SWT.NONE);
		l.setText("Resolution:");
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		l.setLayoutData(gd);
		nticks2 = new Text(top, SWT.BORDER | SWT.RIGHT);
		gd = new GridData();
		gd.widthHint = 40;
		nticks2.setLayoutData(gd);
		nticks2.addListener(SWT.Modify, this);
		l = new Label(top, SWT.NONE);
		l.setText("points");

		top.pack();
		setControl(top);
		
		// Pure yellow (255, 255, 0) on the page's display, used by getStatus.
		warnColor = new Color(getShell().getDisplay(), 255, 255, 00);
	}
	
	/**
	 * True for integers above zero; "0", "-3", "2.5" and null give false.
	 */
	protected boolean isNatural(String str) {
		if(str == null) {
			return false;
		}
		boolean ret = true;
		try {
			Integer i = Integer.parseInt(str);
			if(i <= 0) {
				ret = false;
			}
		}
		catch(NumberFormatException exc) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Requires an integer of at least 2, so resolution "1" fails and "2" passes; used for both
	 * nticks fields.
	 */
	protected boolean isNatural2(String str) {
		if(str == null) {
			return false;
		}
		boolean ret = true;
		try {
			Integer i = Integer.parseInt(str);
			if(i <= 1) {
				ret = false;
			}
		}
		catch(NumberFormatException exc) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Accepts anything Double.parseDouble parses, including "1e3", "NaN", "Infinity" and text with
	 * surrounding whitespace.
	 */
	protected boolean isReal(String str) {
		if(str == null) {
			return false;
		}
		boolean ret = true;
		try {
			Double.parseDouble(str);
		}
		catch(NumberFormatException exc) {
			ret = false;
		}
		return ret;
	}

	@Override
	public void handleEvent(Event ev) {
		if(graph == null) {
			return;
		}
		if(ev.widget == lbl1) {
			graph.setLabel1(lbl1.getText());
		}
		else if(ev.widget == lbl2) {
			graph.setLabel2(lbl2.getText());
		}
		else if(ev.widget == min1) {
			graph.setMin1(min1.getText());
			getWizard().getContainer().updateButtons();
		}
		else if(ev.widget == min2) {
			graph.setMin2(min2.getText());
			getWizard().getContainer().updateButtons();
		}
		else if(ev.widget == max1) {
			graph.setMax1(max1.getText());
			getWizard().getContainer().updateButtons();
		}
		else if(ev.widget == max2) {
			graph.setMax2(max2.getText());
			getWizard().getContainer().updateButtons();
		}
		else if(ev.widget == nticks1) {
			graph.setNticks1(nticks1.getText());
			getWizard().getContainer().updateButtons();
		}
		else if(ev.widget == nticks2) {
			graph.setNticks2(nticks2.getText());
			getWizard().getContainer().updateButtons();
		}
		else if(ev.widget == cmb1 || ev.widget == cmb2) {
		}
	}
	
	/**
	 * Modal picker listing every variable key except "time" in a one-column table, narrowed by a
	 * case-insensitive substring filter; result holds the chosen key, or empty when nothing is
	 * selected.
	 */
	protected class VariableSelector extends Dialog {
		protected Text t1;
		protected String strFilter = "";
		protected TableViewer tv1;
		protected String result = "";
		
		protected VariableSelector(Shell parent) {
			super(parent);
		}
		
		protected Control createDialogArea(Composite parent) {
			Composite top = new Composite(parent, SWT.NONE);
			top.setLayout(new GridLayout(2, false));
			Label l1 = new Label(top, SWT.NONE);
			l1.setText("Filter: ");
			t1 = new Text(top, SWT.BORDER);
			GridData gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			t1.setLayoutData(gd);
			t1.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent ev) {
					// Stores the filter text before refresh so the viewer filter reads the new
					// value.
					strFilter = t1.getText();
					tv1.refresh();
				}
			});
			Composite tc1 = new Composite(top, SWT.NONE);
			tv1 = new TableViewer(tc1, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
			tv1.getTable().setLinesVisible(true);
			TableViewerColumn tc0 = new TableViewerColumn(tv1, SWT.NONE);
			tc0.getColumn().setText("Name");
			TableColumnLayout tcll = new TableColumnLayout();
			tcll.setColumnData(tc0.getColumn(), new ColumnWeightData(100));
			tc1.setLayout(tcll);
			gd = new GridData();
			gd.horizontalSpan = 2;
			gd.horizontalAlignment = GridData.FILL;
			gd.widthHint = 360;
			gd.heightHint = 360;
			tc1.setLayoutData(gd);
			tv1.setContentProvider(new IStructuredContentProvider() {
				@Override
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
					;
				}
				@Override
				public void dispose() {
					;
				}
				@Override
				public Object[] getElements(Object arg0) {
					//tricky: remove the "time" entry
					Object[] keys = values.keySet().toArray();
					// Sized one smaller than the key set, leaving room for every key once the
					// single "time" entry is skipped.
					Object[] ret = new Object[keys.length-1];
					int j = 0;
					for(int i=0; i<keys.length; i++) {
						if(!keys[i].equals("time")) {
							ret[j++] = keys[i];
						}
					}
					return ret;
				}
			});
			tv1.setLabelProvider(new ITableLabelProvider() {
				@Override
				public void removeListener(ILabelProviderListener listener) {
					;
				}
				@Override
				public boolean isLabelProperty(Object element, String property) {
					return false;
				}
				@Override
				public void dispose() {
					;
				}
				@Override
				public void addListener(ILabelProviderListener listener) {
					;
				}
				@Override
				public String getColumnText(Object o, int column) {
					// Shows a variable's long display name; a key with no ValueNode reads "time".
					ValueNode vn = values.get(o);
					switch(column) {
					case 0:
						if(vn==null) {
							return "time";
						}
						return vn.getLongDisplayName();
					default:
						return null;
					}
				}
				@Override
				public Image getColumnImage(Object o, int column) {
					// Borrows the attribute and constraint-parameter icons from the main window
					// viewer's label provider; other nodes get no image.
					ValueNode vn = values.get(o);
					PlotWizard wiz = (PlotWizard)PlotSettingsPage2.this.getWizard();
					MainWindow w = wiz.parent;
					if(vn instanceof Attribute) {
						return ((CVLabelProvider)w.viewer.getLabelProvider()).imgAttribute;
					}
					else if(vn instanceof ConstraintParameter) {
						return ((CVLabelProvider)w.viewer.getLabelProvider()).imgCParameter;
					}
					return null;
				}
			});
			tv1.setInput(values);
			tv1.setComparator(((PlotWizard)getWizard()).vcompr);
			tv1.addFilter(new ViewerFilter() {
		        public boolean select(Viewer viewer, Object parentElement, Object o) {
		        	// Matches against the key, not the display name, ignoring case; for example,
		        	// filter "pre" keeps key "Pressure", and an empty filter keeps every row.
		        	String ou = ((String)o).toUpperCase();
		        	String su = strFilter.toUpperCase();
		            return ou.contains(su);
		        }
		    });
			tv1.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent ev) {
					ISelection sel = tv1.getSelection();
					if(sel.isEmpty()) {
						// OK is only enabled while a row is selected, so result is never empty
						// when the dialog returns OK through that button.
						getButton(Dialog.OK).setEnabled(false);
						result = "";
					}
					else {
						getButton(Dialog.OK).setEnabled(true);
						result = (String)((IStructuredSelection)sel).getFirstElement();
					}
				}
			});
			tv1.addOpenListener(new IOpenListener() {
				@Override
				public void open(OpenEvent ev) {
					ISelection sel = tv1.getSelection();
					if(sel.isEmpty()) {
						return;
					}
					result = (String)((IStructuredSelection)sel).getFirstElement();
					// A double-click accepts the row and closes with OK, giving the same outcome
					// the page checks for after open.
					setReturnCode(Dialog.OK);
					close();
				}		
			});
			
			top.pack();
			return top;
		}

		protected Control createContents(Composite parent) {
			Control c = super.createContents(parent);
			// Disabled once the buttons exist, since no row is selected when the dialog first
			// appears.
			getButton(Dialog.OK).setEnabled(false);
			getShell().setText("Variable Selector");
			return c;
		}
	}
}
