/*
 * Stand-in for the game's server (not rebuilt here): an HTTP server on 127.0.0.1, on a free port,
 * that answers GET /game/android_msg.php?uid=U with the JSON array of the messages queued for U,
 * once, and [] for anyone else.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageServer {
	private final Map<String, JSONArray> queued = new ConcurrentHashMap<>();
	private final HttpServer server;

	public MessageServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/game/android_msg.php", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			JSONArray messages = query == null || !query.startsWith("uid=") ? null : queued.remove(query.substring(4));
			byte[] body = (messages == null ? "[]" : messages.toString()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The server's address as the game passes it to AppChannel.setContextParms. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void queue(String uid, String title, String content) throws JSONException {
		queued.computeIfAbsent(uid, u -> new JSONArray()).put(new JSONObject().put("title", title).put("content", content));
	}

	public void stop() {
		server.stop(0);
	}
}
