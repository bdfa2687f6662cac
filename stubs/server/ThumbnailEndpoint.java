package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

/**
 * The thumbnail of a themed route, {@code /themedroutes/thumbnails/route{id}.png}: the route's line
 * drawn on a small square.
 */
final class ThumbnailEndpoint implements HttpHandler {

	static final String PATH = "/themedroutes/thumbnails/";
	private static final int SIZE = 64;

	/** The file name of the route's thumbnail, as the list names it. */
	static String name(String pathId) {
		return "route" + pathId + ".png";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String file = exchange.getRequestURI().getPath().substring(PATH.length());
		if (!file.matches("route[^/]+\\.png")) {
			EfaXml.error(exchange, 404, "no such thumbnail");
			return;
		}
		List<double[]> line = NetPathEndpoint.line(file.substring("route".length(), file.length() - ".png".length()));
		double[] a = line.get(0);
		double[] b = line.get(line.size() - 1);
		// The line fills the square, whichever way it runs.
		double scale = (SIZE - 16) / Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
		double cx = (a[0] + b[0]) / 2;
		double cy = (a[1] + b[1]) / 2;
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(232, 240, 225));
		g.fillRect(0, 0, SIZE, SIZE);
		g.setColor(new Color(46, 125, 50));
		g.setStroke(new BasicStroke(3));
		g.drawLine((int) (SIZE / 2 + (a[0] - cx) * scale), (int) (SIZE / 2 + (a[1] - cy) * scale),
				(int) (SIZE / 2 + (b[0] - cx) * scale), (int) (SIZE / 2 + (b[1] - cy) * scale));
		g.dispose();
		EfaXml.png(exchange, image);
	}
}
