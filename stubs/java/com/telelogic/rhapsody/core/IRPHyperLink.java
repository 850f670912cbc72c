// Stand-in for the modeling tool's Java API (the tool is not available here): a hyperlink element.
package com.telelogic.rhapsody.core;

public interface IRPHyperLink extends IRPModelElement {
    void setDisplayOption(char option, String text);

    void setURL(String url);
}
