/*
 * Error for a constraints view that can't be read. A non-null package is named in the message and
 * attached as the error's object; a null package gives neither.
 */
package com.ibm.rhapsody.pce.ui;

import com.ibm.rhapsody.pce.core.PCEError;
import com.telelogic.rhapsody.core.IRPPackage;

/**
 * A constraints view the window can't read.
 */
public class ModelError extends PCEError {

    public ModelError(IRPPackage pkg) {
        super(pkg == null ? "The constraints view could not be read." : "The constraints view " + pkg.getName() + " could not be read.",
                pkg == null ? new Object[0] : new Object[] {pkg});
    }
}
