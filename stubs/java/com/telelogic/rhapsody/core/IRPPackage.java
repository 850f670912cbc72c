// Stand-in for the modeling tool's Java API (the tool is not available here): a package.
package com.telelogic.rhapsody.core;

public interface IRPPackage extends IRPModelElement {
    String getCurrentDirectory();

    String getDescription();

    IRPProject getProject();
}
