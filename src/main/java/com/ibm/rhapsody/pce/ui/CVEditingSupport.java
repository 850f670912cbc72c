/*
 * Edits the tree's Value, Min. and Max. columns as text and the Command column through a read-only
 * combo, writing each change into the node's Variable and then notifying the model's observer.
 * getValue and setValue use the same column switch, and setValue compares the new value with
 * getValue first, so an edit that changes nothing sends no notification.
 */
package com.ibm.rhapsody.pce.ui;

import com.ibm.rhapsody.pce.core.CommandKind;
import com.ibm.rhapsody.pce.core.Variable;
import com.ibm.rhapsody.pce.model.ValueNode;

import java.util.Objects;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;

/**
 * Edits an attribute's or constraint parameter's Value (3), Min. (4), Max. (5) or Command (6),
 * and tells the model's observer.
 */
public class CVEditingSupport extends EditingSupport {
    /**
     * The Command column's choices, in the order of CommandKind.
     */
    private static final String[] COMMANDS = {"", "fix", "minimize", "maximize"};

    protected int column;

    protected CellEditor editor;

    public CVEditingSupport(TreeViewer tv, int col) {
        super(tv);
        column = col;
        // Column 6 is the Command column, and every other editable column gets a plain text
        // editor.
        if (column == 6) {
            editor = new ComboBoxCellEditor(tv.getTree(), COMMANDS, SWT.READ_ONLY);
        } else {
            editor = new TextCellEditor(tv.getTree());
        }
    }

    protected boolean canEdit(Object element) {
        return element instanceof ValueNode;
    }

    protected CellEditor getCellEditor(Object element) {
        return editor;
    }

    protected Object getValue(Object element) {
        Variable v = ((ValueNode)element).getValue();
        switch (column) {
        case 3:
            // A null value shows as an empty string, so leaving an unset field empty compares
            // equal in setValue and writes nothing.
            return Objects.toString(v.getValue(), "");
        case 4:
            return Objects.toString(v.getMin(), "");
        case 5:
            return Objects.toString(v.getMax(), "");
        default:
            // The combo editor works with item indices, so the command is returned as its ordinal,
            // which indexes COMMANDS.
            return v.getCommandKind().ordinal();
        }
    }

    protected void setValue(Object element, Object value) {
        if (value.equals(getValue(element))) {
            return;
        }
        ValueNode vn = (ValueNode)element;
        Variable v = vn.getValue();
        switch (column) {
        case 3:
            v.setValue((String)value);
            break;
        case 4:
            v.setMin((String)value);
            break;
        case 5:
            v.setMax((String)value);
            break;
        default:
            v.setCommandKind(CommandKind.values()[(Integer)value]);
        }
        // Only a typed value, min or max marks the node's source as USER, while a command change
        // leaves the source as it was.
        if (column != 6) {
            vn.setSource(ValueNode.Source.USER);
        }
        vn.getModel().getObserver().commandChanged();
    }
}
