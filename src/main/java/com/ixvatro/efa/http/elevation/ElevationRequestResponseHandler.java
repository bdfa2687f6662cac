package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.HashMap;

/**
 * Reads an elevation profile, {@code <efa><elevation><ElevationLength>12345.0</ElevationLength>...</elevation></efa>},
 * into the given ElevationData. The profile's values are elements named by ElevationData's
 * attribute keys (ElevationUrl, ElevationYAxisImage, ElevationLength, ElevationMinHeight, ...),
 * so the server's answers, the app's .elevation files and a trip's attributes carry them alike.
 * ElevationResponseCreator writes the same format.
 */
public class ElevationRequestResponseHandler extends EfaResponseHandler {

	private final ElevationData elevationData;

	public ElevationRequestResponseHandler(ElevationData elevationData) {
		super("elevation");
		this.elevationData = elevationData;
	}

	@Override
	protected void onElement(XmlElement element) {
		HashMap<String, String> values = new HashMap<String, String>();
		for (XmlElement value : element.getChildren()) {
			values.put(value.getName(), value.getContent() == null ? "" : value.getContent());
		}
		elevationData.fillFromAttributes(values);
	}
}
