/*
 * Stand-in for the servers behind the launcher's fixed HTTPS URLs (client download, launch
 * parameters, launcher manifest and download, error reports, log uploads). Not part of the product.
 *
 *   java stubs/StubServer.java <folder> [--ignore-range]
 *
 * Listens on 127.0.0.1:443 (the URLs carry no port). GET and HEAD serve the files under <folder> by
 * URL path, with the header x-amz-meta-md5 computed from the file, and Range "bytes=N-" answered
 * with 206 or 416 (--ignore-range answers 200 with the whole file, as a server without range support
 * does). A GET of .../manifest.json that has no file of its own is built from the launcher.jar in the
 * same folder: {"launcher_url": "https://<host>/.../launcher.jar", "sha256": "<its SHA-256>"}.
 * A POST stores its form under <folder>/posted/<host>/: error_text as a text file, file_data (Base64)
 * decoded under its file_name; the answer is "ok".
 * The TLS key is made with keytool on the first start in <folder>/.tls/keystore.p12, for the host
 * names in stubs/hosts (or the file named by -Djdk.net.hosts.file); the programs trust
 * <folder>/.tls/truststore.p12 (password changeit).
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves one folder over HTTPS in place of remote hosts. main sets the folder and the range mode
 * in static fields, which createSslContext and every request read, so it has to run first. handle
 * sends POST to handlePost and GET or HEAD to handleGet, and answers other methods with 405 and a
 * thrown exception with 500. It then closes the exchange and logs the status. The Host header,
 * minus its port, sets the link written into a built manifest and the folder a post is stored
 * under. send gives HEAD requests headers only.
 */
public class StubServer {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final Pattern RANGE_PATTERN = Pattern.compile("^bytes=(\\d+)-$");
	private static final AtomicInteger postCount = new AtomicInteger();

