/*
 * Part of the stand-in for the database server (the real server cannot be had): the Java side of
 * the server functions for full text and validation (AdminStorage): the full-text languages and
 * the node definitions of a DTD.
 */
package com.drabenix.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.basex.util.ft.Language;
import org.basex.util.ft.Stemmer;

/**
 * Static functions the AdminStorage functions call as
 * {@code Q{java:com.drabenix.standin.AdminStorageFunctions}name(...)}.
 */
public final class AdminStorageFunctions
{
	private AdminStorageFunctions()
	{
	}

	/**
	 * The full-text languages of the server (those it can stem), one "code=Name" per language,
	 * sorted by name.
	 */
	public static String[] languages()
	{
		Map<String, String> byName = new TreeMap<>();
		for (String code : Locale.getISOLanguages())
		{
			Language l = Language.get(code);
			if (l != null && Stemmer.supportFor(l))
				byName.put(new Locale(code).getDisplayLanguage(Locale.ENGLISH), code);
		}
		List<String> out = new ArrayList<>();
		for (Map.Entry<String, String> e : byName.entrySet())
			out.add(e.getValue() + "=" + e.getKey());
		return out.toArray(new String[0]);
	}

	private static final Pattern ELEMENT = Pattern.compile("<!ELEMENT\\s+([^\\s>]+)\\s+([^>]*)>");
	private static final Pattern ATTLIST = Pattern.compile("<!ATTLIST\\s+([^\\s>]+)\\s+([^>]*)>");
	private static final Pattern ATTDEF = Pattern.compile(
			"([^\\s()|]+)\\s+(\\([^)]*\\)|[A-Z]+)\\s+(#REQUIRED|#IMPLIED|(?:#FIXED\\s+)?(?:\"[^\"]*\"|'[^']*'))");
	private static final Pattern NAME = Pattern.compile("[^\\s(),|?*+]+");

	/**
	 * The node definitions a DTD gives: its first declared element (or the named root) with the
	 * elements and attributes below it, as node elements (number, parent-node, node-type,
	 * local-name, schema-type) in a node-definitions element, parents before children.
	 */
	public static String dtdNodes(String dtd, String root)
	{
		String text = dtd.replaceAll("(?s)<!--.*?-->", "");
		Map<String, List<String>> children = new LinkedHashMap<>();
		Map<String, Boolean> textual = new LinkedHashMap<>();
		Matcher m = ELEMENT.matcher(text);
		while (m.find())
		{
			String model = m.group(2).trim();
			List<String> names = new ArrayList<>();
			if (!model.equals("EMPTY") && !model.equals("ANY"))
			{
				Matcher n = NAME.matcher(model);
				while (n.find())
					if (!n.group().equals("#PCDATA") && !names.contains(n.group()))
						names.add(n.group());
			}
			children.put(m.group(1), names);
			textual.put(m.group(1), model.contains("#PCDATA"));
		}
		Map<String, List<String>> attributes = new LinkedHashMap<>();
		m = ATTLIST.matcher(text);
		while (m.find())
		{
			List<String> list = attributes.computeIfAbsent(m.group(1), k -> new ArrayList<>());
			Matcher a = ATTDEF.matcher(m.group(2));
			while (a.find())
				list.add(a.group(1) + " " + (a.group(2).startsWith("(") ? "NMTOKEN" : a.group(2)));
		}
		StringBuilder out = new StringBuilder("<node-definitions>");
		String top = root != null && children.containsKey(root) ? root
				: children.isEmpty() ? null : children.keySet().iterator().next();
		if (top != null)
			dtdNode(out, top, -1, new int[] { 0 }, children, textual, attributes, new ArrayList<>());
		return out.append("</node-definitions>").toString();
	}

	private static void dtdNode(StringBuilder out, String name, int parent, int[] counter,
			Map<String, List<String>> children, Map<String, Boolean> textual, Map<String, List<String>> attributes,
			List<String> path)
	{
		int number = ++counter[0];
		String type = Boolean.TRUE.equals(textual.get(name)) && children.get(name).isEmpty() ? "string" : "anyType";
		node(out, number, parent, "ELEMENT", name, type);
		for (String a : attributes.getOrDefault(name, List.of()))
		{
			String[] nt = a.split(" ");
			node(out, ++counter[0], number, "ATTRIBUTE", nt[0], "CDATA".equals(nt[1]) ? "string" : nt[1]);
		}
		if (path.contains(name))
			return;
		path.add(name);
		for (String c : children.getOrDefault(name, List.of()))
			if (children.containsKey(c))
				dtdNode(out, c, number, counter, children, textual, attributes, path);
		path.remove(path.size() - 1);
	}

	private static void node(StringBuilder out, int number, int parent, String kind, String name, String type)
	{
		out.append("<node number=\"").append(number).append("\" parent-node=\"").append(parent)
				.append("\" node-type=\"").append(kind).append("\" local-name=\"").append(name)
				.append("\" schema-type=\"http://www.w3.org/2001/XMLSchema:").append(type).append("\"/>");
	}
}
