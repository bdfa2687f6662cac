/*
 * Round-trips XmlElement text: builds p with a child n holding <, &, and quotes, plus an empty ty,
 * serialises it with toString and parses it with HttpRequest.parseXmlResponse. The handler writes
 * each element's local name in brackets and its character data, so the expected string shows that
 * the special characters come back unchanged.
 */
package com.ixvatro.common.xml.serializer;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class XmlElementTest {

	/**
	 * Saved trips are XmlElement text read back by SAX handlers that match on localName.
	 */
	@Test
	public void textReadsBackThroughTheResponseParser() {
		XmlElement root = new XmlElement("p");
		XmlElement name = new XmlElement("n");
		// Angle brackets, ampersand and double quotes all need escaping in XML text.
		name.setContent("Bahnhof <Süd> & \"Ost\"");
		root.addChild(name);
		// An empty element still fires startElement, giving the trailing [ty].
		root.addChild(new XmlElement("ty"));

		final StringBuilder read = new StringBuilder();
		HttpRequest.parseXmlResponse(root.toString().getBytes(StandardCharsets.UTF_8), new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				read.append('[').append(localName).append(']');
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// A parser may split text over several calls; appending joins the pieces back
				// together.
				read.append(ch, start, length);
			}
		});

		assertEquals("[p][n]Bahnhof <Süd> & \"Ost\"[ty]", read.toString());
	}
}
