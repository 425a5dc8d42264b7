package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.JavaFunction;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.xml.XMLEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements the <code>JavaFunction</code> interface and provides instances 
 * of this class a variety of additional methods for creating and registering a Java function. 
 * These Java functions are useful for implementing queries.
 */
public class JavaFunctionProxy extends AbstractProxy implements JavaFunction 
{
	/**
	 * Created empty in the constructor and filled by register().
	 */
	private final Document m_descriptor;  // xml function descriptor
	private String m_desc;
	private Hashtable m_data;
	
	public JavaFunctionProxy(String name, Server server) throws ParserConfigurationException {
		super(name);
		m_descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// The server supplies the data manager before any registration call.
		server.provideDataManager(this);
	}
	
	private Hashtable getData() {
		if (m_data == null)
			m_data = new Hashtable();
		return m_data;
	}
	
	/**
	 * Replaces the registration data from which the function descriptor is built.
	 */
	public void setDataObject(Map dataObject) {
		// register() reads m_data directly, so this must be called first. Hashtable rejects null
		// keys and values, so a map containing either throws.
		getData().clear();
		getData().putAll(dataObject);
	}
	
	protected void loadImpl() throws BusinessObjectException {
		// nothing to load
	}

	/**
	 * This methods returns the description of the Java function as a String.
	 */
	public String getDescription() throws BusinessObjectException {
		return m_desc;
	}

	/**
	 * This methods sets the description of the Java function as a String.
	 */
	public void setDescription(String description) throws BusinessObjectException {
		m_desc = description;
	}

	/**
	 * Refresh, update and delete are no-ops for Java functions.
	 */
	public void refresh() throws BusinessObjectException {
		// not supported
	}

	public void update() throws BusinessObjectException {
		// not supported
	}
	
