package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A fixed web page of the region's web site: the message of the day at {@link #MESSAGE_OF_THE_DAY}
 * (the app's MessageOfTheDay_URL; it closes the screen through an mdv://close link and offers a
 * mail link with a subject), and a privacy statement at {@link #PRIVACY} for a Privacy_URL. A HEAD
 * request gets the headers only, as PrivacyPage's check asks.
 */
final class PageEndpoint implements HttpHandler {

	static final String MESSAGE_OF_THE_DAY = "/fileadmin/mediapool/rrp-message-of-the-day/motd_rrp_de.html";
	static final String PRIVACY = "/privacy.html";

	private final String page;

	private PageEndpoint(String page) {
		this.page = page;
	}

	static PageEndpoint messageOfTheDay() {
		return new PageEndpoint("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>Message of the day</title></head>\n"
				+ "<body>\n<h1>Welcome</h1>\n"
				+ "<p>Spring is here: the new cycle paths along the river are open and in the planner.</p>\n"
				+ "<p>Tell us what you think: <a href=\"mailto:support@transit.example?subject=Feedback\">write to us</a></p>\n"
				+ "<p><a href=\"mdv://close\">Close</a></p>\n</body>\n</html>\n");
	}

	static PageEndpoint privacy() {
		return new PageEndpoint("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>Privacy</title></head>\n"
				+ "<body>\n<h1>Privacy</h1>\n"
				+ "<p>The planner sends the places you search for to the routing server and keeps nothing about you there.</p>\n"
				+ "</body>\n</html>\n");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
