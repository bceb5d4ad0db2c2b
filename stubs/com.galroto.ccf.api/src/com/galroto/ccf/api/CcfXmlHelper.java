/* Stand-in for the connector master's client library (not the real product): XML helpers and the
 * field mapping template export format. */
package com.galroto.ccf.api;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingValueMap;
import com.galroto.ccf.api.model.FieldMappingValueMapEntry;
import com.galroto.ccf.api.model.IFieldMappingTemplate;

/**
 * XML helpers: parse text to a DOM, write a DOM as text, and the field mapping template export
 * format, which {@link CcfMasterClient#getFieldMappingLandscapeTemplates(String)} reads back:
 *
 * <pre>
 * &lt;fieldMappingTemplates&gt;
 *   &lt;fieldMappingTemplate name="..." kind="MAPPING_RULES" direction="FORWARD"&gt;
 *     &lt;rule type="DIRECT_FIELD" name="..." source="..." sourceIsTopLevelAttribute="false"
 *           target="..." targetIsTopLevelAttribute="false" valueMap="..."&gt;
 *       &lt;description&gt;...&lt;/description&gt;
 *       &lt;condition&gt;...&lt;/condition&gt;
 *       &lt;xmlContent&gt;...&lt;/xmlContent&gt;
 *     &lt;/rule&gt;
 *     &lt;valueMap name="..." hasDefault="true" defaultValue="..."&gt;
 *       &lt;entry source="..." target="..."/&gt;
 *     &lt;/valueMap&gt;
 *   &lt;/fieldMappingTemplate&gt;
 * &lt;/fieldMappingTemplates&gt;
 * </pre>
 *
 * {@code kind}, {@code direction} and {@code type} hold enum constant names. A missing attribute
 * or element stands for null (the two flags and {@code hasDefault} for false). Rules and value
 * maps keep their order.
 */
public final class CcfXmlHelper {

    private static final String TEMPLATES = "fieldMappingTemplates"; //$NON-NLS-1$
    private static final String TEMPLATE = "fieldMappingTemplate"; //$NON-NLS-1$
    private static final String RULE = "rule"; //$NON-NLS-1$
    private static final String VALUE_MAP = "valueMap"; //$NON-NLS-1$
    private static final String ENTRY = "entry"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String KIND = "kind"; //$NON-NLS-1$
    private static final String DIRECTION = "direction"; //$NON-NLS-1$
    private static final String TYPE = "type"; //$NON-NLS-1$
    private static final String SOURCE = "source"; //$NON-NLS-1$
    private static final String TARGET = "target"; //$NON-NLS-1$
    private static final String SOURCE_TOP = "sourceIsTopLevelAttribute"; //$NON-NLS-1$
    private static final String TARGET_TOP = "targetIsTopLevelAttribute"; //$NON-NLS-1$
    private static final String DESCRIPTION = "description"; //$NON-NLS-1$
    private static final String CONDITION = "condition"; //$NON-NLS-1$
    private static final String XML_CONTENT = "xmlContent"; //$NON-NLS-1$
    private static final String HAS_DEFAULT = "hasDefault"; //$NON-NLS-1$
    private static final String DEFAULT_VALUE = "defaultValue"; //$NON-NLS-1$

    private CcfXmlHelper() {
    }

