package com.ibm.rhapsody.pce;

import com.ibm.rhapsody.pce.ui.MainWindow;
import com.telelogic.rhapsody.core.HostElement;
import com.telelogic.rhapsody.core.IRPApplication;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The program the host starts with the GUID of a constraints view: one window per view, until
 * the windows are closed.
 */
public class Main {
    /**
     * Shows the binding connectors in the tree (system property pce.debug).
     */
    public static boolean DEBUG = Boolean.getBoolean("pce.debug");

    /**
     * The host's shell to open the windows on; null when started on its own.
     */
    public static Shell parent = null;

    public static IRPApplication rhp;

    public static Main instance;

    /**
     * The open windows by the GUID of their constraints view.
     */
    public Map<String, MainWindow> windows = new HashMap<String, MainWindow>();

    public static void main(String[] args) {
        Display display = Display.getDefault();
        rhp = HostElement.getApplication();
        instance = new Main();
        for (String guid : args) {
            instance.open(guid);
        }
        while (!instance.windows.isEmpty()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    /**
     * Opens a window on the constraints view and starts its evaluator.
     */
    public MainWindow open(String guid) {
        MainWindow w = new MainWindow(guid);
        windows.put(guid, w);
        w.setBlockOnOpen(false);
        w.open();
        w.initialize();
        return w;
    }

    public static void pn(String str) {
        System.out.println(str);
    }

    public static void pnt(String str) {
        System.out.println(new Date() + " " + str);
    }

    /**
     * The folder offered for data files: the host project's folder of the shell's window.
     */
    public static File getHome(Shell shell) {
        for (MainWindow w : instance.windows.values()) {
            if (w.getShell() == shell) {
                return new File(w.getRhpModel().getCurrentDirectory());
            }
        }
        return null;
    }
}
