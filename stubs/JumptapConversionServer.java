// Stand-in for Jumptap's conversion server (an ad service's server, not rebuilt here). It answers
// GET /a/conversion with 200, and with a "jt-error" header where the app or hid parameter is empty;
// other paths get 404. Start: java stubs/JumptapConversionServer.java PORT (binds 127.0.0.1).
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class JumptapConversionServer
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			if (!exchange.getRequestURI().getPath().equals("/a/conversion"))
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : (rawQuery == null ? "" : rawQuery).split("&"))
			{
				String[] nameAndValue = pair.split("=", 2);
				query.put(nameAndValue[0], nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
			}
			System.out.println("Conversion: " + query);
			for (String name : new String[] { "app", "hid" })
			{
				if (query.getOrDefault(name, "").isEmpty())
					exchange.getResponseHeaders().add("jt-error", "Missing parameter: " + name);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Jumptap conversion stand-in listening on 127.0.0.1:" + args[0]);
	}
}
