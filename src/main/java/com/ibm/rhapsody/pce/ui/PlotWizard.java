package com.ibm.rhapsody.pce.ui;

import com.ibm.rhapsody.pce.core.DependentVariable;
import com.ibm.rhapsody.pce.core.IPCEData;
import com.ibm.rhapsody.pce.core.IVariable;
import com.ibm.rhapsody.pce.core.IndependentVariable;
import com.ibm.rhapsody.pce.model.ValueNode;
import com.ibm.rhapsody.pce.model.settings.GraphSettings;
import com.ibm.rhapsody.pce.model.settings.PlotSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Defines a plot: the graph and its title (p1), its axes (p2), and the dependent variables of a
 * 2D plot (p3m) or of a surface (p3s). Finishing hands the plot to the evaluator's data.
 */
public class PlotWizard extends Wizard {
	public MainWindow parent;

	public ViewerComparator vcompr = new ViewerComparator();

	protected PlotSettings plotSettings;

	/**
	 * The graph chosen on p1.
	 */
	protected GraphSettings graph;

	protected Map<String, ValueNode> variables;

	protected PlotSettingsPage1 p1;
	protected PlotSettingsPage2 p2;
	protected PlotSettingsPage3m p3m;
	protected PlotSettingsPage3s p3s;

	public PlotWizard(PlotSettings s, MainWindow w) {
		plotSettings = s;
		parent = w;
		setWindowTitle("Plot");
	}

	public void addPages() {
		addPage(p1 = new PlotSettingsPage1());
		addPage(p2 = new PlotSettingsPage2());
		addPage(p3m = new PlotSettingsPage3m());
		addPage(p3s = new PlotSettingsPage3s());
	}

	/**
	 * Every attribute and constraint parameter by its full path, and "time" with no node.
	 */
	public Map<String, ValueNode> getVariables() {
		if (variables == null) {
			variables = new TreeMap<String, ValueNode>();
			for (ValueNode vn : parent.getModel().getValueNodes()) {
				variables.put(vn.getFullPath(), vn);
			}
			variables.put("time", null);
		}
		return variables;
	}

	/**
	 * The label of a variable key: the variable with its owner.
	 */
	public String getLabel(Object key) {
		return getVariables().get(key).getLongDisplayName();
	}

	/**
	 * The keys a graph can plot: every variable but time and the graph's axes.
	 */
	public List<String> getDependentKeys() {
		List<String> keys = new ArrayList<String>();
		for (Map.Entry<String, ValueNode> v : getVariables().entrySet()) {
			if (v.getValue() != null && !v.getKey().equals(graph.getVar1()) && !v.getKey().equals(graph.getVar2())) {
				keys.add(v.getKey());
			}
		}
		return keys;
	}

	public boolean canFinish() {
		IWizardPage last = p2.getNextPage();
		return p1.isPageComplete() && last != null && last.isPageComplete();
	}

	public boolean performFinish() {
		IPCEData data = parent.getEvaluator().getPceData();
		data.clearIndependentVariable();
		data.clearDependentVariable();
		data.addIndependentVariable(new IndependentVariable(variable(graph.getVar1()), graph.getLabel1(), graph.getMin1(), graph.getMax1(),
				Integer.parseInt(graph.getNticks1())));
		if (graph.getVar2().length() > 0) {
			data.addIndependentVariable(new IndependentVariable(variable(graph.getVar2()), graph.getLabel2(), graph.getMin2(), graph.getMax2(),
					Integer.parseInt(graph.getNticks2())));
		}
		for (Map.Entry<String, String> dv : graph.getDependentVariables().entrySet()) {
			data.addDependentVariable(new DependentVariable(variable(dv.getKey()), dv.getValue()));
		}
		data.setPlotTitle(graph.getTitle());
		data.setExportPlotFile(p1.getExportFile());
		return true;
	}

	protected IVariable variable(String key) {
		if (key.equals("time")) {
			return parent.getEvaluator().getPceData().getTime();
		}
		return getVariables().get(key).getValue();
	}
}