	public void delete() throws BusinessObjectException {
		// not supported
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.JavaFunction#getDescriptor()
	 */
	public Document getDescriptor() {
		return m_descriptor;
	}
	
	public void register() throws BusinessObjectException {
		// build xml function descriptor from currently held data in m_data
		Document doc = createJFDescriptor();
		// 4096 is only the starting capacity; the buffer grows as needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
		writeXMLToStream(doc, bos);
		// m_id was just set from "jfReg.1_id" by createJFDescriptor, so the function is registered
		// under that id.
		getDataManager().registerJavaFunction(m_id, bos.toString());
	}
	
	/**
	 * Creates an XML Document that describes this JavaFunction which is stored in m_descriptor
	 */
	private Document createJFDescriptor() {
		// id (required)
		String id = (String)m_data.get("jfReg.1_id"); // we assume this isn't null
			// Checked only when assertions are enabled.
			assert(id != null && id.length() != 0);
			// assign m_id after it's been checked for errors
		m_id = id;
		
		//desc
		String desc = (String)m_data.get("jfReg.1_desc");
		// Overwrites any description set through setDescription with the registration data.
		m_desc = desc == null ? "" : desc;
		// set up the function descriptor header info
		Element root = m_descriptor.createElement("function-descriptor");

		// Children follow the attributes in a fixed order: documentation, policy, classpaths, then
		// functions.
		setFDAttributes(root, m_data);

		// set up the doc tag for comments
		root.appendChild(getDocumentation(m_data));

		// set up the policy tags for each group/security restriction
		Element policy = getGroupPermissions(m_data);
		if (policy != null)
			root.appendChild(policy);

		// set up the classpath tags for each classpath defined in the reg wiz
		Element[] classpaths = getClassPaths(m_data);
		if (classpaths != null && classpaths.length != 0) {
			for (int i = 0; i < classpaths.length; ++i)
				root.appendChild(classpaths[i]);
		}
		// set up the function tag
		Element[] functionNodes = getJavaFunctions(m_data);
		if (functionNodes != null && functionNodes.length != 0) {
			for (int i = 0; i < functionNodes.length; ++i)
				root.appendChild(functionNodes[i]);
		}
		if (m_descriptor.getDocumentElement() != null)
			m_descriptor.removeChild(m_descriptor.getDocumentElement());
		m_descriptor.appendChild(root);
		return m_descriptor;
	}

	private Element[] getJavaFunctions(Hashtable data) {
		// "jfSignature" must be present; each entry is a HashMap describing one function.
		ArrayList signatures = (ArrayList)data.get("jfSignature");
		Element[] retVal = new Element[signatures.size()];
		for (int i = 0; i < signatures.size(); ++i) {
			Element fct = m_descriptor.createElement("function");
			HashMap sig = (HashMap)signatures.get(i);
			String name = (String)sig.get("name");
			String bName = (String)sig.get("jfReg.2_name");
			
			fct.setAttribute("package", (String)sig.get("package"));
			// Only the simple class name is kept; for example, "com.x.Foo" becomes "Foo".
			fct.setAttribute("class", stripPackaging((String)sig.get("class_name")));
			fct.setAttribute("name", name);
			// The bound-name attribute is left out when empty.
			if (bName != null && bName.length() != 0)
				fct.setAttribute("bound-name", bName);
			
			// documentation
			String desc = (String)sig.get("jfReg.functionDescription");
			Element doc = m_descriptor.createElement("documentation");
			doc.appendChild(m_descriptor.createTextNode(desc));
			fct.appendChild(doc);
			
			Element java = m_descriptor.createElement("java");
			java.setAttribute("return", (String)sig.get("jfReturns"));
			java.setAttribute("mode", (String)sig.get("jfReg.2_returnMode"));
			
			// An empty argument array gives a java element with no arg children.
			HashMap args[] = (HashMap[])sig.get("jfArguments");
			for (int j = 0, lim = args.length; j < lim; ++j) {
				Element arg = m_descriptor.createElement("arg");
				HashMap currentArg = args[j];
				arg.setAttribute("type", (String)currentArg.get("type"));
				arg.setAttribute("mode", (String)currentArg.get("jfReg.2_argMode"));
				// a blank argument name is skipped
				String aName = (String)currentArg.get("jfReg.argumentName");
				// The argument name must be present; an empty string omits the name attribute.
				if (aName.length() > 0)
					arg.setAttribute("name", aName);

				java.appendChild(arg);
			}
			fct.appendChild(java);
			
			retVal[i] = fct;
		}
		return retVal;
	}
	
	private String stripPackaging(String className) {
		// A name without a dot is returned unchanged.
		int index = className.lastIndexOf('.');
		if (index != -1) 
			className = className.substring(index + 1, className.length());
		
		return className;
	}

	private Element setFDAttributes(Element fdNode, Hashtable data) {
		String id = (String)data.get("jfReg.1_id");
		String id1 = id != null ? id : "";
		fdNode.setAttribute("id", id1);

		String auth = (String)data.get("jfReg.1_author");
		// Author and targetNamespace are left out when missing or empty; only the id attribute is
		// always written.
		if (auth != null && auth.length() != 0) 
			fdNode.setAttribute("author", auth != null ? auth : "");
		String tns = (String)data.get("jfReg.1_ns");
		if (tns != null && tns.length() != 0)
			fdNode.setAttribute("targetNamespace", tns != null ? tns : "");
		return fdNode;
	}

	private Element getDocumentation(Hashtable data) {
		Element doc = m_descriptor.createElement("documentation");
		String desc = (String)data.get("jfReg.1_desc");
		String text = desc != null ? desc : "";
		doc.appendChild(m_descriptor.createTextNode(text));
		return doc;
	}

	final Element getGroupPermissions(Hashtable data)
	{
		HashMap permissions[] = (HashMap[])data.get("jfReg.1_permiss");
		// No permissions means no policy element; otherwise there is one policy, with id "policy",
		// and one permiss per group.
		if (permissions == null || permissions.length == 0)
			return null;
		Element policy = m_descriptor.createElement("policy");
		policy.setAttribute("id", "policy");
		for (int i = 0; i < permissions.length; ++i) {
			Element permiss = m_descriptor.createElement("permiss");
			permiss.setAttribute("group", (String)permissions[i].get("name"));
			policy.appendChild(permiss);
		}
		return policy;
	}

	private Element[] getPolicies(Hashtable data)
	{
		ArrayList policyNodes = new ArrayList();
		Hashtable policies = (Hashtable)data.get("jfReg.1_policies");
		// Hashtable keys come in no fixed order, so the policy order can vary; null group names
		// are skipped.
		for (Enumeration polNodes = policies.keys(); polNodes.hasMoreElements(); )
		{
			String polName = (String)polNodes.nextElement();
			Element policy = m_descriptor.createElement("policy");
			policy.setAttribute("id", polName);
			List groups = (List)policies.get(polName);
			for (int j = 0; j < groups.size(); ++j) {
				String groupName = (String)groups.get(j);
				if (groupName != null) {
					Element permiss = m_descriptor.createElement("permiss");
					permiss.setAttribute("group", groupName);
					policy.appendChild(permiss);
				}
			}
			policyNodes.add(policy);
		}
		return (Element[])policyNodes.toArray(new Element[0]);
	}

	private Element[] getClassPaths(Hashtable data) {
		// Returns an empty array, never null.
		Element[] retVal = new Element[0];
		List cPaths = (List)data.get("jfReg.2_classpath");
		if (cPaths == null || cPaths.size() == 0)
			return retVal;
		ArrayList temp = new ArrayList();	
		for (int i = 0, lim = cPaths.size(); i < lim; ++i) {
			Element classPath = m_descriptor.createElement("classpath");
			classPath.setAttribute("url", (String)cPaths.get(i));
			temp.add(classPath);
		}
		retVal = (Element[])temp.toArray(new Element[0]);
		return retVal;
	}

	public boolean writeXMLToStream(Document dom, OutputStream os)
	{	
		Node root = dom.getDocumentElement();
		// normalize() merges adjacent text nodes and removes empty ones, so an empty description
		// is written as "<documentation/>".
		root.normalize();
		boolean errored=false;
		try {
			errored = processNode(root, os);
			os.flush();
			// The stream is closed here, so the caller cannot write to it afterwards.
			os.close();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		return errored;
	}
	
	/**
	 * Recurses once per tree level and always returns false. Text and attribute values are
	 * written with XMLEncoder's entity references.
	 */
	public boolean processNode(Node currentNode, OutputStream os)
	{
		NamedNodeMap attrMap = currentNode.getAttributes();
		int numAttrs = attrMap != null ? attrMap.getLength() : 0;
		boolean hasAttributes = numAttrs > 0;
		
		NodeList children = currentNode.getChildNodes();
		int numChildren = children != null ? children.getLength() : 0;
		boolean hasChildren = numChildren > 0;
		
		try {
			if (currentNode.getNodeType() == Node.TEXT_NODE) {
				// getBytes() uses the platform charset, the same one
				// ByteArrayOutputStream.toString() uses when reading the bytes back.
				os.write(XMLEncoder.encodeXMLValue(currentNode.getNodeValue()).getBytes());
				return false;
			}

			os.write(("<" + currentNode.getNodeName()).getBytes());
			if (hasAttributes) {
				for (int j = 0; j < numAttrs; ++j) {
					Node attr = attrMap.item(j);
					os.write((" " + attr.getNodeName() + "=\"" + XMLEncoder.encodeXMLValue(attr.getNodeValue()) + "\"").getBytes());
				}
			}
			// An element without children is written self-closed.
			if (!hasChildren)
				os.write("/>".getBytes());
			else {
				os.write(">".getBytes());
				// write out children, if there are any
				for (int j = 0; j < numChildren; ++j)
					processNode(children.item(j), os);
				
				// write out the closing tag
				os.write(("</" + currentNode.getNodeName() + ">").getBytes());
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		return false;
	}

	/**
	 * This methods removes Java functions through the DataManager.
	 * @param targetQualifiers an Array of Strings that contain the id's of the Java functions to unregister
	 */
	public void unregister(String[] targetQualifiers) throws BusinessObjectException {
		getDataManager().unregisterJavaFunction(targetQualifiers);
	}

	public TypedArrayList listJavaFunctions(String[] the_qualifiers) throws BusinessObjectException {
		return getDataManager().listJavaFunctions(the_qualifiers);
	}
}
