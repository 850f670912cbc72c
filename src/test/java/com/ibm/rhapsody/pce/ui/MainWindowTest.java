/*
 * Runs the constraints window end to end on a temporary copy of the sample model, with an
 * application object that records highlighted elements and passes GUID lookups to the host. All
 * tests share one window, its display and the model file, and run in a fixed order; each restores
 * the values later tests expect. The helpers drive the SWT event loop by hand: spin dispatches
 * events until a condition holds, answer replies to the window's own dialogs through timers on
 * that loop, and answerNative replies to native dialogs from another thread by way of xdotool.
 */
package com.ibm.rhapsody.pce.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rhapsody.pce.Main;
import com.ibm.rhapsody.pce.model.ValueNode;
import com.telelogic.rhapsody.core.HostElement;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPModelElement;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The window's jobs on a copy of the sample model, with the window opened as Main opens it.
 * Native dialogs are answered with xdotool, the window's own dialogs from its event loop.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MainWindowTest {
    static Path dir;
    static MainWindow w;
    static Display display;
    /**
     * Full path names of the elements the application was asked to highlight, in call order;
     * doubleClick waits for this list to grow.
     */
    static List<String> highlighted = new ArrayList<String>();

    @BeforeAll
    static void open() throws Exception {
        dir = Files.createTempDirectory("pce");
        // Points pce.model at a copy in the temporary directory, so tests can write to the model
        // file and read it back without touching the stub file.
        System.setProperty("pce.model", Files.copy(Path.of("stubs/sample-model.xml"), dir.resolve("model.xml")).toString());
        // Highlighting is recorded instead of shown, and GUID lookups go to the host application.
        Main.rhp = new IRPApplication() {
            public void highLightElement(IRPModelElement e) {
                highlighted.add(e.getFullPathName());
            }

            public IRPModelElement findByGUID(String guid) {
                return HostElement.getApplication().findByGUID(guid);
            }
        };
        Main.instance = new Main();
        w = Main.instance.open("GUID-cv-1");
        display = w.getShell().getDisplay();
    }

    @AfterAll
    static void close() {
        // Iterates over a copy, because closing a window removes it from the map (the closing test
        // checks that the map ends up empty).
        for (MainWindow open : new ArrayList<MainWindow>(Main.instance.windows.values())) {
            open.getShell().close();
        }
    }

    static void spin(BooleanSupplier done) throws InterruptedException {
        // Allows 90 seconds in all. The deadline is checked before each dispatch, so a condition
        // that never holds fails the test instead of looping forever.
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // readAndDispatch returns false when no event was waiting, so the thread sleeps 10 ms
            // instead of busy-looping.
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    static void click(Button b) {
        // Fires the selection listeners directly, with no native mouse click involved.
        b.notifyListeners(SWT.Selection, new Event());
    }

    static void key(int keyCode) {
        Event e = new Event();
        e.keyCode = keyCode;
        // Key events are sent to the tree widget, where the F5, F8 and ESC tests expect them.
        w.viewer.getTree().notifyListeners(SWT.KeyDown, e);
    }

    static void run(Runnable job) throws InterruptedException {
        job.run();
        // Waits until the window's evaluating flag drops. A job that leaves the flag false returns
        // at once.
        spin(() -> !w.bEvaluating);
    }

    static ValueNode node(String path) {
        // Paths are relative to Analysis::Params on the first diagram, so node("s::b") finds
        // Analysis::Params::s::b.
        return w.getModel().getDiagrams().get(0).findValue("Analysis::Params::" + path);
    }

    static String text(Object node, int column) {
        // As the tests use them, column 2 shows the original value, 3 the computed value, 4 the
        // minimum and 6 the command.
        return ((CVLabelProvider)w.viewer.getLabelProvider()).getColumnText(node, column);
    }

    static void set(String path, String value) {
        node(path).getValue().setValue(value);
        // The window is told of each edit through commandChanged, as the later tests also do after
        // changing a value directly.
        w.commandChanged();
    }

    static String status() {
        // The first CLabel found in a depth-first walk of the shell is taken as the status line.
        return find(w.getShell(), CLabel.class, l -> true).getText();
    }

    static void xdotool(String args) {
        try {
            List<String> cmd = new ArrayList<String>(List.of("xdotool"));
            // Arguments are split on single spaces, so no single argument can contain a space.
            cmd.addAll(List.of(args.split(" ")));
            new ProcessBuilder(cmd).start().waitFor();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Answers the next native dialogs in a thread of its own: waits for each to show, focuses it
     * and sends it its xdotool arguments.
     */
    static Thread answerNative(String... steps) {
        // Windows already visible count as seen, so each step goes to the next window that opens
        // afterwards.
        Set<String> seen = new HashSet<String>(windows());
        Thread t = new Thread(() -> {
            for (String step : steps) {
                String id;
                // Polls every 0.1 s with xdotool's own sleep and has no time limit of its own; the
                // caller's join waits as long as this does.
                while ((id = windows().stream().filter(i -> !seen.contains(i)).findFirst().orElse(null)) == null) {
                    xdotool("sleep 0.1");
                }
                seen.add(id);
                xdotool("windowfocus --sync " + id);
                // One step can hold several xdotool commands separated by " ; ", and they run in
                // order.
                for (String command : step.split(" ; ")) {
                    xdotool(command);
                }
            }
        });
        t.start();
        return t;
    }

    /** Types the file's path into a native file dialog. */
    static String path(File f) {
        // In the file chooser, ctrl+l opens the location field and ctrl+a selects its old text so
        // the typed path replaces it. The pauses give the dialog time to react.
        return "key ctrl+l ; sleep 0.5 ; key ctrl+a ; type --delay 20 " + f + " ; sleep 0.5 ; key Return";
    }

    static List<String> windows() {
        try {
            Process p = new ProcessBuilder("xdotool", "search", "--onlyvisible", "--classname", "SWT").start();
            // Splits xdotool's output on whitespace into the ids of visible windows whose class
            // name is SWT.
            return List.of(new String(p.getInputStream().readAllBytes()).split("\\s+"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Answers the next dialogs of the window's own, from its event loop.
     */
    @SafeVarargs
    static void answer(Consumer<Shell>... steps) {
        // Shells open now count as seen, so the steps go, in turn, to the shells that become
        // visible later.
        Set<Shell> seen = new HashSet<Shell>(List.of(display.getShells()));
        // A one-element array, because the anonymous Runnable cannot assign a local variable.
        int[] next = {0};
        // Runs on the UI thread every 100 ms, so it still fires while a click is blocked inside a
        // modal dialog's own event loop.
        display.timerExec(100, new Runnable() {
            public void run() {
                for (Shell s : display.getShells()) {
                    // seen.add comes last, so a shell is marked only when it is visible and a step
                    // is left to take it.
                    if (next[0] < steps.length && s.isVisible() && seen.add(s)) {
                        steps[next[0]++].accept(s);
                    }
                }
                // Rescheduling stops once every step has been given a shell.
                if (next[0] < steps.length) {
                    display.timerExec(100, this);
                }
            }
        });
    }

    static void press(Shell s, String label) {
        click(button(s, label));
    }

    static Button button(Shell s, String label) {
        return find(s, Button.class, b -> b.getText().equals(label));
    }

    static <T> T find(Control c, Class<T> type, java.util.function.Predicate<T> match) {
        // Searches depth first, testing a parent before its children, and returns the first match
        // or null.
        if (type.isInstance(c) && match.test(type.cast(c))) {
            return type.cast(c);
        }
        for (Control child : c instanceof Composite ? ((Composite)c).getChildren() : new Control[0]) {
            T found = find(child, type, match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Presses whichever button the dialog has set as its default.
     */
    static final Consumer<Shell> OK = s -> click(s.getDefaultButton());

    /** Notes the dialog's title and presses its default button. */
    static Consumer<Shell> titleAndOK(List<String> titles) {
        return s -> {
            titles.add(s.getText());
            OK.accept(s);
        };
    }

    /** A new file's path: the export dialogs are for files that do not exist yet. */
    static File file(String name, String extension) throws Exception {
        // nanoTime makes each name unique within the directory.
        return dir.resolve(name + System.nanoTime() + extension).toFile();
    }

    static void doubleClick(Item item, Rectangle bounds, Control control) throws InterruptedException {
        // Aims 5 pixels in from the cell's left edge, at its vertical middle, converted to screen
        // coordinates for xdotool.
        Point p = control.toDisplay(bounds.x + 5, bounds.y + bounds.height / 2);
        int before = highlighted.size();
        // xdotool clicks from another thread, so this thread can keep dispatching the real mouse
        // events in spin until a highlight is recorded.
        new Thread(() -> xdotool("mousemove " + p.x + " " + p.y + " click --repeat 2 1")).start();
        spin(() -> highlighted.size() > before);
    }

    @Test
    @Order(1)
    void opensWithTheTreeAndTheCounts() {
        assertEquals("Analysis", w.getShell().getText());
        assertEquals(1, w.viewer.getTree().getItemCount());
        assertEquals("Ready [1 free variable(s), 2 equation(s)]", status());
    }

    @Test
    @Order(2)
    void evaluateAndF8SolveAndShowTheResults() throws Exception {
        run(() -> click(w.cmdEval));
        // The expected numbers fit b = c/a with a = 2: 6/2 = 3, and after c becomes 8, 8/2 = 4.
        assertEquals("3", text(node("s::b"), 3));
        assertEquals("6", text(node("s::w"), 3));
        set("s::c", "8");
        run(() -> key(SWT.F8));
        assertEquals("4", text(node("s::b"), 3));
        set("s::c", "6");
    }

    @Test
    @Order(3)
    void cancelAndEscEndARun() throws Exception {
        set("s::a", "2^(2^26)"); // Maxima takes minutes to print the solution
        // The same kind of run is ended twice, once by clicking the button again and once by ESC.
        for (Runnable cancel : new Runnable[] {() -> click(w.cmdEval), () -> key(SWT.ESC)}) {
            click(w.cmdEval);
            // While a run is in progress, the Evaluate button reads Cancel.
            assertEquals("Cancel", w.cmdEval.getText());
            run(cancel);
            assertEquals("Evaluate", w.cmdEval.getText());
            assertTrue(w.cmdEval.isEnabled());
        }
        set("s::a", "2");
    }

    @Test
    @Order(4)
    void editingRechecksAndShowsTheErrors() throws Exception {
        w.viewer.expandAll();
        // Opens the editor on the minimum column, finds its text field among the tree's children
        // and enters an incomplete expression.
        w.viewer.editElement(node("s::p"), 4);
        for (Control c : w.viewer.getTree().getChildren()) {
            if (c instanceof Text) {
                ((Text)c).setText("1 +");
            }
        }
        w.viewer.applyEditorValue();
        assertEquals("1 +", node("s::p").getValue().getMin());
        w.viewer.editElement(node("s::p"), 6);
        org.eclipse.swt.custom.CCombo command = find(w.viewer.getTree(), org.eclipse.swt.custom.CCombo.class, c -> true);
        // Index 2 of the command combo is minimize, as the label check below confirms.
        command.select(2);
        command.notifyListeners(SWT.Selection, new Event());
        w.viewer.applyEditorValue();
        assertEquals("minimize", text(node("s::p"), 6));
        node("s::p").getValue().setCommandKind(com.ibm.rhapsody.pce.core.CommandKind.FIX);
        assertEquals(1, w.errViewer.getTable().getItemCount());
        assertEquals("The minimum of p is not a valid expression.", w.errViewer.getTable().getItem(0).getText(0));
        assertEquals("p", w.errViewer.getTable().getItem(0).getText(1));
        key(SWT.F8); // as the Evaluate button, F8 does nothing while there are errors
        assertFalse(w.cmdEval.isEnabled());
        assertTrue(status().startsWith("Errors exist"), status());
        // The faulty minimum cell gets a background colour.
        assertNotNull(((CVLabelProvider)w.viewer.getLabelProvider()).getBackground(node("s::p"), 4));

        // Double-clicking the error row highlights the element under its Sys path, not its Params
        // path.
        doubleClick(w.errViewer.getTable().getItem(0), w.errViewer.getTable().getItem(0).getBounds(0), w.errViewer.getTable());
        assertEquals("Analysis::Sys::p", highlighted.get(highlighted.size() - 1));
        // Restoring the minimum and calling commandChanged empties the error list.
        node("s::p").getValue().setMin("1");
        w.commandChanged();
        assertEquals(0, w.errViewer.getTable().getItemCount());
    }

    @Test
    @Order(5)
    void doubleClickOnARowHighlightsItsElement() throws Exception {
        w.viewer.expandAll();
        w.viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(node("s::a")), true);
        org.eclipse.swt.widgets.TreeItem item = w.viewer.getTree().getSelection()[0];
        doubleClick(item, item.getBounds(0), w.viewer.getTree());
        assertEquals("Analysis::Sys::a", highlighted.get(highlighted.size() - 1));
    }

    @Test
    @Order(6)
    void exportAndImportData() throws Exception {
        File csv = file("data", ".csv");
        // Both answerers start before the click, because the click does not return until its
        // dialogs are closed.
        Thread t = answerNative(path(csv));
        answer(OK);
        click(w.cmdExpd);
        t.join();
        String data = Files.readString(csv.toPath());
        assertTrue(data.startsWith("#Analysis\nName,Type,Original Value,Value,Min.,Max.,Command\n"), data);
        assertTrue(data.contains("\nAnalysis::Params::s::p,Attribute,4,4,1,5,fix\n"), data);

        // Only the minimum changes, from 1 to 2, so a successful import shows up as getMin()
        // returning 2.
        Files.writeString(csv.toPath(), data.replace("s::p,Attribute,4,4,1,5,fix", "s::p,Attribute,4,4,2,5,fix"));
        t = answerNative(path(csv));
        click(w.cmdImpd);
        t.join();
        assertEquals("2", node("s::p").getValue().getMin());

        // A data row with only two fields must make the import show a single File Read Error
        // dialog.
        Files.writeString(csv.toPath(), "#Analysis\nheader\nAnalysis::Params::s::p,Attribute\n");
        List<String> dialogs = new ArrayList<String>();
        t = answerNative(path(csv));
        answer(titleAndOK(dialogs));
        click(w.cmdImpd);
        t.join();
        assertEquals(List.of("File Read Error"), dialogs);
        // Restores the sample minimum for the tests that follow.
        node("s::p").getValue().setMin("1");
    }

    @Test
    @Order(7)
    void exportConstraintsWritesTheMaximaProgram() throws Exception {
        run(() -> click(w.cmdEval));
        File program = file("program", ".mac");
        Thread t = answerNative(path(program));
        answer(OK);
        click(w.cmdExpe);
        t.join();
        String text = Files.readString(program.toPath());
        // desolve(odes,[x4(t)]) shows the ODE variable x under its mapped name x4.
        assertTrue(text.contains("Maxima commands generated") && text.contains("desolve(odes,[x4(t)])"), text);
    }

    @Test
    @Order(8)
    void reportOnTheViewButNotOnAReadOnlyOne() throws Exception {
        answer(OK);
        click(w.cmdRpt);
        // The report goes into the model's directory, together with the image it links to.
        File[] reports = dir.toFile().listFiles((d, n) -> n.startsWith("Report"));
        assertEquals(1, reports.length);
        String report = Files.readString(reports[0].toPath());
        assertTrue(report.contains("<img src=\"G-params.png\">") && new File(dir.toFile(), "G-params.png").exists(), report);

        // The read-only view must refuse with a Write Error and leave the count of reports at one.
        MainWindow ro = Main.instance.open("GUID-cv-ro");
        List<String> dialogs = new ArrayList<String>();
        answer(titleAndOK(dialogs));
        click(ro.cmdRpt);
        assertEquals(List.of("Write Error"), dialogs);
        assertEquals(1, dir.toFile().listFiles((d, n) -> n.startsWith("Report")).length);
        ro.getShell().close();
    }

    @Test
    @Order(9)
    void updateModelWritesTheValuesIntoTheFile() throws Exception {
        run(() -> click(w.cmdEval));
        Thread t = answerNative("key Tab Tab Return"); // Yes: with the calculated values
        answer(OK);
        click(w.cmdUpd);
        t.join();
        String model = Files.readString(Path.of(System.getProperty("pce.model")));
        // The attribute named b must now carry default 3, the value the evaluation computed.
        java.util.regex.Matcher b = java.util.regex.Pattern.compile("<Attribute[^>]*name=\"b\"[^>]*>").matcher(model);
        assertTrue(b.find() && b.group().contains("default=\"3\""), model);
    }

    @Test
    @Order(10)
    void refreshAndF5ReloadTheModel() throws Exception {
        // Changes the host model directly, so only a reload can show the new default in column 2.
        IRPAttribute c = (IRPAttribute)HostElement.getApplication().findByGUID("G-c");
        c.setDefaultValue("7");
        click(w.cmdRef);
        assertEquals("7", text(node("s::c"), 2));
        c.setDefaultValue("6");
        key(SWT.F5);
        assertEquals("6", text(node("s::c"), 2));
    }

    /**
     * Plots through the wizard: the graph's axes, its dependent variables, an export file.
     */
    static String plot(String var1, String var2, String... dependents) throws Exception {
        File export = file("plot", ".gnuplot");
        List<Boolean> nextEnabled = new ArrayList<Boolean>();
        Consumer<Shell> wizard = s -> {
            // The wizard is reached through the WizardDialog stored as the shell's data.
            PlotWizard wiz = (PlotWizard)((org.eclipse.jface.wizard.WizardDialog)s.getData()).getCurrentPage().getWizard();
            wiz.p1.exportFile.setText(export.toString());
            press(s, "&Next >");
            wiz.p2.cv1.setSelection(new org.eclipse.jface.viewers.StructuredSelection(var1));
            // The Next button is read three times: with a minimum that is not a number, then with
            // a single tick, then with valid ranges, which must give false, false, true.
            wiz.p2.min1.setText("one");
            wiz.p2.max1.setText("2");
            wiz.p2.nticks1.setText("3");
            nextEnabled.add(button(s, "&Next >").isEnabled());
            wiz.p2.min1.setText("1");
            wiz.p2.nticks1.setText("1");
            nextEnabled.add(button(s, "&Next >").isEnabled());
            wiz.p2.nticks1.setText("3");
            if (var2 != null) {
                wiz.p2.cv2.setSelection(new org.eclipse.jface.viewers.StructuredSelection(var2));
                wiz.p2.min2.setText("6");
                wiz.p2.max2.setText("8");
                wiz.p2.nticks2.setText("2");
            }
            nextEnabled.add(button(s, "&Next >").isEnabled());
            press(s, "&Next >");
            if (var2 == null) {
                // For a single axis, checks exactly the listed dependents and fires a check event
                // for each row it changes, since setChecked alone sends no event.
                for (org.eclipse.swt.widgets.TableItem item : wiz.p3m.tv.getTable().getItems()) {
                    if (item.getChecked() != List.of(dependents).contains(item.getData())) {
                        item.setChecked(!item.getChecked());
                        Event e = new Event();
                        e.item = item;
                        e.detail = SWT.CHECK;
                        wiz.p3m.tv.getTable().notifyListeners(SWT.Selection, e);
                    }
                }
            } else {
                wiz.p3s.cv.setSelection(new org.eclipse.jface.viewers.StructuredSelection(dependents[0]));
            }
            press(s, "&Finish");
        };
        // When no graph exists yet, a message comes before the wizard, so an extra OK is queued
        // ahead of it.
        if (w.plotSettings.getGraphNames().isEmpty()) {
            answer(OK, wizard, OK);
        } else {
            answer(wizard, OK);
        }
        run(() -> click(w.cmdPlot));
        assertEquals(List.of(false, false, true), nextEnabled);
        return Files.readString(export.toPath());
    }

    @Test
    @Order(11)
    void plotsAComputedAttributeAgainstAnInput() throws Exception {
        String script = plot("Analysis::Params::s::a", null, "Analysis::Params::s::b");
        // Three ticks from 1 to 2 give a = 1, 1.5 and 2, and b = c/a gives 6, 4 and 3.
        assertTrue(script.contains("\n1.0 6.0\n1.5 4.0\n2.0 3.0\n"), script);
    }

    @Test
    @Order(12)
    void plotsTheDifferentialEquationAgainstTime() throws Exception {
        String script = plot("time", null, "Analysis::Params::s::x");
        // The values fit exp(-t/2): at t = 1 it is 0.6065..., at 1.5 it is 0.4723... and at 2 it
        // is 0.3678....
        assertTrue(script.contains("\n1.0 0.6065306597126334\n1.5 0.4723665527410147\n2.0 0.3678794411714424\n"), script);
    }

    @Test
    @Order(13)
    void plotsASurfaceOverTwoInputs() throws Exception {
        String script = plot("Analysis::Params::s::a", "Analysis::Params::s::c", "Analysis::Params::s::b");
        // Rows are grouped by c, with a blank line between groups; at c = 8 and a = 1, b is 8.
        assertTrue(script.startsWith("set pm3d\n") && script.contains("\n1.0 6.0 6.0\n1.5 6.0 4.0\n2.0 6.0 3.0\n\n1.0 8.0 8.0\n"), script);
    }

    /** Opens the window again on a copy of the model file, so that the file is parsed afresh. */
    static String reopen() throws Exception {
        Path copy = Files.copy(Path.of(System.getProperty("pce.model")), dir.resolve("model" + System.nanoTime() + ".xml"));
        System.setProperty("pce.model", copy.toString());
        w = Main.instance.open("GUID-cv-1");
        return Files.readString(copy);
    }

    @Test
    @Order(14)
    void closingKeepsThePlotSettingsAndInputsAndEndsMaxima() throws Exception {
        // Collects the Maxima child processes before closing, so spin can watch at least one of
        // them end.
        List<ProcessHandle> maxima = ProcessHandle.current().children().filter(p -> p.info().command().orElse("").contains("maxima")).toList();
        w.getShell().close(); // plotted, but no input changed
        assertTrue(Main.instance.windows.isEmpty());
        spin(() -> maxima.stream().filter(ProcessHandle::isAlive).count() < maxima.size());
        String model = reopen();
        List<Object> shown = new ArrayList<Object>();
        answer(s -> {
            PlotWizard wiz = (PlotWizard)((org.eclipse.jface.wizard.WizardDialog)s.getData()).getCurrentPage().getWizard();
            press(s, "&Next >");
            shown.add(wiz.p2.cmb2.getText());
            press(s, "&Next >");
            shown.add(wiz.p3s.cv.getStructuredSelection().getFirstElement());
            press(s, "Cancel");
        });
        click(w.cmdPlot);
        // The reopened wizard shows the second axis and the dependent saved from the surface plot.
        assertEquals(List.of("s.c", "Analysis::Params::s::b"), shown);
        // The plot settings are stored in the model file as a HyperLink whose name begins with
        // plot.
        assertTrue(java.util.regex.Pattern.compile("<HyperLink[^>]*name=\"plot").matcher(model).find(), model);

        // A changed input must also survive closing, as the reopened window's maximum of 6 shows.
        node("s::p").getValue().setMax("6");
        w.commandChanged();
        w.getShell().close();
        reopen();
        assertEquals("6", node("s::p").getValue().getMax());
    }

    static boolean on(Thread t, Object monitor, Thread.State state) {
        // True only when the thread is in the given state on this very monitor, compared by
        // identity hash.
        java.lang.management.ThreadInfo info = java.lang.management.ManagementFactory.getThreadMXBean().getThreadInfo(t.getId());
        return info.getThreadState() == state && info.getLockInfo() != null
                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(monitor);
    }

    /**
     * Runs the window's call and gives it the evaluator's callback at the worst moment, after the
     * window's check and before its wait: a thread of its own holds the monitor until the window's
     * thread stops at it. Tells whether the window then waited for the notify that had come; the
     * wait is interrupted then.
     */
    static boolean waitsForAPastNotify(MainWindow late, Runnable callback, Runnable call) throws InterruptedException {
        Thread ui = Thread.currentThread();
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicBoolean left = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicBoolean waited = new java.util.concurrent.atomic.AtomicBoolean();
        Thread t = new Thread(() -> {
            // Holds the monitor so that the window's call blocks on entering it; the callback then
            // runs while the UI thread is still outside.
            synchronized (late.eval_m) {
                held.countDown();
                // left ends the loop if the call returns without ever blocking on the monitor.
                while (!left.get() && !on(ui, late.eval_m, Thread.State.BLOCKED)) {
                    Thread.onSpinWait();
                }
                callback.run();
            }
            // Once the monitor is released, watches for the UI thread waiting on it; a wait means
            // the notify was missed, so it is recorded and the thread is interrupted to free it.
            while (!left.get() && !waited.get()) {
                if (on(ui, late.eval_m, Thread.State.WAITING)) {
                    waited.set(true);
                    ui.interrupt();
                }
            }
        }, "callback");
        t.start();
        // The call must not start until the helper thread holds the monitor.
        held.await();
        call.run();
        left.set(true);
        t.join();
        return waited.get();
    }

    @Test
    @Order(15)
    void theEvaluatorsCallbacksEndTheWaitsEvenBeforeTheyBegin() throws Exception {
        MainWindow late = new MainWindow("GUID-cv-ro") {
            // the evaluator's own start and end notices are left out: the test gives them
            public void initialized() {
                if (Thread.currentThread().getName().equals("callback")) {
                    super.initialized();
                }
            }
            public void finalized() {
                if (Thread.currentThread().getName().equals("callback")) {
                    super.finalized();
                }
            }
        };
        late.setBlockOnOpen(false);
        late.open();
        // For both initialize and close, the window must not wait once the notify has already
        // come.
        assertFalse(waitsForAPastNotify(late, late::initialized, late::initialize), "initialize");
        assertFalse(waitsForAPastNotify(late, late::finalized, () -> late.getShell().close()), "close");
    }

    @Test
    @Order(16)
    void anUnknownGuidOpensAWindowOnTheError() {
        MainWindow none = Main.instance.open("NOPE");
        // An unknown GUID still opens a window, which shows the error in place of a tree.
        assertEquals("Unsupported Model", find(none.getShell(), CLabel.class, l -> true).getText());
        assertEquals("The constraints view could not be read.", none.errViewer.getTable().getItem(0).getText(0));
        assertFalse(none.cmdEval.isEnabled());
        none.getShell().close();
        // Closing the window removes it from the open windows.
        assertFalse(Main.instance.windows.containsKey("NOPE"));
    }
}
