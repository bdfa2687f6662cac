/*
 * Turns the shared model objects into XmlElement trees and back with static helpers only: each
 * toXml overload writes one object through add and element, and each read method rebuilds it
 * through child, text and the number readers. Reading is lenient about structure but not about
 * content. A missing child keeps the object's own default, while numeric text that does not parse
 * throws NumberFormatException to the caller. The write side puts numeric fields and the link and
 * line lists out always, so the read side finds them again. No state is kept between calls.
 */
package com.ixvatro.efa.http;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.CoordInfoDetails;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;

import java.util.Map;
import java.util.TreeMap;

/**
 * The pieces of the routing server's XML that several answers share: points ("p"), lines ("m"),
 * notes ("no"), tickets ("tc") and attribute lists ("attrs"). The same elements are read from the
 * server's answers and written to the app's own files, so that what is written reads back as it
 * was.
 * <p>
 * A point:
 * <pre>
 * &lt;p&gt;&lt;n&gt;name&lt;/n&gt;&lt;ty&gt;type&lt;/ty&gt;&lt;de&gt;description&lt;/de&gt;&lt;q&gt;match quality&lt;/q&gt;
 *   &lt;st&gt;&lt;t&gt;planned ms&lt;/t&gt;&lt;rt&gt;realtime ms&lt;/rt&gt;&lt;/st&gt;
 *   &lt;r&gt;&lt;id/&gt;&lt;gid/&gt;&lt;stateless/&gt;&lt;fk/&gt;&lt;omc/&gt;&lt;pc&gt;place&lt;/pc&gt;&lt;pid/&gt;&lt;a&gt;platform&lt;/a&gt;
 *     &lt;c&gt;x,y&lt;/c&gt;&lt;mt&gt;map&lt;/mt&gt;&lt;ms&gt;major mot&lt;/ms&gt;&lt;lv&gt;level&lt;/lv&gt;&lt;pvd&gt;provider&lt;/pvd&gt;&lt;oa&gt;operating area&lt;/oa&gt;&lt;/r&gt;
 *   &lt;attrs&gt;&lt;attr&gt;&lt;n&gt;key&lt;/n&gt;&lt;v&gt;value&lt;/v&gt;&lt;/attr&gt;&lt;/attrs&gt;&lt;/p&gt;
 * </pre>
 * Times are ms since the epoch. An element that is missing leaves the field at its default, and
 * null fields are not written; an element without text reads as "".
 */
public final class EfaXmlFormat {

	/**
	 * Every member is static, so no instance is ever made.
	 */
	private EfaXmlFormat() {
	}