    /**
     * Parses XML text (without namespace processing) into a DOM.
     *
     * @param xml the XML text
     * @return the document
     * @throws SAXException when the text is not well-formed XML
     * @throws IOException when reading fails
     * @throws ParserConfigurationException when no parser is available
     */
    public static Document createDocument(String xml)
            throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); //$NON-NLS-1$
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, ""); //$NON-NLS-1$
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        String text = xml;
        if (text.startsWith("\uFEFF")) { //$NON-NLS-1$
            text = text.substring(1);
        }
        return builder.parse(new InputSource(new StringReader(text.trim())));
    }

    /**
     * Writes a DOM as indented XML text without XML declaration.
     *
     * @param doc the document
     * @return the text
     * @throws Exception when writing fails
     */
    public static String xmlToString(Document doc) throws Exception {
        TransformerFactory factory = TransformerFactory.newDefaultInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); //$NON-NLS-1$ //$NON-NLS-2$
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Builds the export document of templates in the format described in the class comment.
     *
     * @param templates landscape and external-app templates
     * @return the document
     * @throws Exception when no document can be built
     */
    public static Document createFieldMappingTemplateDocument(List<IFieldMappingTemplate> templates)
            throws Exception {
        Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(TEMPLATES);
        doc.appendChild(root);
        for (IFieldMappingTemplate template : templates) {
            Element element = doc.createElement(TEMPLATE);
            root.appendChild(element);
            setAttribute(element, NAME, template.getName());
            setAttribute(element, KIND, template.getKind());
            setAttribute(element, DIRECTION, template.getDirection());
            if (template.getRules() != null) {
                for (FieldMappingRule rule : template.getRules()) {
                    Element ruleElement = doc.createElement(RULE);
                    element.appendChild(ruleElement);
                    setAttribute(ruleElement, TYPE, rule.getType());
                    setAttribute(ruleElement, NAME, rule.getName());
                    setAttribute(ruleElement, SOURCE, rule.getSource());
                    setAttribute(ruleElement, SOURCE_TOP, Boolean.valueOf(rule.getSourceIsTopLevelAttribute()));
                    setAttribute(ruleElement, TARGET, rule.getTarget());
                    setAttribute(ruleElement, TARGET_TOP, Boolean.valueOf(rule.getTargetIsTopLevelAttribute()));
                    setAttribute(ruleElement, VALUE_MAP, rule.getValueMap());
                    addText(ruleElement, DESCRIPTION, rule.getDescription());
                    addText(ruleElement, CONDITION, rule.getCondition());
                    addText(ruleElement, XML_CONTENT, rule.getXmlContent());
                }
            }
            if (template.getValueMaps() != null) {
                for (FieldMappingValueMap valueMap : template.getValueMaps()) {
                    Element mapElement = doc.createElement(VALUE_MAP);
                    element.appendChild(mapElement);
                    setAttribute(mapElement, NAME, valueMap.getName());
                    setAttribute(mapElement, HAS_DEFAULT, Boolean.valueOf(valueMap.hasDefault()));
                    setAttribute(mapElement, DEFAULT_VALUE, valueMap.getDefaultValue());
                    if (valueMap.getEntries() != null) {
                        for (FieldMappingValueMapEntry entry : valueMap.getEntries()) {
                            Element entryElement = doc.createElement(ENTRY);
                            mapElement.appendChild(entryElement);
                            setAttribute(entryElement, SOURCE, entry.getSource());
                            setAttribute(entryElement, TARGET, entry.getTarget());
                        }
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Reads templates written by {@link #createFieldMappingTemplateDocument(List)}.
     *
     * @param xml the export text
     * @return the templates, as landscape templates without id and parent
     * @throws Exception when the text is not an export document
     */
    static List<FieldMappingLandscapeTemplate> readFieldMappingTemplates(String xml) throws Exception {
        Element root = createDocument(xml).getDocumentElement();
        if (!TEMPLATES.equals(root.getTagName())) {
            throw new Exception("Not a field mapping template document: root element " //$NON-NLS-1$
                    + root.getTagName());
        }
        List<FieldMappingLandscapeTemplate> templates = new ArrayList<>();
        for (Element element : children(root, TEMPLATE)) {
            FieldMappingLandscapeTemplate template = new FieldMappingLandscapeTemplate();
            template.setName(attribute(element, NAME));
            String kind = attribute(element, KIND);
            template.setKind(kind == null ? null : FieldMappingKind.valueOf(kind));
            String direction = attribute(element, DIRECTION);
            template.setDirection(direction == null ? null : Directions.valueOf(direction));
            for (Element ruleElement : children(element, RULE)) {
                FieldMappingRule rule = new FieldMappingRule();
                String type = attribute(ruleElement, TYPE);
                rule.setType(type == null ? null : FieldMappingRuleType.valueOf(type));
                rule.setName(attribute(ruleElement, NAME));
                rule.setSource(attribute(ruleElement, SOURCE));
                rule.setSourceIsTopLevelAttribute(Boolean.parseBoolean(attribute(ruleElement, SOURCE_TOP)));
                rule.setTarget(attribute(ruleElement, TARGET));
                rule.setTargetIsTopLevelAttribute(Boolean.parseBoolean(attribute(ruleElement, TARGET_TOP)));
                rule.setValueMap(attribute(ruleElement, VALUE_MAP));
                rule.setDescription(text(ruleElement, DESCRIPTION));
                rule.setCondition(text(ruleElement, CONDITION));
                rule.setXmlContent(text(ruleElement, XML_CONTENT));
                template.getRules().add(rule);
            }
            for (Element mapElement : children(element, VALUE_MAP)) {
                FieldMappingValueMap valueMap = new FieldMappingValueMap();
                valueMap.setName(attribute(mapElement, NAME));
                valueMap.setHasDefault(Boolean.parseBoolean(attribute(mapElement, HAS_DEFAULT)));
                valueMap.setDefaultValue(attribute(mapElement, DEFAULT_VALUE));
                for (Element entryElement : children(mapElement, ENTRY)) {
                    FieldMappingValueMapEntry entry = new FieldMappingValueMapEntry();
                    entry.setSource(attribute(entryElement, SOURCE));
                    entry.setTarget(attribute(entryElement, TARGET));
                    valueMap.getEntries().add(entry);
                }
                template.getValueMaps().add(valueMap);
            }
            templates.add(template);
        }
        return templates;
    }

    private static void setAttribute(Element element, String name, Object value) {
        if (value != null) {
            element.setAttribute(name, value.toString());
        }
    }

    private static void addText(Element parent, String name, String value) {
        if (value != null) {
            Element element = parent.getOwnerDocument().createElement(name);
            element.appendChild(parent.getOwnerDocument().createTextNode(value));
            parent.appendChild(element);
        }
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static String text(Element parent, String name) {
        List<Element> elements = children(parent, name);
        return elements.isEmpty() ? null : elements.get(0).getTextContent();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
