/*
 * First page of the plot wizard. It picks an existing graph from the plot settings or adds a new
 * named one, edits the graph's title, and takes an optional export path. Picking a graph stores it
 * in the wizard's shared graph field. The title listener writes to that field and getNextPage
 * hands it to the axes page, so selectGraph must run before any title edit or next-page request.
 */
package com.ibm.rhapsody.pce.ui;

import com.ibm.rhapsody.pce.model.settings.GraphSettings;

import java.io.File;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Chooses or names the graph, its title, and a file to export the plot to instead of showing it.
 */
public class PlotSettingsPage1 extends WizardPage {
	protected Combo cmbGraph;
	protected Text title;
	protected Text exportFile;

	public PlotSettingsPage1() {
		super("p1");
		setTitle("Graph");
		setDescription("Choose a graph and its title");
	}

	protected PlotWizard wizard() {
		return (PlotWizard)getWizard();
	}

	public void createControl(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout(3, false));
		new Label(top, SWT.NONE).setText("Graph:");
		cmbGraph = new Combo(top, SWT.READ_ONLY);
		// The combo lists the graph names known when the page is created, and graphs added later
		// are appended by the New button.
		cmbGraph.setItems(wizard().plotSettings.getGraphNames().toArray(new String[0]));
		cmbGraph.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbGraph.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				selectGraph(cmbGraph.getText());
			}
		});
		Button b = new Button(top, SWT.PUSH);
		b.setText("New...");
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				InputDialog dlg = new InputDialog(getShell(), "New Graph", "Enter a graph name", "My New Graph", null);
				if (dlg.open() == Window.OK) {
					// A new graph starts with default GraphSettings, and its name is used as
					// typed, with no check against the names already listed.
					wizard().plotSettings.addGraph(dlg.getValue(), new GraphSettings());
					cmbGraph.add(dlg.getValue());
					selectGraph(dlg.getValue());
				}
			}
		});

		new Label(top, SWT.NONE).setText("Title:");
		title = new Text(top, SWT.BORDER);
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Each change writes the title into the currently selected graph. The setText call in
		// selectGraph also fires this listener and writes the graph's own title back to it.
		title.addListener(SWT.Modify, ev -> wizard().graph.setTitle(title.getText()));

		new Label(top, SWT.NONE).setText("Export to file:");
		exportFile = new Text(top, SWT.BORDER);
		exportFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		b = new Button(top, SWT.PUSH);
		b.setText(" ... ");
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				String str = dialog.open();
				if (str != null) {
					exportFile.setText(str);
				}
			}
		});

		setControl(top);
		// Needs at least one graph name, since getItem(0) reads the first entry. The call also
		// fills the title field created above.
		selectGraph(cmbGraph.getItem(0));
	}

	protected void selectGraph(String name) {
		cmbGraph.setText(name);
		wizard().graph = wizard().plotSettings.getGraph(name);
		title.setText(wizard().graph.getTitle());
		// Button states are recomputed because the wizard's canFinish asks the pages that follow,
		// and those depend on the chosen graph.
		getWizard().getContainer().updateButtons();
	}

	/**
	 * The file to export the plot to, or null to show it.
	 */
	public File getExportFile() {
		String str = exportFile.getText().trim();
		// Text that is blank or only whitespace counts as empty.
		return str.length() == 0 ? null : new File(str);
	}

	public IWizardPage getNextPage() {
		PlotSettingsPage2 p2 = wizard().p2;
		// The axes page receives the current graph each time the next page is requested, so it
		// reflects any graph switch made here.
		p2.setGraph(wizard().graph);
		return p2;
	}
}
