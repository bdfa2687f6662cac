package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.xml.serializer.XmlElement;

import java.util.Map;
import java.util.TreeMap;

/**
 * Writes an elevation profile in the format that ElevationRequestResponseHandler reads (the
 * routing server's elevation answer), e.g. for the .elevation file of a stored trip. Only known
 * values are written; the images are stored apart.
 */
public class ElevationResponseCreator {

	private final ElevationData elevationData;

	public ElevationResponseCreator(ElevationData elevationData) {
		this.elevationData = elevationData;
	}

	public XmlElement toXml() {
		XmlElement root = new XmlElement("efa");
		XmlElement elevation = new XmlElement("elevation");
		// Sorted, so that the same profile always gives the same text.
		for (Map.Entry<String, String> value : new TreeMap<String, String>(elevationData.toAttributes()).entrySet()) {
			XmlElement element = new XmlElement(value.getKey());
			element.setContent(value.getValue());
			elevation.addChild(element);
		}
		root.addChild(elevation);
		return root;
	}
}