	/**
	 * A number as text; whole numbers without a decimal point, so map coordinates read as the
	 * server writes them ("1292587,5870650").
	 */
	public static String number(double value) {
		// 1292587.0 equals its rint and is below 1e15, so it becomes "1292587", while 12.5 stays
		// "12.5". Values at or above 1e15 keep Double.toString's exponent form, such as "1.0E15".
		// NaN fails the equality, so it becomes "NaN".
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	public static XmlElement element(String name, String content) {
		XmlElement element = new XmlElement(name);
		element.setContent(content);
		return element;
	}

	/**
	 * Adds a child with the content unless the content is null.
	 */
	public static void add(XmlElement parent, String name, String content) {
		// Skipping null means the reader finds no child and leaves that field at its default,
		// rather than receiving an empty string.
		if (content != null) {
			parent.addChild(element(name, content));
		}
	}

	/**
	 * Linear scan; with several children of the same name the first one wins and the rest are
	 * ignored.
	 */
	public static XmlElement child(XmlElement parent, String name) {
		for (XmlElement child : parent.getChildren()) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The text of a child: null when there is no such child, "" when it is empty.
	 */
	public static String text(XmlElement parent, String name) {
		XmlElement child = child(parent, name);
		if (child == null) {
			return null;
		}
		// An absent child (null) is kept apart from an empty one (""), because the readers test
		// for null to decide whether to overwrite a default.
		return child.getContent() == null ? "" : child.getContent();
	}

	public static int intValue(XmlElement parent, String name, int fallback) {
		String text = text(parent, name);
		// Absent or empty text gives the fallback. Other text is trimmed and parsed, so " 7 "
		// gives 7. Text that is not a number throws NumberFormatException, which no reader here
		// catches.
		return text == null || text.length() == 0 ? fallback : Integer.parseInt(text.trim());
	}

	public static long longValue(XmlElement parent, String name, long fallback) {
		String text = text(parent, name);
		return text == null || text.length() == 0 ? fallback : Long.parseLong(text.trim());
	}

	public static double doubleValue(XmlElement parent, String name, double fallback) {
		String text = text(parent, name);
		return text == null || text.length() == 0 ? fallback : Double.parseDouble(text.trim());
	}

	/**
	 * An "attrs" element; entries sorted by key, so the same map always gives the same text.
	 */
	public static XmlElement toXml(Map<String, String> attributes) {
		XmlElement attrs = new XmlElement("attrs");
		// The TreeMap copy orders the entries by key, so {b=2, a=1} is written as a, then b. The
		// caller's map is not reordered.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(attributes).entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			XmlElement attr = new XmlElement("attr");
			attr.addChild(element("n", entry.getKey()));
			attr.addChild(element("v", entry.getValue()));
			attrs.addChild(attr);
		}
		return attrs;
	}

	/**
	 * Puts the entries of an "attrs" element into the map.
	 */
	public static void readAttributes(XmlElement attrs, Map<String, String> into) {
		// An entry lacking either "n" or "v" is skipped. When a key appears twice, the later value
		// replaces the earlier one in the map.
		for (XmlElement attr : attrs.getChildren()) {
			String name = text(attr, "n");
			String value = text(attr, "v");
			if (name != null && value != null) {
				into.put(name, value);
			}
		}
	}

	public static XmlElement toXml(Odv odv) {
		XmlElement p = new XmlElement("p");
		add(p, "n", odv.getName());
		add(p, "ty", odv.getType());
		add(p, "de", odv.getDescription());
		// Numbers are written even when they hold their defaults. They are therefore always
		// present on reading, and the fallback in intValue only matters for the server's answers.
		add(p, "q", Integer.toString(odv.getMatchQuality()));
		XmlElement st = new XmlElement("st");
		add(st, "t", Long.toString(odv.getPlannedTime()));
		add(st, "rt", Long.toString(odv.getRealTime()));
		p.addChild(st);

		XmlElement r = new XmlElement("r");
		add(r, "id", odv.getID());
		add(r, "gid", odv.getAdditionalStopInformation().globalId);
		add(r, "stateless", odv.getStatelessID());
		add(r, "fk", odv.getForeignKey());
		add(r, "omc", Integer.toString(odv.getOmc()));
		add(r, "pc", odv.getPlaceName());
		add(r, "pid", Integer.toString(odv.getPlaceID()));
		add(r, "a", odv.getPlatformString());
		// Both coordinates go into one "c" text, joined by a comma, in the whole-number form of
		// number().
		add(r, "c", number(odv.getCoordX()) + "," + number(odv.getCoordY()));
		add(r, "mt", odv.getMapName());
		add(r, "ms", Integer.toString(odv.getMajorMot()));
		add(r, "lv", Integer.toString(odv.getLevel()));
		if (odv.getCoordInfoDetails() != null) {
			add(r, "pvd", odv.getCoordInfoDetails().providerID);
			add(r, "oa", odv.getCoordInfoDetails().operatingAreaID);
		}
		p.addChild(r);
		p.addChild(toXml(odv.getAttributes()));
		return p;
	}

	public static Odv readOdv(XmlElement p) {
		XmlElement r = child(p, "r");
		// The map name is read first because Odv takes it in its constructor. Without an "r"
		// element the constructor gets null.
		Odv odv = new Odv(r == null ? null : text(r, "mt"));
		// Name and type are set only when present, so a missing element keeps whatever the
		// constructor set.
		if (text(p, "n") != null) {
			odv.setName(text(p, "n"));
		}
		if (text(p, "ty") != null) {
			odv.setType(text(p, "ty"));
		}
		// Unlike the name, the description is set unconditionally. A missing "de" therefore stores
		// null, and the same holds for gid, stateless, fk and the platform below.
		odv.setDescription(text(p, "de"));
		odv.setMatchQuality(intValue(p, "q", odv.getMatchQuality()));
		XmlElement st = child(p, "st");
		if (st != null) {
			// The current value is passed as fallback, so a missing "t" or "rt" leaves the time
			// unchanged.
			odv.setPlannedTime(longValue(st, "t", odv.getPlannedTime()));
			odv.setRealTime(longValue(st, "rt", odv.getRealTime()));
		}
		if (r != null) {
			if (text(r, "id") != null) {
				odv.setID(text(r, "id"));
			}
			odv.getAdditionalStopInformation().globalId = text(r, "gid");
			odv.setStatelessID(text(r, "stateless"));
			odv.setForeignKey(text(r, "fk"));
			odv.setOmc(intValue(r, "omc", odv.getOmc()));
			if (text(r, "pc") != null) {
				odv.setPlaceName(text(r, "pc"));
			}
			odv.setPlaceID(intValue(r, "pid", odv.getPlaceID()));
			odv.setPlatformString(text(r, "a"));
			String c = text(r, "c");
			// Requires a comma after at least one character. "1292587,5870650" becomes x 1292587.0
			// and y 5870650.0; text without a comma leaves the coordinates as they were.
			if (c != null && c.indexOf(',') > 0) {
				String[] xy = c.split(",");
				odv.setCoords(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
			}
			odv.setMajorMot(intValue(r, "ms", odv.getMajorMot()));
			odv.setLevel(intValue(r, "lv", odv.getLevel()));
			// Details are created when either child exists. The other field is then null, matching
			// what toXml writes when that ID is null.
			if (child(r, "pvd") != null || child(r, "oa") != null) {
				CoordInfoDetails details = new CoordInfoDetails();
				details.providerID = text(r, "pvd");
				details.operatingAreaID = text(r, "oa");
				odv.setCoordInfoDetails(details);
			}
		}
		XmlElement attrs = child(p, "attrs");
		if (attrs != null) {
			readAttributes(attrs, odv.getAttributes());
		}
		return odv;
	}

	public static XmlElement toXml(Line line) {
		XmlElement m = new XmlElement("m");
		add(m, "n", line.getName());
		add(m, "nu", line.getNumber());
		// Mode and sub-mode are written as numbers every time. The string fields after them are
		// written only when they are not null.
		add(m, "ty", Integer.toString(line.getMotType()));
		add(m, "sty", Integer.toString(line.getSubMot()));
		add(m, "des", line.getDestination());
		add(m, "de", line.getDescription());
		add(m, "dct", line.getDirection());
		add(m, "li", line.getId());
		add(m, "br", line.getBranch());
		add(m, "ne", line.getNet());
		add(m, "su", line.getExtension());
		add(m, "pr", line.getProject());
		return m;
	}

	public static Line readLine(XmlElement m) {
		Line line = new Line();
		if (text(m, "n") != null) {
			line.setName(text(m, "n"));
		}
		if (text(m, "nu") != null) {
			line.setNumber(text(m, "nu"));
		}
		line.setMotType(intValue(m, "ty", line.getMotType()));
		line.setSubMot(intValue(m, "sty", line.getSubMot()));
		if (text(m, "des") != null) {
			line.setDestination(text(m, "des"));
		}
		if (text(m, "de") != null) {
			line.setDescription(text(m, "de"));
		}
		if (text(m, "dct") != null) {
			line.setDirection(text(m, "dct"));
		}
		if (text(m, "li") != null) {
			line.setId(text(m, "li"));
		}
		if (text(m, "br") != null) {
			line.setBranch(text(m, "br"));
		}
		if (text(m, "ne") != null) {
			line.setNet(text(m, "ne"));
		}
		if (text(m, "su") != null) {
			line.setExtension(text(m, "su"));
		}
		if (text(m, "pr") != null) {
			line.setProject(text(m, "pr"));
		}
		return line;
	}

	public static XmlElement toXml(Note note) {
		XmlElement no = new XmlElement("no");
		add(no, "hd", note.getHeader());
		add(no, "tx", note.getText());
		add(no, "pri", note.getPriority());
		XmlElement links = new XmlElement("lks");
		// Both the "lks" and "lns" containers are always added, even when empty, so readNote
		// simply iterates over zero children.
		for (Link link : note.getLinks()) {
			XmlElement lk = new XmlElement("lk");
			add(lk, "n", link.getLabel());
			add(lk, "url", link.getUrl());
			links.addChild(lk);
		}
		no.addChild(links);
		XmlElement lines = new XmlElement("lns");
		for (Line line : note.getConcernedLines()) {
			lines.addChild(toXml(line));
		}
		no.addChild(lines);
		return no;
	}

	public static Note readNote(XmlElement no) {
		Note note = new Note();
		if (text(no, "hd") != null) {
			note.setHeader(text(no, "hd"));
		}
		note.setText(text(no, "tx"));
		note.setPriority(text(no, "pri"));
		XmlElement links = child(no, "lks");
		if (links != null) {
			for (XmlElement lk : links.getChildren()) {
				// Each child becomes a Link whatever its name. A missing label or url gives null
				// in that place.
				note.getLinks().add(new Link(text(lk, "n"), text(lk, "url")));
			}
		}
		XmlElement lines = child(no, "lns");
		if (lines != null) {
			for (XmlElement m : lines.getChildren()) {
				note.getConcernedLines().add(readLine(m));
			}
		}
		return note;
	}

	public static XmlElement toXml(Ticket ticket) {
		XmlElement tc = new XmlElement("tc");
		add(tc, "n", ticket.getKey());
		// The fare is written with Float.toString, so 2.9f becomes "2.9", and readTicket parses it
		// back with Float.parseFloat.
		add(tc, "fa", Float.toString(ticket.getFare()));
		add(tc, "cur", ticket.getCurrency());
		add(tc, "u", ticket.getUnits());
		add(tc, "un", ticket.getUnitName());
		add(tc, "net", ticket.getTrafficNetworkId());
		return tc;
	}

	public static Ticket readTicket(XmlElement tc) {
		Ticket ticket = new Ticket();
		if (text(tc, "n") != null) {
			ticket.setKey(text(tc, "n"));
		}
		String fare = text(tc, "fa");
		// An absent or empty fare leaves the Ticket's default fare in place instead of failing to
		// parse.
		if (fare != null && fare.length() > 0) {
			ticket.setFare(Float.parseFloat(fare));
		}
		if (text(tc, "cur") != null) {
			ticket.setCurrency(text(tc, "cur"));
		}
		// Units, unit name and network id are set unconditionally, so absent elements store null.
		ticket.setUnits(text(tc, "u"));
		ticket.setUnitName(text(tc, "un"));
		ticket.setTrafficNetworkId(text(tc, "net"));
		return ticket;
	}
}
