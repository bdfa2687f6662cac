package com.ixvatro.efa.http;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.xml.serializer.XmlElement;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the handlers for the routing server's XML answers (and the app's files in the same
 * format). The elements of interest are collected whole, as XmlElement trees, and handed to
 * {@link #onElement(XmlElement)} when they end, so a subclass reads each object with its children
 * at hand. After {@link #abort()} the rest of the document is ignored.
 */
public abstract class EfaResponseHandler extends DefaultHandler {

	private final Set<String> collected;
	private final Deque<XmlElement> open = new ArrayDeque<XmlElement>();
	private final StringBuilder text = new StringBuilder();
	private volatile boolean active = true;
	private LiveUpdateListener liveListener;

	/**
	 * @param collected names of the elements to collect; one found inside another collected
	 *            element stays a child of it
	 */
	protected EfaResponseHandler(String... collected) {
		this.collected = new HashSet<String>(Arrays.asList(collected));
	}

	/**
	 * Called with each collected element once it has ended.
	 */
	protected abstract void onElement(XmlElement element);

	public void abort() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	/**
	 * Tells the live listener, if any, about an object just read.
	 */
	protected void notifyLiveListener(Object liveData) {
		LiveUpdateListener listener = liveListener;
		if (listener != null) {
			listener.onContentUpdate(this, liveData);
		}
	}

	private static String name(String localName, String qName) {
		return localName != null && localName.length() > 0 ? localName : qName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (!active) {
			return;
		}
		String name = name(localName, qName);
		if (open.isEmpty() && !collected.contains(name)) {
			return;
		}
		flushText();
		XmlElement element = new XmlElement(name);
		if (!open.isEmpty()) {
			open.peek().addChild(element);
		}
		open.push(element);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (active && !open.isEmpty()) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (!active || open.isEmpty()) {
			return;
		}
		flushText();
		XmlElement element = open.pop();
		if (open.isEmpty()) {
			onElement(element);
		}
	}

	// Text may arrive in several pieces; it belongs to the innermost open element.
	private void flushText() {
		if (text.length() > 0) {
			XmlElement element = open.peek();
			String content = element.getContent();
			element.setContent(content == null ? text.toString() : content + text);
			text.setLength(0);
		}
	}
}
