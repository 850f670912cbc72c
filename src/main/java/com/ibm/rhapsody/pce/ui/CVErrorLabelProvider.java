/*
 * Supplies the error table's text and no images. Column 0 shows the error's own toString, and any
 * other column shows the element text that the main window translates for the error.
 */
package com.ibm.rhapsody.pce.ui;

import com.ibm.rhapsody.pce.core.IPCEError;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * The error table's columns: Message and Element.
 */
public class CVErrorLabelProvider extends LabelProvider implements ITableLabelProvider {
    protected MainWindow window;

    public CVErrorLabelProvider(MainWindow w) {
        window = w;
    }

    public Image getColumnImage(Object element, int column) {
        return null;
    }

    public String getColumnText(Object element, int column) {
        if (column == 0) {
            return element.toString();
        }
        return window.translate((IPCEError)element);
    }
}
