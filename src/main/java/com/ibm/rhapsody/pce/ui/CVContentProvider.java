package com.ibm.rhapsody.pce.ui;

import com.ibm.rhapsody.pce.Main;
import com.ibm.rhapsody.pce.model.Node;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The constraints view's tree: the model's diagrams, and under each node its children (the
 * binding connectors too in debug mode).
 */
public class CVContentProvider implements ITreeContentProvider {

    public Object[] getElements(Object input) {
        return ((List<?>)input).toArray();
    }

    public Object[] getChildren(Object parent) {
        if (parent instanceof Node) {
            return ((Node)parent).getChildren(Main.DEBUG).toArray();
        }
        return new Object[0];
    }

    public Object getParent(Object element) {
        return null;
    }

    public boolean hasChildren(Object element) {
        return element instanceof Node && ((Node)element).hasChildren();
    }
}
