package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * The ride companion's log upload, {@code /ultralite/HERMES_LOG_UPLOAD?file=<name>} (see
 * com.ixvatro.common.hermes.Log): a POST of one log file as text, taken and answered with 200;
 * anything else with 405.
 */
final class LogUploadEndpoint implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		exchange.getRequestBody().readAllBytes();
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
