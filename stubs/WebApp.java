// Stand-in for the disc publisher's web application, a device's server that can't be had here.
// It serves what HttpClient calls on http://localhost (port 80): job registration, the upload
// password, WebDAV MKCOL and PUT under /uploads/ with Basic credentials, and the job start.
// Start: java stubs/WebApp.java <folder>. A job's file is kept as <folder>/<id>.epj and its
// uploads in the subfolder <folder>/<id>/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class WebApp {
	private static final Map<Integer, String> passwords = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();
	private static Path folder;
	private static int lastId;

	public static void main(String[] args) throws IOException {
		folder = Files.createDirectories(Path.of(args[0]));
		// ids go on from the jobs that the folder already holds
		lastId = folder.toFile().list((d, n) -> n.endsWith(".epj")).length;
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/webapp/SpecialJobSetter", WebApp::setJob);
		server.createContext("/webapp/UploadInfoGetter", WebApp::uploadInfo);
		server.createContext("/webapp/JobController", WebApp::control);
		server.createContext("/uploads/", WebApp::upload);
		server.start();
		System.out.println("web application stand-in on port 80, jobs in " + folder);
	}

	private static synchronized void setJob(HttpExchange ex) throws IOException {
		int id = ++lastId;
		StringBuilder pass = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			pass.append((char) ('a' + random.nextInt(26)));
		}
		Files.write(folder.resolve(String.format("%08x.epj", id)), ex.getRequestBody().readAllBytes());
		passwords.put(id, pass.toString());
		byte[] reply = new byte[8];
		reply[3] = (byte) (id >>> 24);
		reply[4] = (byte) (id >>> 16);
		reply[5] = (byte) (id >>> 8);
		reply[6] = (byte) id;
		send(ex, 200, reply);
	}

	private static void uploadInfo(HttpExchange ex) throws IOException {
		String pass = passwords.get(jobId(form(ex.getRequestURI().getQuery()).get("serverjobid")));
		if (pass == null) {
			send(ex, 404, new byte[0]);
			return;
		}
		byte[] reply = new byte[3 + pass.length()];
		reply[2] = (byte) pass.length();
		System.arraycopy(pass.getBytes(), 0, reply, 3, pass.length());
		send(ex, 200, reply);
	}

	private static void control(HttpExchange ex) throws IOException {
		Map<String, String> values = form(new String(ex.getRequestBody().readAllBytes()));
		int id = jobId(values.get("serverjobid"));
		if (!passwords.containsKey(id) || !"0".equals(values.get("action"))) {
			send(ex, passwords.containsKey(id) ? 400 : 404, new byte[0]);
			return;
		}
		String[] files = folder.resolve(String.format("%08x", id)).toFile().list();
		System.out.println(String.format("job %08x started with ", id)
			+ (files == null ? "no files" : String.join(", ", new TreeSet<>(List.of(files)))));
		send(ex, 200, new byte[0]);
	}

	// MKCOL /uploads/<id>/ makes the job's folder; PUT /uploads/<id>/<file> stores a file in it.
	private static void upload(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		String hex = parts.length > 2 ? parts[2] : "";
		String pass = passwords.get(jobId(hex));
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (pass == null || !("Basic " + Base64.getEncoder().encodeToString((hex + ":" + pass).getBytes())).equals(auth)) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"job " + hex + "\"");
			send(ex, 401, new byte[0]);
			return;
		}
		File dir = folder.resolve(hex).toFile();
		if (ex.getRequestMethod().equals("MKCOL") && parts.length == 3) {
			send(ex, dir.mkdir() ? 201 : 405, new byte[0]);
		} else if (ex.getRequestMethod().equals("PUT") && parts.length == 4) {
			if (!dir.isDirectory()) {
				send(ex, 409, new byte[0]);
				return;
			}
			Files.write(dir.toPath().resolve(parts[3]), ex.getRequestBody().readAllBytes());
			send(ex, 201, new byte[0]);
		} else {
			send(ex, 405, new byte[0]);
		}
	}

	// The name=value pairs of a query or a form body.
	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		for (String pair : (text == null ? "" : text).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return values;
	}

	// A job id written as 8 hex digits; 0, which no job has, for anything else.
	private static int jobId(String hex) {
		return hex != null && hex.matches("[0-9a-f]{8}") ? Integer.parseUnsignedInt(hex, 16) : 0;
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
