package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A disruption or information note. The header is never null; the text (HTML) may be.
 */
public class Note implements Serializable {

	private static final long serialVersionUID = 1L;

	private String header = "";
	private String text = null;
	private String priority = null;
	private ArrayList<Link> links = new ArrayList<Link>();
	private ArrayList<Line> concernedLines = new ArrayList<Line>();

	/**
	 * The live list of lines the note is about.
	 */
	public ArrayList<Line> getConcernedLines() {
		return concernedLines;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * The live list of reference links.
	 */
	public ArrayList<Link> getLinks() {
		return links;
	}

	/**
	 * The priority exactly as the server gave it.
	 */
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
