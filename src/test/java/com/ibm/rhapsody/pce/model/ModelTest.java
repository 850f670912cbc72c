/*
 * Checks Model against a sample XML model read through the host layer. Loading builds the diagram
 * tree with its values, toPCEData feeds an evaluator, and save and updateModel write inputs, plot
 * settings and values back. load() copies the file to a fresh temporary name and points the
 * pce.model property at it, so writes never reach the sample or another test. file() reads that
 * property back so a test can reload what was written. Values are found by path under
 * Analysis::Params in the first diagram.
 */
package com.ibm.rhapsody.pce.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rhapsody.pce.core.CommandKind;
import com.ibm.rhapsody.pce.core.DirectionKind;
import com.ibm.rhapsody.pce.core.EvaluatorFactory;
import com.ibm.rhapsody.pce.core.IEvaluator;
import com.ibm.rhapsody.pce.core.IEvaluatorObserver;
import com.ibm.rhapsody.pce.core.IPCEData;
import com.ibm.rhapsody.pce.core.IPCEError;
import com.ibm.rhapsody.pce.core.TypeKind;
import com.ibm.rhapsody.pce.core.Variable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sample model through the host stand-in, each test on its own copy of the file.
 */
public class ModelTest {
    private static final Path SAMPLE = Path.of("stubs/sample-model.xml");

    @TempDir
    Path dir;

    /** Points the host at a new copy of the file and loads the view from it. */
    private Model load(Path file, String guid) throws IOException {
        // nanoTime keeps copy names distinct when one test loads several times, as the save and
        // update tests do.
        Path copy = Files.copy(file, dir.resolve(System.nanoTime() + ".xml"));
        System.setProperty("pce.model", copy.toString());
        Model model = new Model();
        // Load errors go into a fresh list that is not checked.
        model.load(guid, new ArrayList<IPCEError>());
        return model;
    }

    private static Path file() {
        return Path.of(System.getProperty("pce.model"));
    }

    private static Variable var(Model model, String path) {
        return value(model, path).getValue();
    }

    /**
     * The path is relative to Analysis::Params: "s::a" finds Analysis::Params::s::a.
     */
    private static ValueNode value(Model model, String path) {
        return model.getDiagrams().get(0).findValue("Analysis::Params::" + path);
    }

    private static List<String> names(List<Object> nodes) {
        return nodes.stream().map(o -> ((Node) o).getName()).collect(Collectors.toList());
    }

    @Test
    void treeHoldsTheDiagramWithOriginalValues() throws IOException {
        Model model = load(SAMPLE, "GUID-cv-1");
        assertEquals("Analysis", model.getName());
        Diagram d = model.getContents().get(0);
        assertEquals("Analysis::Params", d.getFullPath());
        assertEquals("G-params", d.getGraphNode().getGraphicalProperty("GUID").getValue());
        assertEquals(List.of("decay", "doubler", "s", "sizing"), names(d.getChildrenSorted(false)));
        assertEquals(8, d.getChildren(true).size() - d.getChildren(false).size());
        Node s = d.find("Analysis::Params::s");
        assertEquals("Part", s.getTypeName());
        assertEquals("G-params.0", s.getGraphNode().getGraphicalProperty("GUID").getValue());
        assertEquals(List.of("a", "b", "c", "p", "x", "k", "u", "w"), names(s.getChildren(false)));
        Node sizing = d.find("Analysis::Params::sizing");
        assertEquals("Constraint Property", sizing.getTypeName());
        // A constraint property lists its constraints, product and limit, before its parameters.
        assertEquals(List.of("product", "limit", "a", "b", "c", "p"), names(sizing.getChildren(false)));
        Constraint limit = (Constraint) d.find("Analysis::Params::sizing::limit");
        assertEquals("p >= b", limit.getOriginalValue());
        assertEquals("p >= b", limit.getValue().getExpression());

        ValueNode a = value(model, "s::a");
        assertTrue(a instanceof Attribute);
        assertEquals("2", a.getOriginalValue());
        assertEquals("2", a.getValue().getValue());
        assertEquals(CommandKind.FIX, a.getValue().getCommandKind());
        assertEquals(TypeKind.REAL, a.getValue().getTypeKind());
        assertEquals(ValueNode.Source.MODEL, a.getSource());
        assertEquals(CommandKind.BLANK, var(model, "s::b").getCommandKind());
        Variable p = var(model, "s::p");
        // Joins the fields with spaces to check value 4, minimum 1, maximum 5 and command FIX in
        // one assertion.
        assertEquals("4 1 5 FIX", p.getValue() + " " + p.getMin() + " " + p.getMax() + " " + p.getCommandKind());
        ValueNode w = value(model, "doubler::w");
        assertTrue(w instanceof ConstraintParameter);
        assertEquals("Constraint Parameter", w.getTypeName());
        assertEquals("doubler.w", w.getLongDisplayName());
        // A constraint parameter carries no value in the model, so its original value is null.
        assertNull(w.getOriginalValue());
    }

