/*
 * Part of the stand-in for the database server's protocol: writes query results in the binary
 * result format that com.drabenix.tlapi.handler.Unmarshaller reads. The stand-in server calls it.
 */
package com.drabenix.standin.protocol;

import com.drabenix.xml.io.Marshalling;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.basex.io.serial.SerialMethod;
import org.basex.io.serial.Serializer;
import org.basex.io.serial.SerializerOptions;
import org.basex.query.QueryException;
import org.basex.query.value.item.Item;
import org.basex.query.value.item.QNm;
import org.basex.query.value.node.ANode;
import org.basex.query.value.type.AtomType;
import org.basex.query.value.type.NodeType;
import org.basex.query.value.type.Type;
import org.basex.util.Atts;
import org.basex.util.Token;

/**
 * Writes a result stream: header (PROTOCOL_HEADER, version 00 01 00 00, charset "UTF-8"), then per
 * item a separator 7FFF, the name definitions the item needs and its node or atomic packets.
 * <p>
 * Packet choice: element, attribute, text, comment, PI, namespace, document, atomic value, name,
 * error and warning only. Whitespace text goes as text. Atomic xs:base64Binary/xs:hexBinary go as
 * atomic values (types 11/28) with their lexical form; binary documents can be sent with
 * {@link #writeBinary(byte[])}.
 * <p>
 * Strings are packed as a UTF-16 unit count and CESU-8 bytes. Text, comment and attribute values
 * go in fragments of at most 1024 bytes (the SAX consumers decode in 1024-byte slices), atomic
 * values in fragments of at most 32767 characters; a fragment never splits a surrogate pair.
 * <p>
 * Warnings written before the first item precede the first separator (the first next() takes
 * them); later ones go into the current item. An error starts an item of its own, so next()
 * throws it.
 */
public class ResultWriter
{
	private static final int FRAGMENT_BYTES = 1024;
	private static final int MAX_CHARS = 32767;

	private final DataOutputStream m_out;
	private final Map<String, Integer> m_names = new HashMap<>();
	private final List<Map<String, String>> m_scopes = new ArrayList<>();
	private Function<String, String> m_uriMapper = Function.identity();
	private boolean m_headerWritten;

	public ResultWriter(OutputStream out)
	{
		m_out = new DataOutputStream(out);
	}

	/**
	 * Maps the document URIs (document packets) BaseX reports to those given back to the client.
	 */
	public void setUriMapper(Function<String, String> mapper)
	{
		m_uriMapper = mapper != null ? mapper : Function.identity();
	}

