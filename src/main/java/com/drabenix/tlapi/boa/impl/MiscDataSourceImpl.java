/*
 * Holds a data source's instance data as a nested map and converts between that map and XML in
 * both directions. setDataObject serializes the descriptor's instance data to an XML string and
 * parseIntoProperties turns it into the map, while setData replaces the map outright.
 * buildDataSourceConfiguration writes the map back out as an instance-data element. It uses a
 * fixed key order when the parent adapter's id is listed in TYPES, and map iteration order
 * otherwise. In the map, keys prefixed with "@" stand for XML attributes and Map values stand for
 * nested elements; the parser and the builder both rely on this.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.DataSourceInstanceData;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.MiscDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.XMLEncoder;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;


public class MiscDataSourceImpl
extends DataSourceImpl
implements MiscDataSource
{
    private Adapter m_adapterParent;
    /**
     * Keys are element names or "@"-prefixed attribute names, and values are Strings or nested
     * Maps. The map is null until setDataObject or setData runs, so building before either throws
     * NullPointerException.
     */
    private Map m_propertiesAsMap;
    /**
     * Element names in output order. The list is empty for adapters not listed in TYPES, which
     * sends buildDataSourceConfiguration down the generic path.
     */
    private List m_KeyIndices;
    /**
     * TYPES[i] pairs with m_orderings[i]: the index that getType finds in TYPES selects the row of
     * m_orderings.
     */
    private static final String[] TYPES = { "Replication" };
    private static String[][] m_orderings = new String[][] {
                    new String[] {
                    "jms-container", "jms-host", "jms-port", "user-name", "password", "queue-manager"
                    }
    };


    public MiscDataSourceImpl(String id,
                               Adapter parent,
                               DataManager dataManager)
    {
        super(id, parent, dataManager, null, null);
        m_adapterParent = parent;
        // The ordering is fixed here from the parent's id and is not recomputed later.
        m_KeyIndices = getOrdering(m_adapterParent);
    }

    public void update()
        throws BusinessObjectException
    {
        getDataManager().saveMiscDataSource(m_adapterParent, this, true);

    }

    public void setDataObject(Object dataObject)
    throws BusinessObjectException
    {
        super.setDataObject(dataObject);
        // The cast and getInstanceData sit outside the try, so a data object that is not a
        // DatasourceDescriptor surfaces as ClassCastException rather than BusinessObjectException.
        DatasourceDescriptor ddImpl = (DatasourceDescriptor) dataObject;
        DataSourceInstanceData dsid = ddImpl.getInstanceData();

        try
        {
            // The map is filled by a round trip through XML text: the instance data is marshalled
            // and then re-parsed. Any marshal or parse failure is wrapped in
            // BusinessObjectException.
            StringWriter writer = new StringWriter();
            dsid.marshal(writer);
            m_propertiesAsMap = parseIntoProperties(writer.toString());
        }
        catch (Exception e)
        {
            throw new BusinessObjectException(e);
        }
    }

    public void setData(Map dataMap)
    {
        // The map is stored by reference with no parsing, so later changes the caller makes to the
        // same map show up in the next build.
        m_propertiesAsMap = dataMap;
    }

    public String buildDataSourceConfiguration()
    throws BusinessObjectException
    {
    	// A non-empty ordering emits exactly those keys, in that order, and map entries it does
    	// not name are left out. Otherwise the whole map is written under instance-data in HashMap
    	// iteration order.
    	boolean canBeParsedByKeys = (m_KeyIndices != null && m_KeyIndices.size() != 0);
    	if (canBeParsedByKeys)
    	{
    		// construct instance-data tag and loop config using the keyIndices as follows:
    		StringBuffer rootInstanceData = new StringBuffer();
    		rootInstanceData.append("<instance-data>");
    		int len = m_KeyIndices.size();
    		for (int x = 0; x < len; ++x)
    		{
    			String key = (String)m_KeyIndices.get(x);
    			// A nested map becomes an element with attributes and children; a plain value
    			// becomes one element with escaped text.
    			if (m_propertiesAsMap.get(key) instanceof Map)
    			{
    				rootInstanceData.append(buildHeirarchicalXML(key, (Map)m_propertiesAsMap.get(key)));
    			}
    			else
    			{
    				rootInstanceData.append("<" + key + ">" + XMLEncoder.encodeXMLValue(m_propertiesAsMap.get(key)) + "</" + key + ">");
    			}
    		}
    		rootInstanceData.append("</instance-data>");
    		return rootInstanceData.toString();
    	}
    	else
    	{
    		// do the generic parse into properties
    		return buildHeirarchicalXML("instance-data", m_propertiesAsMap);
    	}
    }

	private String buildHeirarchicalXML(String key, Map value)
    {
	    // Makes two passes over the keys because every attribute must be written before '>' closes
	    // the start tag. Example: key "x" with map {"@id"="a", "host"="h"} yields <x
	    // id="a"><host>h</host></x>.
	    UnsyncStringBuffer usb = new UnsyncStringBuffer("<").append(key);
	    Iterator iter = value.keySet().iterator();
	    String elemKey = null;

	    while (iter.hasNext()) {
	    	elemKey = (String)iter.next();
	    	if (elemKey.startsWith("@"))
	        {
	        	usb.append(" ").append(elemKey.substring(1)).append("=").append("\"").append(XMLEncoder.encodeXMLValue(value.get(elemKey))).append("\"");
	        }
	    }
	    usb.append(">");
	    iter = value.keySet().iterator();
	    while (iter.hasNext()) {
	    	elemKey = (String)iter.next();
	    	if (!elemKey.startsWith("@"))
	        {
	        	if (value.get(elemKey) instanceof Map)
	        	{
        			// Recurses once per nested map, so output depth matches map depth.
        			usb.append(buildHeirarchicalXML(elemKey, (Map)value.get(elemKey)));
	        	}
	        	else
        		{
        			usb.append("<" + elemKey + ">" + XMLEncoder.encodeXMLValue(value.get(elemKey)) + "</" + elemKey + ">");
        		}
	        }
            }
	    usb.append("</").append(key).append(">");
	    return usb.toString();
    }

	/**
	 * Each child of the root becomes one map entry. A complex element becomes a nested map, a leaf
	 * element maps to its first text child, and an empty element maps to "".
	 */
	private Map parseIntoProperties(String buf) throws Exception
    {
    	Map returnMap = new HashMap();
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	// Both external-entity features are turned off so the parser does not resolve entity
    	// references to external resources.
    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	// The string is read as characters, so no byte charset is involved.
    	Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(buf)));
    	NodeList resultsNode = doc.getDocumentElement().getChildNodes();
    	for(int i=0;i<resultsNode.getLength();i++)
        {
            Node item = resultsNode.item(i);
            String key = item.getNodeName();
            // An element counts as nested when its first child is not text, when it has more than
            // one child, or when it has two or more attributes. A single attribute alone does not
            // count, so a text-only element with one attribute keeps its text but not its
            // attribute.
            if((item.getChildNodes().getLength() > 0 && item.getChildNodes().item(0).getNodeType() != Node.TEXT_NODE) ||
               item.getChildNodes().getLength() > 1 || item.getAttributes().getLength() > 1) // "id" is attribute
            {
            	returnMap.put(key, parseHeirachicalProperties(item));
            }
            else
            {
            	if (item.getChildNodes().getLength() > 0)
            	{
            		returnMap.put(key, item.getChildNodes().getLength() > 0 ? item.getChildNodes().item(0).getNodeValue() : null);
            	}
            	else
            	{
            		// An empty element such as <x/> is stored as an empty string, not null.
            		returnMap.put(key, "");
            	}
            }
        }
        return returnMap;
    }
    /**
     * Attributes go under "@" plus their name, and non-text children go under their node names.
     * Children with the same name overwrite one another, so only the last one survives.
     */
    private Map parseHeirachicalProperties(Node currNode)
    {
    	HashMap properties = new HashMap();
    	for(int i=0;i<currNode.getAttributes().getLength();i++)
        {
    		Node attr = currNode.getAttributes().item(i);
    		String key = attr.getNodeName();
    		// Only the exact name "xmlns" is skipped here; "xmlns:prefix" declarations are kept as
    		// "@xmlns:prefix".
    		if (key.equals("xmlns"))
    		{
    			// xml schema, skip over it
    		}
    		else
    		{
    			String value = attr.getNodeValue();
    			properties.put("@" + key, value == null ? "" : value);
    		}

        }

        for(int i=0;i<currNode.getChildNodes().getLength();i++)
        {
            Node item = currNode.getChildNodes().item(i);
            if (item.getNodeType() != Node.TEXT_NODE)
            {
            	String key = item.getNodeName();
            	// A child becomes a map if it is an element with non-namespace attributes, more
            	// than one child, or a non-text first child. Otherwise getTextContent supplies all
            	// of its descendant text.
            	Object value = item.getNodeType() == Node.ELEMENT_NODE && (countAttributes(item) > 0 ||
            		item.getChildNodes().getLength() > 1 || (item.getFirstChild() != null && item.getFirstChild().getNodeType() != Node.TEXT_NODE))
            		? (Object) parseHeirachicalProperties(item) : item.getTextContent();
            	properties.put(key, value == null ? "" : value);
            }
        }
        return properties;
    }

    /**
     * Counts the attributes of a node other than namespace declarations, which stored settings may
     * carry on nested elements.
     */
    private static int countAttributes(Node node)
    {
        int count = 0;
        for (int i = 0; i < node.getAttributes().getLength(); i++)
        {
            String name = node.getAttributes().item(i).getNodeName();
            if (!name.equals("xmlns") && !name.startsWith("xmlns:"))
                count++;
        }
        return count;
    }

    private List getOrdering( Adapter adapter )
    {
        // An index of -1 gives an empty list. Each call copies the row into a new ArrayList.
        int typeIndex = getType( adapter );
        String[] order = typeIndex == -1 ? new String[] { } : m_orderings[typeIndex];
        ArrayList result = new ArrayList();
        for( int i = 0; i < order.length; i++ ) result.add( order[i] );
        return result;
    }

    private int getType( Adapter adapter )
    {
        // The match is exact and case-sensitive. With one entry in TYPES, only the id
        // "Replication" returns 0; every other id returns -1.
        String adapterType = adapter.getId();

        int typeIndex = -1;
        for( int i = 0; i < TYPES.length; i++ )
        {
            if( TYPES[i].equals( adapterType ) )
            {
                typeIndex = i;
                break;
            }
        }

        return typeIndex;
    }
}
