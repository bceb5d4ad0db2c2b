package com.galroto.ccf.ui.schemageneration;

import com.galroto.ccf.ui.core.GenericArtifact;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes, for the layout of one repository, the files a MapForce design is built on:
 * <ul>
 * <li>the repository schema (XSD): a root element {@value #REPOSITORY_ROOT} carrying the
 * top-level attributes, with one optional child element per field, named by the field's XML
 * name;</li>
 * <li>the XSLT from the generic artifact format to that schema: each {@code field} element of
 * the artifact becomes the element of its field, the top-level attributes are copied;</li>
 * <li>the XSLT from that schema back to the generic artifact format.</li>
 * </ul>
 * Fields of the artifact are matched by their {@code fieldName} attribute, elements by local
 * name, so the generic artifact may carry a namespace.
 */
public class CCFSchemaAndXSLTFileGenerator {

    /** Name of the repository document's root element. */
    public static final String REPOSITORY_ROOT = "artifact"; //$NON-NLS-1$

    private static final String XSD_PREFIX = "xs:"; //$NON-NLS-1$

    private static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform"; //$NON-NLS-1$

    private static final String XSL_PREFIX = "xsl:"; //$NON-NLS-1$

    /**
     * Writes the repository schema and the two XSLTs of one side of a mapping. Existing files are
     * overwritten.
     *
     * @param layout
     *            the repository's layout
     * @param artifactToSchemaXsl
     *            target of the generic artifact to repository schema XSLT
     * @param schemaToArtifactXsl
     *            target of the repository schema to generic artifact XSLT
     * @param repositorySchemaXsd
     *            target of the repository schema
     * @param isSourceSystem
     *            whether the repository is the source of the direction (noted in the files)
     * @throws Exception
     *             if a file cannot be built or written
     */
    public void generate(GenericArtifact layout, File artifactToSchemaXsl, File schemaToArtifactXsl,
            File repositorySchemaXsd, boolean isSourceSystem) throws Exception {
        String side = isSourceSystem ? "source" : "target"; //$NON-NLS-1$ //$NON-NLS-2$
        write(createSchema(layout, side), repositorySchemaXsd);
        write(createArtifactToSchemaXslt(layout, side), artifactToSchemaXsl);
        write(createSchemaToArtifactXslt(layout, side), schemaToArtifactXsl);
    }

    /**
     * @param layout
     *            a repository layout
     * @param side
     *            "source" or "target", noted in a comment
     * @return the repository schema
     * @throws Exception
     *             if the document cannot be built
     */
    Document createSchema(GenericArtifact layout, String side) throws Exception {
        Document document = newDocument();
        document.appendChild(document.createComment(" Repository schema (" + side + " side) ")); //$NON-NLS-1$ //$NON-NLS-2$
        Element schema = document.createElementNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, XSD_PREFIX + "schema"); //$NON-NLS-1$
        schema.setAttribute("elementFormDefault", "qualified"); //$NON-NLS-1$ //$NON-NLS-2$
        document.appendChild(schema);
        Element root = xsd(schema, "element"); //$NON-NLS-1$
        root.setAttribute("name", REPOSITORY_ROOT); //$NON-NLS-1$
        Element complexType = xsd(root, "complexType"); //$NON-NLS-1$
        Element sequence = xsd(complexType, "sequence"); //$NON-NLS-1$
        for (GenericArtifact.Field field : layout.getFields()) {
            Element element = xsd(sequence, "element"); //$NON-NLS-1$
            element.setAttribute("name", field.getXmlName()); //$NON-NLS-1$
            element.setAttribute("type", XSD_PREFIX + getSchemaType(field.getValueType())); //$NON-NLS-1$
            element.setAttribute("minOccurs", "0"); //$NON-NLS-1$ //$NON-NLS-2$
            if (field.isMultiValue()) {
                element.setAttribute("maxOccurs", "unbounded"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            Element annotation = xsd(element, "annotation"); //$NON-NLS-1$
            Element documentation = xsd(annotation, "documentation"); //$NON-NLS-1$
            StringBuilder text = new StringBuilder(field.getFriendlyName());
            text.append(" (").append(field.getName()).append(')'); //$NON-NLS-1$
            if (!field.getValues().isEmpty()) {
                text.append(" Values: ").append(field.getValues()); //$NON-NLS-1$
            }
            documentation.setTextContent(text.toString());
        }
        for (String attribute : layout.getTopLevelAttributes().keySet()) {
            Element element = xsd(complexType, "attribute"); //$NON-NLS-1$
            element.setAttribute("name", attribute); //$NON-NLS-1$
            element.setAttribute("type", XSD_PREFIX + "string"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return document;
    }

    /**
     * @param layout
     *            a repository layout
     * @param side
     *            "source" or "target", noted in a comment
     * @return the XSLT from the generic artifact format to the repository schema
     * @throws Exception
     *             if the document cannot be built
     */
    Document createArtifactToSchemaXslt(GenericArtifact layout, String side) throws Exception {
        Document document = newDocument();
        Element template = createStylesheet(document, " Generic artifact to repository schema (" + side + " side) "); //$NON-NLS-1$ //$NON-NLS-2$
        template.setAttribute("match", "/*[local-name()='artifact']"); //$NON-NLS-1$ //$NON-NLS-2$
        Element root = document.createElement(REPOSITORY_ROOT);
        template.appendChild(root);
        copyTopLevelAttributes(layout, root);
        for (GenericArtifact.Field field : layout.getFields()) {
            Element forEach = xsl(root, "for-each"); //$NON-NLS-1$
            forEach.setAttribute("select", "*[local-name()='field'][@fieldName=" //$NON-NLS-1$ //$NON-NLS-2$
                    + quote(field.getName()) + "]"); //$NON-NLS-1$
            Element element = document.createElement(field.getXmlName());
            forEach.appendChild(element);
            xsl(element, "value-of").setAttribute("select", "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return document;
    }

    /**
     * @param layout
     *            a repository layout
     * @param side
     *            "source" or "target", noted in a comment
     * @return the XSLT from the repository schema to the generic artifact format
     * @throws Exception
     *             if the document cannot be built
     */
    Document createSchemaToArtifactXslt(GenericArtifact layout, String side) throws Exception {
        Document document = newDocument();
        Element template = createStylesheet(document, " Repository schema to generic artifact (" + side + " side) "); //$NON-NLS-1$ //$NON-NLS-2$
        template.setAttribute("match", "/" + REPOSITORY_ROOT); //$NON-NLS-1$ //$NON-NLS-2$
        Element root = document.createElement(GenericArtifact.ARTIFACT);
        template.appendChild(root);
        copyTopLevelAttributes(layout, root);
        for (GenericArtifact.Field field : layout.getFields()) {
            Element forEach = xsl(root, "for-each"); //$NON-NLS-1$
            forEach.setAttribute("select", field.getXmlName()); //$NON-NLS-1$
            Element element = document.createElement(GenericArtifact.FIELD);
            element.setAttribute(GenericArtifact.FIELD_NAME, field.getName());
            element.setAttribute(GenericArtifact.FIELD_VALUE_TYPE, field.getValueType());
            forEach.appendChild(element);
            xsl(element, "value-of").setAttribute("select", "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return document;
    }

    /**
     * @param valueType
     *            a layout value type
     * @return the matching XML schema type name, "string" for any type not known
     */
    static String getSchemaType(String valueType) {
        if (GenericArtifact.TYPE_INTEGER.equals(valueType)) {
            return "integer"; //$NON-NLS-1$
        } else if (GenericArtifact.TYPE_DOUBLE.equals(valueType)) {
            return "double"; //$NON-NLS-1$
        } else if (GenericArtifact.TYPE_DATE.equals(valueType)) {
            return "date"; //$NON-NLS-1$
        } else if (GenericArtifact.TYPE_DATE_TIME.equals(valueType)) {
            return "dateTime"; //$NON-NLS-1$
        } else if (GenericArtifact.TYPE_BOOLEAN.equals(valueType)) {
            return "boolean"; //$NON-NLS-1$
        }
        return "string"; //$NON-NLS-1$
    }

    /**
     * Adds a stylesheet root to the empty document and returns its one template.
     */
    private Element createStylesheet(Document document, String comment) {
        document.appendChild(document.createComment(comment));
        Element stylesheet = document.createElementNS(XSL_NS, XSL_PREFIX + "stylesheet"); //$NON-NLS-1$
        stylesheet.setAttribute("version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
        document.appendChild(stylesheet);
        Element output = xsl(stylesheet, "output"); //$NON-NLS-1$
        output.setAttribute("method", "xml"); //$NON-NLS-1$ //$NON-NLS-2$
        output.setAttribute("indent", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
        return xsl(stylesheet, "template"); //$NON-NLS-1$
    }

    /**
     * Makes the result element copy each top-level attribute of the input's root.
     */
    private void copyTopLevelAttributes(GenericArtifact layout, Element resultRoot) {
        for (String attribute : layout.getTopLevelAttributes().keySet()) {
            xsl(resultRoot, "copy-of").setAttribute("select", "@" + attribute); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    private static Element xsd(Element parent, String localName) {
        Element element = parent.getOwnerDocument().createElementNS(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                XSD_PREFIX + localName);
        parent.appendChild(element);
        return element;
    }

    private static Element xsl(Element parent, String localName) {
        Element element = parent.getOwnerDocument().createElementNS(XSL_NS, XSL_PREFIX + localName);
        parent.appendChild(element);
        return element;
    }

    /**
     * @return the text as an XPath string literal
     */
    private static String quote(String text) {
        if (text.indexOf('\'') == -1) {
            return "'" + text + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (text.indexOf('"') == -1) {
            return "\"" + text + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        }
        StringBuilder concat = new StringBuilder("concat("); //$NON-NLS-1$
        String[] parts = text.split("'", -1); //$NON-NLS-1$
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                concat.append(", \"'\", "); //$NON-NLS-1$
            }
            concat.append('\'').append(parts[i]).append('\'');
        }
        return concat.append(')').toString();
    }

    private static Document newDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    private static void write(Document document, File file) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); //$NON-NLS-1$ //$NON-NLS-2$
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }
}