	/**
	 * Writes one item: a node with its whole subtree, or an atomic value with its type code.
	 * Functions, maps and arrays are written as xs:string in their adaptive serialisation.
	 */
	public void writeItem(Item item) throws IOException
	{
		header();
		m_out.writeShort(0x7FFF);
		try
		{
			if (item instanceof ANode)
			{
				ANode node = (ANode) item;
				defineNames(node);
				m_scopes.clear();
				writeNode(node, 0);
			}
			else if (item.type instanceof AtomType)
				writeFragments(0x0010, -1, (short) typeCode(item.type), Token.string(item.string(null)));
			else
				writeFragments(0x0010, -1, (short) 48, adaptive(item));
		}
		catch (QueryException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Writes a binary item (packet 0012) without a name, e.g. a binary document.
	 */
	public void writeBinary(byte[] data) throws IOException
	{
		header();
		m_out.writeShort(0x7FFF);
		int pos = 0;
		do
		{
			int len = Math.min(MAX_CHARS, data.length - pos);
			boolean more = pos + len < data.length;
			m_out.writeShort(0x0012 | (more ? 0x8000 : 0));
			m_out.writeInt(0);
			writeString("");
			m_out.writeShort(0);
			m_out.writeShort(len);
			m_out.write(data, pos, len);
			pos += len;
		}
		while (pos < data.length);
	}

	/**
	 * Writes an error; the client's next() (or the execute) throws it with this code.
	 */
	public void writeError(String code, String message) throws IOException
	{
		header();
		m_out.writeShort(0x7FFF);
		m_out.writeShort(0x7FE9);
		writeString(code != null ? code : "");
		writeString(message != null ? message : "");
	}

	/**
	 * Writes a warning, which the client adds to the result set's (and statement's) warnings.
	 */
	public void writeWarning(String code, String message) throws IOException
	{
		header();
		m_out.writeShort(0x7FEA);
		writeString(code != null ? code : "");
		writeString(message != null ? message : "");
	}

	/**
	 * Ends the stream (an empty result still gets its header) and flushes.
	 */
	public void close() throws IOException
	{
		header();
		m_out.flush();
	}

	private void header() throws IOException
	{
		if (!m_headerWritten)
		{
			m_headerWritten = true;
			m_out.write(Marshalling.PROTOCOL_HEADER);
			m_out.write(new byte[] { 0, 1, 0, 0 });
			writeString("UTF-8");
		}
	}

	/* name packets for every element and attribute name of the subtree not yet defined */
	private void defineNames(ANode node) throws IOException
	{
		Type t = node.type;
		if (t == NodeType.ELEMENT || t == NodeType.ATTRIBUTE)
			nameCode(node.qname());
		if (t == NodeType.ELEMENT)
			for (ANode a : node.attributeIter())
				nameCode(a.qname());
		if (t == NodeType.ELEMENT || t == NodeType.DOCUMENT_NODE || t == NodeType.DOCUMENT_NODE_ELEMENT)
			for (ANode c : node.childIter())
				defineNames(c);
	}

	private int nameCode(QNm name) throws IOException
	{
		String uri = Token.string(name.uri());
		String local = Token.string(name.local());
		String key = uri + '\u0000' + local;
		Integer code = m_names.get(key);
		if (code == null)
		{
			code = m_names.size() + 1;
			if (code > Short.MAX_VALUE)
				throw new IOException("too many names in one result");
			m_names.put(key, code);
			m_out.writeShort(0x7FFD);
			m_out.writeShort(code);
			writeString(uri.isEmpty() ? null : uri);
			writeString(local);
		}
		return code;
	}

	private void writeNode(ANode node, int depth) throws IOException
	{
		Type t = node.type;
		if (t == NodeType.DOCUMENT_NODE || t == NodeType.DOCUMENT_NODE_ELEMENT)
		{
			m_out.writeShort(0x0009);
			byte[] base = node.baseURI();
			writeString(base == null || base.length == 0 ? null : m_uriMapper.apply(Token.string(base)));
			for (ANode c : node.childIter())
				writeNode(c, 0);
		}
		else if (t == NodeType.ELEMENT)
			writeElement(node, depth);
		else if (t == NodeType.ATTRIBUTE)
		{
			QNm name = node.qname();
			writeAttribute(name, prefixOf(name), Token.string(node.string()), depth);
		}
		else if (t == NodeType.TEXT)
			writeFragments(0x0003, depth, -1, Token.string(node.string()));
		else if (t == NodeType.COMMENT)
			writeFragments(0x0008, depth, -1, Token.string(node.string()));
		else if (t == NodeType.PROCESSING_INSTRUCTION)
		{
			String data = Token.string(node.string());
			m_out.writeShort(0x0007);
			m_out.writeInt(0);
			m_out.writeShort(depth);
			writeString(Token.string(node.name()));
			writeString(data.isEmpty() ? "" : " ");
			writeString(data);
		}
		else if (t == NodeType.NAMESPACE_NODE)
		{
			String prefix = Token.string(node.name());
			writeNamespace(prefix, Token.string(node.string()), depth);
		}
	}

	private void writeElement(ANode node, int depth) throws IOException
	{
		QNm name = node.qname();
		String prefix = Token.string(name.prefix());
		m_out.writeShort(0x0001 | (node.hasChildren() ? 0 : 0x8000));
		m_out.writeInt(0);
		m_out.writeShort(depth);
		m_out.writeShort(nameCode(name));
		m_out.writeShort(0);
		writeString(prefix.isEmpty() ? null : prefix);

		/* namespaces declared here, and those the element's and attributes' names need */
		Map<String, String> scope = new HashMap<>(m_scopes.isEmpty() ? Map.of() : m_scopes.get(m_scopes.size() - 1));
		Map<String, String> decls = new LinkedHashMap<>();
		Atts ns = node.namespaces();
		for (int i = 0; ns != null && i < ns.size(); i++)
			declare(scope, decls, Token.string(ns.name(i)), Token.string(ns.value(i)));
		declare(scope, decls, prefix, Token.string(name.uri()));
		List<ANode> atts = new ArrayList<>();
		for (ANode a : node.attributeIter())
		{
			atts.add(a.finish());
			QNm an = a.qname();
			if (an.hasPrefix())
				declare(scope, decls, Token.string(an.prefix()), Token.string(an.uri()));
		}
		for (Map.Entry<String, String> e : decls.entrySet())
			writeNamespace(e.getKey(), e.getValue(), depth + 1);
		for (ANode a : atts)
		{
			QNm an = a.qname();
			writeAttribute(an, prefixOf(an), Token.string(a.string()), depth + 1);
		}

		m_scopes.add(scope);
		for (ANode c : node.childIter())
			writeNode(c, depth + 1);
		m_scopes.remove(m_scopes.size() - 1);
	}

	private static void declare(Map<String, String> scope, Map<String, String> decls, String prefix, String uri)
	{
		if (!"xml".equals(prefix) && !scope.getOrDefault(prefix, "").equals(uri))
		{
			scope.put(prefix, uri);
			decls.put(prefix, uri);
		}
	}

	private static String prefixOf(QNm name)
	{
		return name.hasPrefix() ? Token.string(name.prefix()) : null;
	}

	private void writeNamespace(String prefix, String uri, int depth) throws IOException
	{
		m_out.writeShort(0x000D);
		m_out.writeInt(0);
		writeString(prefix == null || prefix.isEmpty() ? null : prefix);
		writeString(uri);
		m_out.writeShort(depth);
		m_out.writeShort(0);
	}

	private void writeAttribute(QNm name, String prefix, String value, int depth) throws IOException
	{
		int code = nameCode(name);
		int[] cuts = cuts(value, FRAGMENT_BYTES, MAX_CHARS);
		for (int i = 0, start = 0; i < cuts.length; start = cuts[i++])
		{
			m_out.writeShort(0x0002 | (i < cuts.length - 1 ? 0x8000 : 0));
			m_out.writeInt(0);
			m_out.writeShort(depth);
			m_out.writeShort(code);
			m_out.writeShort(0);
			writeString(prefix);
			writeString(value.substring(start, cuts[i]));
			m_out.writeShort(0);
		}
	}

	/*
	 * Text-like packets (depth >= 0: i32, i16 depth, str) and atomic values (depth < 0: i16 type,
	 * str), split into continuation fragments.
	 */
	private void writeFragments(int code, int depth, int type, String value) throws IOException
	{
		int[] cuts = cuts(value, depth < 0 ? Integer.MAX_VALUE : FRAGMENT_BYTES, MAX_CHARS);
		for (int i = 0, start = 0; i < cuts.length; start = cuts[i++])
		{
			m_out.writeShort(code | (i < cuts.length - 1 ? 0x8000 : 0));
			if (depth >= 0)
			{
				m_out.writeInt(0);
				m_out.writeShort(depth);
			}
			else
				m_out.writeShort(type);
			writeString(value.substring(start, cuts[i]));
		}
	}

	/* fragment ends: at most maxBytes CESU-8 bytes and maxChars units each, no split surrogate pair */
	private static int[] cuts(String s, int maxBytes, int maxChars)
	{
		List<Integer> ends = new ArrayList<>();
		int start = 0, bytes = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int n = c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
			boolean pair = Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1));
			int need = pair ? 6 : n, units = pair ? 2 : 1;
			if (i > start && (bytes + need > maxBytes || i - start + units > maxChars))
			{
				ends.add(i);
				start = i;
				bytes = 0;
			}
			bytes += need;
			if (pair)
				i++;
		}
		ends.add(s.length());
		int[] r = new int[ends.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = ends.get(i);
		return r;
	}

