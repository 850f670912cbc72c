// Stand-in for the modeling tool (the tool is not available here): the host model is the XML file
// named by the system property pce.model. Every XML element is a model element: its tag the
// metaclass, its XML attributes the properties (name, guid, block, type, default, ...), its child
// elements the owned elements or a diagram's graph nodes (Node) and edges (Edge), whose "of" names
// the model object. The root element, the project, also serves as the application. As the tool
// keeps its model in memory between the evaluator's runs, every change (a property set, an element
// added) is written to the file at once.
package com.telelogic.rhapsody.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HostElement implements IRPApplication, IRPProject, IRPPackage, IRPHyperLink, IRPDiagram,
        IRPGraphEdge, IRPPart, IRPAttribute, IRPConstraint, IRPBindingConnector {
    private static Document doc;

    private final Element el;

    private HostElement(Element p_el) {
        el = p_el;
        el.setUserData("host", this, null);
    }

    /** The application over the file named by pce.model, read again when the property names another file. */
    public static IRPApplication getApplication() {
        String f = System.getProperty("pce.model");
        if (doc == null || !f.equals(doc.getUserData("file"))) {
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(f));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the model file " + f, e);
            }
            doc.setUserData("file", f, null);
        }
        return of(doc.getDocumentElement());
    }

    private static HostElement of(Node n) {
        if (!(n instanceof Element)) {
            return null;
        }
        Object h = n.getUserData("host");
        return h != null ? (HostElement) h : new HostElement((Element) n);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> children(String tag) {
        List<T> l = new ArrayList<T>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                l.add((T) of(n));
            }
        }
        return l;
    }

    private HostElement ref(String key) {
        return (HostElement) findByGUID(el.getAttribute(key));
    }

    public void highLightElement(IRPModelElement element) {
        System.out.println(element.getFullPathName());
    }

    public IRPModelElement findByGUID(String guid) {
        NodeList all = el.getOwnerDocument().getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute("guid") && e.getAttribute("guid").equals(guid)) {
                return of(e);
            }
        }
        return null;
    }

    public String getName() {
        return el.getAttribute("name");
    }

    public String getFullPathName() {
        HostElement owner = of(el.getParentNode());
        return owner == null || of(owner.el.getParentNode()) == null ? getName()
                : owner.getFullPathName() + "::" + getName();
    }

    /** The guid property, else the owner's GUID and the element's place in it. */
    public String getGUID() {
        if (el.hasAttribute("guid")) {
            return el.getAttribute("guid");
        }
        int i = 0;
        for (Node n = el.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            i += n instanceof Element ? 1 : 0;
        }
        return of(el.getParentNode()).getGUID() + "." + i;
    }

    public String getMetaClass() {
        return el.getTagName();
    }

    public List<IRPModelElement> getOwnedElements(String metaClass) {
        return children(metaClass);
    }

    public int isReadOnly() {
        HostElement owner = of(el.getParentNode());
        return el.getAttribute("readonly").equals("1") || owner != null && owner.isReadOnly() != 0 ? 1 : 0;
    }

    public String getProperty(String key) {
        return el.hasAttribute(key) ? el.getAttribute(key) : null;
    }

    public void setProperty(String key, String value) {
        el.setAttribute(key, value);
        save();
    }

    public IRPModelElement addNewAggr(String metaType, String name) {
        Element e = el.getOwnerDocument().createElement(metaType);
        e.setAttribute("name", name);
        el.appendChild(e);
        save();
        return of(e);
    }

    private File file() {
        return new File((String) el.getOwnerDocument().getUserData("file"));
    }

    public void save() {
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(el.getOwnerDocument()), new StreamResult(file()));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the model file " + file(), e);
        }
    }

    public String getCurrentDirectory() {
        return file().getAbsoluteFile().getParent();
    }

    public String getDescription() {
        return el.getAttribute("description");
    }

    public IRPProject getProject() {
        return of(el.getOwnerDocument().getDocumentElement());
    }

    public void setDisplayOption(char option, String text) {
        setProperty("display", text);
    }

    public void setURL(String url) {
        setProperty("url", url);
    }

    public IRPGraphicalProperty getGraphicalProperty(String name) {
        return () -> name.equals("GUID") ? getGUID() : getProperty(name);
    }

    public IRPModelElement getModelObject() {
        return ref("of");
    }

    public List<IRPGraphNode> getGraphNodes() {
        return children("Node");
    }

    public List<IRPGraphEdge> getGraphEdges() {
        return children("Edge");
    }

    /** A blank placeholder picture. */
    public void exportPicture(String fileName) throws IOException {
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", new File(fileName));
    }

    public IRPModelElement getBlock() {
        return ref("block");
    }

    public String getTypeName() {
        return el.getAttribute("type");
    }

    public String getDefaultValue() {
        return getProperty("default");
    }

    public void setDefaultValue(String value) {
        setProperty("default", value);
    }

    public String getDirection() {
        return el.getAttribute("direction");
    }

    public String getSpecification() {
        return el.getAttribute("spec");
    }

    public IRPAttribute getEnd(int end) {
        return ref("end" + end);
    }

    public IRPPart getEndPart(int end) {
        return ref("part" + end);
    }
}
