package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * A picture of the tour portal, {@code /outdooractive/@@rrp.comm.outdooractive-image/{id}} as a
 * small thumbnail, or {@code .../{id}/mobile} in the size for a phone screen: a PNG in a colour of
 * its own for each id, with a hill drawn on it.
 */
final class OutdoorActiveImageEndpoint implements HttpHandler {

	static final String PATH = OutdoorActiveTours.BASE + "image/";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
		if (parts[0].length() == 0 || parts.length > 2 || (parts.length == 2 && !parts[1].equals("mobile"))) {
			EfaXml.error(exchange, 404, "no such image");
			return;
		}
		boolean mobile = parts.length == 2;
		int width = mobile ? 480 : 96;
		int height = mobile ? 320 : 64;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.getHSBColor((parts[0].hashCode() & 0xff) / 255f, 0.35f, 0.95f));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(46, 125, 50));
		g.fillPolygon(new int[] { 0, width / 3, width * 2 / 3, width }, new int[] { height, height / 3, height / 2, height }, 4);
		g.dispose();
		EfaXml.png(exchange, image);
	}
}
