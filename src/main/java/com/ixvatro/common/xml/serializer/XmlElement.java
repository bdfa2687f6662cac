package com.ixvatro.common.xml.serializer;

import java.util.ArrayList;

/**
 * An XML element with a name, optional text content and child elements, in order. toString()
 * gives the element as well-formed XML text, so trees written to files can be read back by a SAX
 * handler.
 */
public class XmlElement {

	private final String name;
	private String content;
	private final ArrayList<XmlElement> children = new ArrayList<XmlElement>();

	public XmlElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The text content, or null if none was set.
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void addChild(XmlElement child) {
		children.add(child);
	}

	public ArrayList<XmlElement> getChildren() {
		return children;
	}

	/**
	 * The element as XML: the content first, then the children; an element with neither is written
	 * empty ("<n/>").
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		sb.append('<').append(name);
		if (content == null && children.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (content != null) {
			escape(content, sb);
		}
		for (XmlElement child : children) {
			child.write(sb);
		}
		sb.append("</").append(name).append('>');
	}

	// Names, addresses and HTML notes may hold markup characters; escaped, they read back as text.
	private static void escape(String text, StringBuilder sb) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
			}
		}
	}
}
