package com.drabenix.xquery.compile.types;

/**
 * An XQuery sequence type as written, such as <code>xs:string</code>, <code>element(a)*</code>
 * or <code>node()?</code>.
 */
public class SequenceType {
	private static final String[] NODE_TESTS = {
		"node(", "element(", "attribute(", "document-node(", "text(", "comment(",
		"processing-instruction(", "namespace-node(", "schema-element(", "schema-attribute(" };

	private final String m_text;
	private final boolean m_isNode;
	private final boolean m_mayBeMultiple;

	/**
	 * @param text the type as written.
	 */
	public SequenceType(String text) {
		m_text = text.trim();
		String itemType = m_text;
		char last = itemType.isEmpty() ? ' ' : itemType.charAt(itemType.length() - 1);
		m_mayBeMultiple = last == '*' || last == '+';
		if (last == '*' || last == '+' || last == '?') {
			itemType = itemType.substring(0, itemType.length() - 1).trim();
		}
		// A parenthesised item type, such as (element())*, is judged by what is inside.
		while (itemType.startsWith("(") && itemType.endsWith(")")) {
			itemType = itemType.substring(1, itemType.length() - 1).trim();
		}
		itemType = itemType.replaceAll("\\s+\\(", "(");
		boolean isNode = false;
		for (String test : NODE_TESTS) {
			isNode |= itemType.startsWith(test);
		}
		m_isNode = isNode;
	}

	/**
	 * @return true when the items are nodes.
	 */
	public boolean isNode() {
		return m_isNode;
	}

	/**
	 * @return true when the type allows more than one item (occurrence * or +).
	 */
	public boolean mayBeMultiple() {
		return m_mayBeMultiple;
	}

	/**
	 * @return the type as written.
	 */
	@Override
	public String toString() {
		return m_text;
	}
}
