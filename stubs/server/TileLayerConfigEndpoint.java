package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The config file of the map's tile layer, {@code /tiles/RRP.js} (the app's
 * Map_Layer1_ConfigFile): a script that assigns one object with the tile grid of TileEndpoint in
 * the app's map coordinates (MRCV, whose y runs southwards): the tile size, the grid's top left
 * corner and the resolution of each zoom level.
 */
final class TileLayerConfigEndpoint implements HttpHandler {

	static final String PATH = "/tiles/RRP.js";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		StringBuilder js = new StringBuilder("// Tile layer of the cycle route planner's map\nvar RRP = {\n");
		js.append("\t\"tileSize\": ").append(TileEndpoint.TILE_SIZE).append(",\n");
		// The grid's corner is the north-west corner of the Mercator world map.
		double[] origin = EfaGeo.fromWgs84(TileEndpoint.MAX_LATITUDE, -180);
		js.append("\t\"origin\": [").append(origin[0]).append(", ").append(origin[1]).append("],\n");
		js.append("\t\"resolutions\": [");
		for (int zoom = 0; zoom < TileEndpoint.LEVELS; zoom++) {
			js.append(zoom == 0 ? "" : ", ").append(TileEndpoint.resolution(zoom));
		}
		js.append("]\n};\n");
		byte[] body = js.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/javascript; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
