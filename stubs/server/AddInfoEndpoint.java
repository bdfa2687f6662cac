package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The additional information (disruption notes), {@code /ultralite/XML_ADDINFO_REQUEST} (see
 * AddInfoRequest): the stand-in's current notes, or with filterInfoID=.. (given once per note)
 * only the notes of those ids. Answered as {@code <efa><ai><no>...</no>...</ai></efa>}, each
 * note in EfaXmlFormat's form with its reference links ("lks") and the lines it concerns
 * ("lns"). The date filters of the request are not needed: all notes are current.
 */
final class AddInfoEndpoint implements HttpHandler {

	static final String PATH = "/ultralite/XML_ADDINFO_REQUEST";

	/** id, header, text (HTML), priority, concerned line ("" for none). */
	private static final String[][] NOTES = {
			{ "1", "S2: replacement buses between Pasing and Hauptbahnhof",
					"<p>Because of track works, buses replace the S2 between Pasing and Hauptbahnhof.</p>", "high", "S2" },
			{ "2", "Marienplatz: lift to the platforms out of service",
					"<p>Please use the lift at Odeonsplatz.</p>", "normal", "" } };

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		List<String> ids = new ArrayList<String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("filterInfoID=")) {
					ids.add(pair.substring("filterInfoID=".length()));
				}
			}
		}
		EfaXml xml = new EfaXml().open("efa").open("ai");
		for (String[] note : NOTES) {
			if (!ids.isEmpty() && !ids.contains(note[0])) {
				continue;
			}
			xml.open("no").element("hd", note[1]).element("tx", note[2]).element("pri", note[3]);
			xml.open("lks").open("lk").element("n", "Details");
			xml.element("url", "https://www.transit.example/disruptions/" + note[0]).close("lk").close("lks");
			xml.open("lns");
			if (note[4].length() > 0) {
				xml.open("m").element("n", note[4]).element("nu", note[4]).element("ty", EfaTrips.MOT_TRAIN);
				xml.element("li", note[4]).element("br", "01").element("ne", "mvv").close("m");
			}
			xml.close("lns").close("no");
		}
		xml.close("ai").close("efa").send(exchange);
	}
}
