package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The map tiles, {@code /tiles/{zoom}/{x / 100}/{y / 100}/{x}_{y}} (an extension such as ".png"
 * may follow): small generated images, a plain square per tile with its border and its name, in a
 * colour of its zoom level. The grid is the one TileLayerConfigEndpoint describes: Mercator tiles
 * of 256 pixels, zoom level z of it being level z + 3 of the common web map grid. Tiles outside
 * the grid are answered with 404, as the tile servers do.
 */
final class TileEndpoint implements HttpHandler {

	static final String PATH = "/tiles/";
	static final int TILE_SIZE = 256;
	static final int LEVELS = 20;
	/** Half the width of the Mercator world in metres. */
	static final double HALF_WORLD = 20037508.342789244;
	/** The latitude where the square Mercator world map ends, north and south. */
	static final double MAX_LATITUDE = 85.0511287798066;
	/** Tiles that share a directory along each axis. */
	private static final int TILES_PER_DIRECTORY = 100;
	private static final Pattern TILE = Pattern.compile("(\\d+)/(\\d+)/(\\d+)/(\\d+)_(\\d+)(\\.\\w+)?");

	/** Map units (metres at the equator) per pixel at a zoom level. */
	static double resolution(int zoom) {
		return 2 * HALF_WORLD / TILE_SIZE / Math.pow(2, zoom + 3);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Matcher tile = TILE.matcher(exchange.getRequestURI().getPath().substring(PATH.length()));
		if (!tile.matches()) {
			EfaXml.error(exchange, 404, "no such tile");
			return;
		}
		int zoom = Integer.parseInt(tile.group(1));
		long x = Long.parseLong(tile.group(4));
		long y = Long.parseLong(tile.group(5));
		long columns = zoom < LEVELS ? 1L << (zoom + 3) : 0;
		if (x >= columns || y >= columns || Long.parseLong(tile.group(2)) != x / TILES_PER_DIRECTORY
				|| Long.parseLong(tile.group(3)) != y / TILES_PER_DIRECTORY) {
			EfaXml.error(exchange, 404, "no such tile");
			return;
		}
		BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(0.25f + zoom / 40f, 0.15f, 0.95f));
		g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, TILE_SIZE - 1, TILE_SIZE - 1);
		g.drawString(zoom + "/" + x + "/" + y, 8, 20);
		g.dispose();
		EfaXml.png(exchange, image);
	}
}
