package com.ibm.rhapsody.pce.ui;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The dependent variables of a 2D plot against the primary variable.
 */
public class PlotSettingsPage3m extends WizardPage {
	protected CheckboxTableViewer tv;

	public PlotSettingsPage3m() {
		super("p3m");
		setTitle("Plotted Variables");
		setDescription("Check the variables to plot against the primary variable");
	}

	public void createControl(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout(1, false));
		tv = CheckboxTableViewer.newCheckList(top, SWT.BORDER);
		tv.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		tv.setContentProvider(ArrayContentProvider.getInstance());
		tv.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((PlotWizard)getWizard()).getLabel(element);
			}
		});
		tv.setComparator(((PlotWizard)getWizard()).vcompr);
		tv.addCheckStateListener(ev -> {
			Map<String, String> dependents = ((PlotWizard)getWizard()).graph.getDependentVariables();
			if (ev.getChecked()) {
				dependents.put((String)ev.getElement(), ((PlotWizard)getWizard()).getLabel(ev.getElement()));
			} else {
				dependents.remove(ev.getElement());
			}
			getWizard().getContainer().updateButtons();
		});
		setControl(top);
	}

	/**
	 * Lists every variable but time and the primary one, the graph's dependent ones checked.
	 */
	public void refresh() {
		PlotWizard wiz = (PlotWizard)getWizard();
		List<String> keys = wiz.getDependentKeys();
		wiz.graph.getDependentVariables().keySet().retainAll(keys);
		tv.setInput(keys);
		tv.setCheckedElements(wiz.graph.getDependentVariables().keySet().toArray());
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
		return wiz.graph != null && !wiz.graph.getDependentVariables().isEmpty();
	}
}
