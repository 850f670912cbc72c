/*
 * Supplies icons, text and background colors for the constraints tree, choosing by the element's
 * class, so binding connectors, constraints and value nodes each fill different columns. The
 * constructor loads seven icons and one color from the tree's display, and dispose releases all of
 * them. This provider therefore owns those resources.
 */
package com.ibm.rhapsody.pce.ui;

import com.ibm.rhapsody.pce.core.CommandKind;
import com.ibm.rhapsody.pce.core.Variable;
import com.ibm.rhapsody.pce.model.Attribute;
import com.ibm.rhapsody.pce.model.Constraint;
import com.ibm.rhapsody.pce.model.ConstraintParameter;
import com.ibm.rhapsody.pce.model.Diagram;
import com.ibm.rhapsody.pce.model.Edge;
import com.ibm.rhapsody.pce.model.Node;
import com.ibm.rhapsody.pce.model.ValueNode;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The tree's columns: Name, Type, Original Value, Value, Min., Max. and Command. Cells the
 * evaluator found invalid, and constraints that don't hold, get a red background.
 */
public class CVLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
    public Image imgDiagram;
    public Image imgPart;
    public Image imgCProperty;
    public Image imgConstraint;
    public Image imgAttribute;
    public Image imgCParameter;
    public Image imgEdge;

    protected Color errorColor;

    public CVLabelProvider(TreeViewer tv) {
        Display display = tv.getControl().getDisplay();
        imgDiagram = image(display, "Diagram");
        imgPart = image(display, "Part");
        imgCProperty = image(display, "ConstraintProperty");
        imgConstraint = image(display, "Constraint");
        imgAttribute = image(display, "Attribute");
        imgCParameter = image(display, "ConstraintParameter");
        imgEdge = image(display, "BindingConnector");
        errorColor = new Color(display, 255, 160, 160);
    }

    private Image image(Display display, String name) {
        // Each icon must exist on the classpath as /icons/<name>.png.
        return new Image(display, getClass().getResourceAsStream("/icons/" + name + ".png"));
    }

    public Image getColumnImage(Object element, int column) {
        if (column != 0) {
            return null;
        }
        if (element instanceof Diagram) {
            return imgDiagram;
        } else if (element instanceof Attribute) {
            return imgAttribute;
        } else if (element instanceof ConstraintParameter) {
            return imgCParameter;
        } else if (element instanceof Constraint) {
            return imgConstraint;
        } else if (element instanceof Edge) {
            return imgEdge;
        }
        // Any other node is a part or a constraint property, and the two are told apart only by
        // the type name "Part".
        return ((Node)element).getTypeName().equals("Part") ? imgPart : imgCProperty;
    }

    public String getColumnText(Object element, int column) {
        if (element instanceof Edge) {
            // A binding connector fills only the Name column and a fixed Type label, and its other
            // columns stay empty.
            return column == 0 ? ((Edge)element).getName() : column == 1 ? "Binding Connector" : null;
        }
        Node node = (Node)element;
        switch (column) {
        case 0:
            return node.getName();
        case 1:
            return node.getTypeName();
        case 2:
            return node.getOriginalValue();
        }
        // A constraint shows its expression in the Value column and nothing under Min., Max. or
        // Command.
        if (node instanceof Constraint) {
            return column == 3 ? ((Constraint)node).getValue().getExpression() : null;
        }
        // Nodes that are neither constraints nor value nodes show only the first three columns.
        if (!(node instanceof ValueNode)) {
            return null;
        }
        Variable v = ((ValueNode)node).getValue();
        switch (column) {
        case 3:
            // a fixed variable shows its own input, the others their unified value
            return v.getCommandKind() == CommandKind.FIX ? v.getValue() : v.getUnifiedVariable().getValue();
        case 4:
            return v.getMin();
        case 5:
            return v.getMax();
        // The command name is shown in lower case, so MINIMIZE becomes minimize, and BLANK is
        // shown as an empty cell, matching the choices in the Command combo.
        default:
            return v.getCommandKind() == CommandKind.BLANK ? "" : v.getCommandKind().name().toLowerCase();
        }
    }

    public Color getBackground(Object element, int column) {
        boolean valid = true;
        if (element instanceof Constraint) {
            // A constraint turns red only in its Value column, and only when its evaluated value
            // is the string false; null or any other value counts as valid.
            valid = column != 3 || !"false".equals(((Constraint)element).getValue().getValue());
        } else if (element instanceof ValueNode) {
            Variable v = ((ValueNode)element).getValue();
            // The array is indexed by column number, so it must keep seven entries in column order
            // and column must lie in 0 to 6. Name and Original Value are always valid.
            boolean[] validColumns = {true, v.getIsValidType(), true, v.getIsValidValue(), v.getIsValidMin(), v.getIsValidMax(), v.getIsValidCommand()};
            valid = validColumns[column];
        }
        return valid ? null : errorColor;
    }

    public Color getForeground(Object element, int column) {
        return null;
    }

    public void dispose() {
        for (Image image : new Image[] {imgDiagram, imgPart, imgCProperty, imgConstraint, imgAttribute, imgCParameter, imgEdge}) {
            image.dispose();
        }
        errorColor.dispose();
        super.dispose();
    }
}
