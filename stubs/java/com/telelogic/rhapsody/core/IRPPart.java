// Stand-in for the modeling tool's Java API (the tool is not available here): a part or a constraint property, an instance of a block.
package com.telelogic.rhapsody.core;

public interface IRPPart extends IRPModelElement {
    /** The block (or constraint block) typing the instance. */
    IRPModelElement getBlock();
}
