/*
 * Stands in for the update server at http://updates.example (port 80) that the daily usage upload and
 * update check (ru.ralnerel.util.StatsGenerator) asks: GET /android.txt answers with the version file it
 * is given (the newest version number, in the app's padded digit scheme), read at each request, and
 * 404 for any other path.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
	private final File versionFile;
	private HttpServer http;

	public UpdateServer(File versionFile) {
		this.versionFile = versionFile;
	}

	public static void main(String[] args) throws IOException {
		new UpdateServer(new File(args[0])).start();
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				try {
					serve(x);
				} finally {
					x.close();
				}
			}
		});
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange x) throws IOException {
		if (!"/android.txt".equals(x.getRequestURI().getPath())) {
			x.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = Files.readAllBytes(versionFile.toPath());
		x.getResponseHeaders().set("Content-Type", "text/plain");
		x.sendResponseHeaders(200, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}
}
