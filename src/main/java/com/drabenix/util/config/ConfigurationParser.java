package com.drabenix.util.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads configuration settings XML into one {@link ConfigurationProperties} per instance.
 * <p>
 * The document is a <code>root</code> element (or a <code>configuration-settings</code> element
 * holding several) with <code>configurable</code> children, each with <code>instance</code>
 * children, each with <code>property</code> children. The <code>id</code> of root, configurable
 * and instance and the <code>name</code> and <code>value</code> of a property may each be an
 * attribute or a child element holding the text, as the data objects marshal them. Namespaces
 * are ignored.
 */
public class ConfigurationParser
{
    private final List<ConfigurationProperties> m_properties = new ArrayList<ConfigurationProperties>();

    /**
     * Reads the settings.
     * @param source The XML.
     * @throws ConfigurationParserException When the XML cannot be parsed, or a root, configurable,
     *         instance or property lacks its id or name.
     */
    public ConfigurationParser(InputSource source) throws ConfigurationParserException
    {
        Element document;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(source).getDocumentElement();
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            throw new ConfigurationParserException("Unreadable configuration settings: " + e.getMessage(), e);
        }

        if ("root".equals(document.getLocalName()))
        {
            readRoot(document);
        }
        else
        {
            for (Element root : children(document, "root"))
            {
                readRoot(root);
            }
        }
    }

    /**
     * @return The properties of each instance, in document order.
     */
    public List getListOfConfigurationProperties()
    {
        return m_properties;
    }

    private void readRoot(Element root) throws ConfigurationParserException
    {
        String rootId = required(root, "id");
        for (Element configurable : children(root, "configurable"))
        {
            String configurableId = required(configurable, "id");
            for (Element instance : children(configurable, "instance"))
            {
                ConfigurationProperties properties = new ConfigurationProperties(
                    rootId + "." + configurableId + "." + required(instance, "id"));
                for (Element property : children(instance, "property"))
                {
                    String value = value(property, "value");
                    properties.setProperty(required(property, "name"), (value == null) ? "" : value);
                }
                m_properties.add(properties);
            }
        }
    }

    private static String required(Element element, String name) throws ConfigurationParserException
    {
        String value = value(element, name);
        if ((value == null) || (value.length() == 0))
        {
            throw new ConfigurationParserException("Configuration settings: " + element.getLocalName() + " without " + name, null);
        }
        return value;
    }

    /**
     * Returns the named attribute, else the text of the first child element of that name, else
     * <code>null</code>.
     */
    private static String value(Element element, String name)
    {
        if (element.hasAttribute(name))
        {
            return element.getAttribute(name);
        }
        List<Element> named = children(element, name);
        return named.isEmpty() ? null : named.get(0).getTextContent();
    }

    private static List<Element> children(Element parent, String localName)
    {
        List<Element> result = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if ((child.getNodeType() == Node.ELEMENT_NODE) && localName.equals(child.getLocalName()))
            {
                result.add((Element)child);
            }
        }
        return result;
    }
}