    @Test
    void preparedDataUnifiesBoundVariables() throws IOException, InterruptedException {
        Model model = load(SAMPLE, "GUID-cv-1");
        List<IPCEError> errors = new ArrayList<IPCEError>();
        IPCEData data = model.toPCEData(errors);
        assertEquals(List.of(), errors);
        IEvaluator evaluator = EvaluatorFactory.getInstance().create();
        Semaphore started = new Semaphore(0);
        evaluator.setObserver(new IEvaluatorObserver() {
            public void initialized() { started.release(); }
            public void fatalErrorOccurred() { started.release(); }
            public void executed() { }
            public void finalized() { }
        });
        try {
            // As the window does, the data is set once the CAS has started or failed to.
            started.tryAcquire(10, TimeUnit.SECONDS);
            evaluator.setPceData(data);
            evaluator.prepare();
            assertEquals(List.of(), evaluator.getErrors());
            int n = 0;
            for (var i = data.getUnifiedVariable(); i.hasNext(); i.next()) {
                n++;
            }
            // Eight unified variables remain after binding, with s::b and sizing::b sharing one.
            assertEquals(8, n);
            assertSame(var(model, "s::b").getUnifiedVariable(), var(model, "sizing::b").getUnifiedVariable());
            assertEquals(2, data.getNumEquations());
            assertEquals(1, data.getNumODEs());
            assertEquals(1, data.getNumUnknowns());
            assertEquals(DirectionKind.OUT, var(model, "doubler::w").getDirectionKind());
            // translate maps the first constraint property in the data back to its model node,
            // which here is sizing.
            assertEquals("sizing", model.translate(data.getConstraintProperty().next()).getName());
        } finally {
            evaluator.terminate();
        }
    }

    @Test
    void savedInputsAndPlotSettingsComeBackOnLoad() throws IOException {
        Model model = load(SAMPLE, "GUID-cv-1");
        Path file = file();
        ValueNode b = value(model, "s::b");
        b.getValue().setValue("7");
        b.getValue().setMax("9");
        b.getValue().setCommandKind(CommandKind.FIX);
        // Marks b as user input, which save stores and the reload restores.
        b.setSource(ValueNode.Source.USER);
        model.setPlotSettings("graph\n\tx");
        model.save();

        Model again = load(file, "GUID-cv-1");
        b = value(again, "s::b");
        Variable v = b.getValue();
        // The double space is the empty minimum: only the value, maximum and command were set.
        assertEquals("7  9 FIX", v.getValue() + " " + v.getMin() + " " + v.getMax() + " " + v.getCommandKind());
        assertEquals(ValueNode.Source.USER, b.getSource());
        // b still has no original value after the reload, because the user's value is kept apart
        // from it.
        assertNull(b.getOriginalValue());
        // p's maximum from the model survives the save.
        assertEquals("5", var(again, "s::p").getMax());
        assertEquals("graph\n\tx", again.getPlotSettings());
    }

    @Test
    void updateWritesFixedValuesAndComputedOnesWhenAsked() throws IOException {
        Model model = load(SAMPLE, "GUID-cv-1");
        Path file = file();
        var(model, "s::a").setValue("5");
        // b gets a value only on its unified variable, as a computed result would.
        var(model, "s::b").getUnifiedVariable().setValue("3");
        // By default only fixed values are written: a's new value reaches memory and the file,
        // while b's computed value does not.
        model.updateModel();
        assertEquals("5", value(model, "s::a").getOriginalValue());
        Model written = load(file, "GUID-cv-1");
        assertEquals("5", value(written, "s::a").getOriginalValue());
        assertNull(value(written, "s::b").getOriginalValue());

        // With this flag set, the next update also writes b's computed value 3.
        model.setIncludeCalcValuesInMdlUpdate(true);
        model.updateModel();
        assertEquals("3", value(load(file, "GUID-cv-1"), "s::b").getOriginalValue());
    }

    @Test
    void readOnlyViewCannotBeUpdated() throws IOException {
        // GUID-cv-ro names a read-only view in the sample, while the same file under GUID-cv-1
        // allows updates.
        Model model = load(SAMPLE, "GUID-cv-ro");
        assertTrue(model.isReadOnly());
        assertFalse(model.checkUpdateModel());
        assertTrue(load(SAMPLE, "GUID-cv-1").checkUpdateModel());
    }
}
