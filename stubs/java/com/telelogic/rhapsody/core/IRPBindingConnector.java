// Stand-in for the modeling tool's Java API (the tool is not available here): a binding connector.
package com.telelogic.rhapsody.core;

public interface IRPBindingConnector extends IRPModelElement {
    /** The attribute or constraint parameter at end 1 or 2. */
    IRPAttribute getEnd(int end);

    /** The part or constraint property through which end 1 or 2 is reached. */
    IRPPart getEndPart(int end);
}