	private static Path folder;
	private static boolean ignoreRange;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java stubs/StubServer.java <folder> [--ignore-range]");
			System.exit(1);
		}
		folder = Paths.get(args[0]).toAbsolutePath().normalize();
		ignoreRange = args.length > 1 && "--ignore-range".equals(args[1]);
		Files.createDirectories(folder);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", StubServer::handle);
		server.start();
		System.out.println("StubServer listening on 127.0.0.1:443, serving " + folder);
	}

	private static SSLContext createSslContext() throws Exception {
		Path tls = folder.resolve(".tls");
		Path keyStoreFile = tls.resolve("keystore.p12");
		Path trustStoreFile = tls.resolve("truststore.p12");
		if (!Files.exists(keyStoreFile)) {
			Files.createDirectories(tls);
			StringBuilder san = new StringBuilder("SAN=dns:localhost");
			for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
				String[] names = line.replaceAll("#.*", "").trim().split("\\s+");
				for (int i = 1; i < names.length; i++) {
					san.append(",dns:").append(names[i]);
				}
			}
			Process keytool = new ProcessBuilder(
					Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=StubServer", "-ext", san.toString(), "-storetype", "PKCS12",
					"-keystore", keyStoreFile.toString(), "-storepass", new String(PASSWORD))
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed with exit code " + keytool.exitValue());
			}

			KeyStore keyStore = loadKeyStore(keyStoreFile);
			KeyStore trustStore = KeyStore.getInstance("PKCS12");
			trustStore.load(null, PASSWORD);
			trustStore.setCertificateEntry("stub", keyStore.getCertificate("stub"));
			try (OutputStream out = Files.newOutputStream(trustStoreFile)) {
				trustStore.store(out, PASSWORD);
			}
		}

		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(loadKeyStore(keyStoreFile), PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private static KeyStore loadKeyStore(Path file) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "unknown" : host.replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		int status;
		try {
			if ("POST".equals(method)) {
				status = handlePost(exchange, host, path);
			} else if ("GET".equals(method) || "HEAD".equals(method)) {
				status = handleGet(exchange, host, path, "HEAD".equals(method));
			} else {
				status = send(exchange, 405, "error: method not allowed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = send(exchange, 500, "error: " + e);
		} finally {
			exchange.close();
		}
		System.out.println(method + " " + host + path + " -> " + status);
	}

	private static int handleGet(HttpExchange exchange, String host, String path, boolean head) throws Exception {
		Path file = resolveServed(path);
		if (file == null) {
			return send(exchange, 404, "not found");
		}

		if (!Files.isRegularFile(file) && file.getFileName().toString().equals("manifest.json")) {
			Path launcherJar = file.resolveSibling("launcher.jar");
			if (!Files.isRegularFile(launcherJar)) {
				return send(exchange, 404, "not found");
			}
			String launcherUrl = "https://" + host + path.substring(0, path.lastIndexOf('/') + 1) + "launcher.jar";
			String manifest = "{\"launcher_url\": \"" + launcherUrl + "\", \"sha256\": \"" + hashHex("SHA-256", launcherJar) + "\"}";
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			return send(exchange, 200, manifest);
		}

		if (!Files.isRegularFile(file)) {
			return send(exchange, 404, "not found");
		}

		long total = Files.size(file);
		long start = 0L;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher rangeMatcher = range == null ? null : RANGE_PATTERN.matcher(range.trim());
		exchange.getResponseHeaders().set("x-amz-meta-md5", hashHex("MD5", file));
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (!ignoreRange) {
			exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		}
		if (!ignoreRange && rangeMatcher != null && rangeMatcher.matches()) {
			start = Long.parseLong(rangeMatcher.group(1));
			if (start >= total) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
				exchange.sendResponseHeaders(416, -1);
				return 416;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
		}

		if (head) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(total - start));
			exchange.sendResponseHeaders(status, -1);
			return status;
		}

		exchange.sendResponseHeaders(status, total - start);
		try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.skip(start);
			in.transferTo(out);
		}
		return status;
	}

	private static int handlePost(HttpExchange exchange, String host, String path) throws IOException {
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Path postedFolder = folder.resolve("posted").resolve(host.replaceAll("[^A-Za-z0-9.-]", "_"));
		Files.createDirectories(postedFolder);
		String prefix = System.currentTimeMillis() + "-" + postCount.incrementAndGet() + "-";

		if (form.containsKey("file_data")) {
			String fileName = Paths.get(form.getOrDefault("file_name", "upload.bin")).getFileName().toString();
			byte[] data;
			try {
				data = Base64.getDecoder().decode(form.get("file_data"));
			} catch (IllegalArgumentException e) {
				return send(exchange, 400, "error: file_data is not Base64");
			}
			Files.write(postedFolder.resolve(prefix + fileName), data);
			Files.write(postedFolder.resolve(prefix + fileName + ".txt"),
					("path=" + path + "\nusername=" + form.get("username") + "\nfile_name=" + form.get("file_name") + "\n")
							.getBytes(StandardCharsets.UTF_8));
			return send(exchange, 200, "ok");
		}

		if (form.containsKey("error_text")) {
			Files.write(postedFolder.resolve(prefix + "error_text.txt"), form.get("error_text").getBytes(StandardCharsets.UTF_8));
			return send(exchange, 200, "ok");
		}

		return send(exchange, 400, "error: expected the form field error_text or file_data");
	}

	/**
	 * Null for a path that leaves the folder or names a hidden entry, such as .tls.
	 */
	private static Path resolveServed(String path) {
		List<String> parts = new ArrayList<>();
		for (String part : path.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			if (part.startsWith(".")) {
				return null;
			}
			parts.add(part);
		}
		if (parts.isEmpty()) {
			return null;
		}
		return folder.resolve(String.join("/", parts));
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int equalsIndex = pair.indexOf('=');
			if (equalsIndex > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equalsIndex), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equalsIndex + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String hashHex(String algorithm, Path file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		try (InputStream in = Files.newInputStream(file)) {
			byte[] buffer = new byte[32 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format(Locale.ENGLISH, "%02x", b));
		}
		return hex.toString();
	}

	private static int send(HttpExchange exchange, int status, String body) throws IOException {
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(status, -1);
			return status;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		return status;
	}
}