	/* packed string: i16 UTF-16 unit count (-1 = null), then each unit in 1, 2 or 3 bytes */
	private void writeString(String s) throws IOException
	{
		if (s == null)
		{
			m_out.writeShort(-1);
			return;
		}
		if (s.length() > MAX_CHARS)
			throw new IOException("string too long for one packet");
		m_out.writeShort(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < 0x80)
				m_out.write(c);
			else if (c < 0x800)
			{
				m_out.write(0xC0 | c >> 6);
				m_out.write(0x80 | c & 0x3F);
			}
			else
			{
				m_out.write(0xE0 | c >> 12);
				m_out.write(0x80 | c >> 6 & 0x3F);
				m_out.write(0x80 | c & 0x3F);
			}
		}
	}

	private static String adaptive(Item item) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SerializerOptions options = new SerializerOptions();
		options.set(SerializerOptions.METHOD, SerialMethod.ADAPTIVE);
		try (Serializer ser = Serializer.get(bytes, options))
		{
			ser.serialize(item);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/* the client's type codes (XQuerySAXHandler.NAMES); types without a slot take their base type */
	private static int typeCode(Type type)
	{
		AtomType[] types = { AtomType.ANY_TYPE, AtomType.ANY_SIMPLE_TYPE, AtomType.ANY_ATOMIC_TYPE,
				AtomType.UNTYPED_ATOMIC, null, null, null, null, null, AtomType.ANY_URI, AtomType.BASE64_BINARY,
				AtomType.BOOLEAN, AtomType.BYTE, AtomType.DATE, AtomType.DATE_TIME, AtomType.DAY_TIME_DURATION,
				AtomType.DECIMAL, AtomType.DOUBLE, AtomType.DURATION, null, AtomType.ENTITY, AtomType.FLOAT,
				AtomType.G_DAY, AtomType.G_MONTH, AtomType.G_MONTH_DAY, AtomType.G_YEAR, AtomType.G_YEAR_MONTH,
				AtomType.HEX_BINARY, AtomType.ID, AtomType.IDREF, null, AtomType.INT, AtomType.INTEGER,
				AtomType.LANGUAGE, AtomType.LONG, AtomType.NAME, AtomType.NCNAME, AtomType.NEGATIVE_INTEGER,
				AtomType.NMTOKEN, null, AtomType.NON_NEGATIVE_INTEGER, AtomType.NON_POSITIVE_INTEGER,
				AtomType.NORMALIZED_STRING, AtomType.NOTATION, AtomType.POSITIVE_INTEGER, AtomType.QNAME,
				AtomType.SHORT, AtomType.STRING, AtomType.TIME, AtomType.TOKEN, AtomType.UNSIGNED_BYTE,
				AtomType.UNSIGNED_INT, AtomType.UNSIGNED_LONG, AtomType.UNSIGNED_SHORT,
				AtomType.YEAR_MONTH_DURATION };
		for (int i = 0; i < types.length; i++)
			if (types[i] == type)
				return i + 1;
		AtomType[] bases = { AtomType.DATE_TIME, AtomType.INTEGER, AtomType.DECIMAL, AtomType.STRING,
				AtomType.DURATION };
		int[] codes = { 15, 33, 17, 48, 19 };
		for (int i = 0; i < bases.length; i++)
			if (type.instanceOf(bases[i]))
				return codes[i];
		return 3;
	}
}
