package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the routing server's XML answers as the app reads them (EfaXmlFormat,
 * TripResponseHandler, ElevationRequestResponseHandler and the requests' handlers), in the
 * server's encoding ISO 8859-1.
 */
final class EfaXml {

	private final StringBuilder xml = new StringBuilder();

	EfaXml open(String name) {
		xml.append('<').append(name).append('>');
		return this;
	}

	EfaXml close(String name) {
		xml.append("</").append(name).append('>');
		return this;
	}

	/** An element with text; nothing for null. */
	EfaXml element(String name, Object value) {
		if (value != null) {
			open(name);
			escape(value.toString());
			close(name);
		}
		return this;
	}

	/** A number, whole ones without a decimal point. */
	static String number(double value) {
		return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
	}

	/** A point ("p") of the place list at the given times (ms; 0 for none). */
	EfaXml point(EfaPlaces.Place place, int quality, long plannedTime) {
		return point(place.id, place.name, place.type, place.town, place.townId, place.x, place.y, quality, plannedTime);
	}

	EfaXml point(String id, String name, String type, String town, int townId, double x, double y, int quality, long plannedTime) {
		open("p").element("n", name).element("ty", type).element("q", quality);
		open("st").element("t", plannedTime).close("st");
		open("r").element("id", id).element("pc", town).element("pid", townId);
		element("c", number(x) + "," + number(y)).element("mt", EfaGeo.MAP).close("r");
		return close("p");
	}

	EfaXml attributes(Map<String, String> attributes) {
		open("attrs");
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(attributes).entrySet()) {
			open("attr").element("n", entry.getKey()).element("v", entry.getValue()).close("attr");
		}
		return close("attrs");
	}

	private void escape(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<':
					xml.append("&lt;");
					break;
				case '>':
					xml.append("&gt;");
					break;
				case '&':
					xml.append("&amp;");
					break;
				default:
					xml.append(c);
			}
		}
	}

	void send(HttpExchange exchange) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + xml).getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Answers with a status and a short text, e.g. 400 for a request that lacks a point. */
	static void error(HttpExchange exchange, int status, String message) throws IOException {
		byte[] body = message.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Answers with an image as PNG. */
	static void png(HttpExchange exchange, BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody()) {
			png.writeTo(out);
		}
	}
}
