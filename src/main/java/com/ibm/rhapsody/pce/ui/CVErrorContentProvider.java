package com.ibm.rhapsody.pce.ui;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * The error table's rows: the list of errors.
 */
public class CVErrorContentProvider implements IStructuredContentProvider {

    public Object[] getElements(Object input) {
        return ((List<?>)input).toArray();
    }
}
