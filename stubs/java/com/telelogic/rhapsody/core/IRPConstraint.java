// Stand-in for the modeling tool's Java API (the tool is not available here): a constraint.
package com.telelogic.rhapsody.core;

public interface IRPConstraint extends IRPModelElement {
    String getSpecification();
}
