package com.ibm.rhapsody.pce.ui;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The dependent variable of a surface over the primary and secondary variables.
 */
public class PlotSettingsPage3s extends WizardPage {
	protected ComboViewer cv;

	public PlotSettingsPage3s() {
		super("p3s");
		setTitle("Plotted Variable");
		setDescription("Choose the variable to plot over the two axes");
	}

	public void createControl(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		new Label(top, SWT.NONE).setText("Variable:");
		cv = new ComboViewer(top, SWT.READ_ONLY);
		cv.getCombo().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cv.setContentProvider(ArrayContentProvider.getInstance());
		cv.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((PlotWizard)getWizard()).getLabel(element);
			}
		});
		cv.setComparator(((PlotWizard)getWizard()).vcompr);
		cv.addSelectionChangedListener(ev -> {
			PlotWizard wiz = (PlotWizard)getWizard();
			Object key = ((IStructuredSelection)ev.getSelection()).getFirstElement();
			wiz.graph.getDependentVariables().clear();
			if (key != null) {
				wiz.graph.getDependentVariables().put((String)key, wiz.getLabel(key));
			}
			getWizard().getContainer().updateButtons();
		});
		setControl(top);
	}

	/**
	 * Lists every variable but time and the two axes' ones; keeps the graph's first dependent
	 * one when it is still listed.
	 */
	public void refresh() {
		PlotWizard wiz = (PlotWizard)getWizard();
		List<String> keys = wiz.getDependentKeys();
		Map<String, String> dependents = wiz.graph.getDependentVariables();
		String first = dependents.isEmpty() ? null : dependents.keySet().iterator().next();
		cv.setInput(keys);
		cv.setSelection(keys.contains(first) ? new StructuredSelection(first) : StructuredSelection.EMPTY);
	}

	/**
	 * Refreshed when shown too: a graph chosen on p1 comes with its axes set, with no pick on p2.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			refresh();
		}
		super.setVisible(visible);
	}

	public boolean isPageComplete() {
		PlotWizard wiz = (PlotWizard)getWizard();
		return wiz.graph != null && wiz.graph.getDependentVariables().size() == 1;
	}
}
