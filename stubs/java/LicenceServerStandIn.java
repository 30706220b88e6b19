import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the carrier's licence server, on this machine's loopback: it answers every verify
 * request with HTTP 200 and X-MRC-LicenseCode 902 (denied). It always refuses; nothing lets a
 * game pass the licence check through it.
 */
public final class LicenceServerStandIn {

	static final int DENIED = 902;

	private LicenceServerStandIn() {
	}

	/** Starts the server on 127.0.0.1 at the port (0 picks a free one). */
	static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", LicenceServerStandIn::refuse);
		server.start();
		return server;
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		byte[] body = "denied".getBytes("UTF-8");
		exchange.getResponseHeaders().add("X-MRC-LicenseCode", Integer.toString(DENIED));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8900;
		HttpServer server = start(port);
		System.out.println("Licence stand-in refusing on http://localhost:" + server.getAddress().getPort() + "/verify");
	}
}
