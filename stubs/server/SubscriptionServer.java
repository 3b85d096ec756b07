// Stand-in for the subscription server, a licence server: it prints the form fields of each
// request and always refuses the subscription. Run: java stubs/server/SubscriptionServer.java PORT
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SubscriptionServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", SubscriptionServer::refuse);
		server.start();
		System.out.println("listening on " + args[0]);
	}

	private static void refuse(HttpExchange exchange) throws java.io.IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		for (String field : body.toString("UTF-8").split("&")) {
			if (!field.isEmpty()) {
				int eq = field.indexOf('=');
				String name = eq < 0 ? field : field.substring(0, eq);
				String value = eq < 0 ? "" : field.substring(eq + 1);
				System.out.println(URLDecoder.decode(name, "UTF-8") + "=" + URLDecoder.decode(value, "UTF-8"));
			}
		}
		System.out.flush();
		byte[] answer = "X".getBytes("UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
