/*
 * Helpers shared by the tests. One server process per test JVM serves whatever the tests write
 * under SERVED, and posted() reads back the forms it stored. run() starts child JVMs with this
 * JVM's options and a scratch user.home. The class also builds and signs jars with the JDK tools,
 * reaches private members by reflection, runs code on the Swing event thread, and polls until a
 * condition holds. Call server() before anything that talks HTTPS.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.swing.SwingUtilities;

/**
 * Shared by the tests: the HTTPS stand-in (stubs/StubServer.java) over target/served, child JVMs
 * with a scratch user.home, jars signed by a local key (never the pinned one), and reflection into
 * the programs' private methods.
 */
class TestSupport {
	/**
	 * Files written here are what the server returns by URL path. The system property served.dir
	 * can move it. It is made absolute because it is passed as an argument to the server process.
	 */
	static final Path SERVED = Paths.get(System.getProperty("served.dir", "target/served")).toAbsolutePath();
	static final Path TARGET = Paths.get("target").toAbsolutePath();
	static final String CLIENT_JAR = "runelite/roatpkz.jar";
	static final String LAUNCHER_JAR = "launcher_update/launcher.jar";
	/**
	 * The running server process and the range mode it was started with. Both are only changed
	 * inside the synchronized server(boolean).
	 */
	private static Process server;
	private static boolean serverIgnoresRange;

	static {
		// Runs once, when the class is first loaded, before any helper is used. The shutdown hook
		// ends the server process when the test JVM exits, since a child process would otherwise
		// outlive the run.
		AutoDismiss.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (server != null) {
				server.destroy();
			}
		}));
	}

	/**
	 * Starts the stand-in once for the run, or again when the range mode changes.
	 */
	static synchronized void server(boolean ignoreRange) throws Exception {
		// Reuses a live server started in the same mode, so repeated calls from @BeforeEach cost
		// nothing.
		if (server != null && server.isAlive() && serverIgnoresRange == ignoreRange) {
			return;
		}
		if (server != null) {
			server.destroy();
			// Waits up to 10 s for the old process to exit so it releases port 443 before the new
			// one binds.
			server.waitFor(10, TimeUnit.SECONDS);
		} else {
			// Only on the first start of this JVM are earlier posts cleared, so posted() sees just
			// this run's posts. A restart for a range-mode change keeps them.
			deleteRecursively(SERVED.resolve("posted"));
		}
		Files.createDirectories(SERVED);
		Path log = SERVED.resolve(".server.log");
		// Removes the old log so the "listening" check below cannot match a previous process's
		// line.
		Files.deleteIfExists(log);
		// Runs the .java file directly in source mode. The hosts file is passed because the server
		// reads it to choose the names its certificate covers. The stubs/ paths are relative to
		// the working directory.
		List<String> command = new ArrayList<>(Arrays.asList(java(), "-Djdk.net.hosts.file=stubs/hosts", "stubs/StubServer.java", SERVED.toString()));
		if (ignoreRange) {
			command.add("--ignore-range");
		}
		server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		serverIgnoresRange = ignoreRange;
		long deadline = System.currentTimeMillis() + 60_000L;
		// Polls every 100 ms for the line the server prints once started. The test fails, with the
		// log, if the process dies or 60 s pass.
		while (!Files.exists(log) || !Files.readString(log).contains("listening")) {
			if (!server.isAlive() || System.currentTimeMillis() > deadline) {
				fail("Stand-in server did not start:\n" + (Files.exists(log) ? Files.readString(log) : ""));
			}
			Thread.sleep(100L);
		}
	}

	static void server() throws Exception {
		server(false);
	}

	/**
	 * Writes content at relativePath under SERVED, creating parent folders. Null content deletes
	 * the file instead, so a test can make a URL answer 404.
	 */
	static Path served(String relativePath, byte[] content) throws IOException {
		Path file = SERVED.resolve(relativePath);
		Files.createDirectories(file.getParent());
		if (content == null) {
			Files.deleteIfExists(file);
		} else {
			Files.write(file, content);
		}
		return file;
	}

	/**
	 * The texts the stand-in stored from POSTs to host, oldest first, that contain needle.
	 */
	static List<String> posted(String host, String needle) throws IOException {
		Path folder = SERVED.resolve("posted").resolve(host);
		if (!Files.isDirectory(folder)) {
			return new ArrayList<>();
		}
		try (Stream<Path> files = Files.list(folder)) {
			List<String> texts = new ArrayList<>();
			// Only the .txt files count: an error report and the metadata written beside an
			// upload. The server names them as millis-counter-..., so sorting by name puts the
			// oldest first while the millisecond numbers have the same digit count.
			for (Path file : files.filter(f -> f.toString().endsWith(".txt")).sorted().collect(Collectors.toList())) {
				String text = Files.readString(file);
				if (text.contains(needle)) {
					texts.add(text);
				}
			}
			return texts;
		}
	}

	/**
	 * The names of the entries in folder, sorted.
	 */
	static List<String> names(Path folder) throws IOException {
		try (Stream<Path> files = Files.list(folder)) {
			return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	/**
	 * Polls posted() every 100 ms for up to 15 s, because the programs post in the background. The
	 * test fails if nothing has matched by then.
	 */
	static List<String> awaitPosted(String host, String needle) throws Exception {
		long deadline = System.currentTimeMillis() + 15_000L;
		List<String> texts = posted(host, needle);
		while (texts.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100L);
			texts = posted(host, needle);
		}
		if (texts.isEmpty()) {
			fail("Nothing posted to " + host + " containing: " + needle);
		}
		return texts;
	}

	static String java() {
		// The java launcher of the JDK running the tests, so child processes use the same runtime.
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	/**
	 * A fresh scratch user.home under target/homes.
	 */
	static Path home(String name) throws IOException {
		Path home = TARGET.resolve("homes").resolve(name);
		// Wipes what an earlier run left in this home, so each test starts from an empty folder.
		deleteRecursively(home);
		Files.createDirectories(home);
		return home;
	}

	/**
	 * Result of a child JVM: its exit code and its stdout and stderr merged into one text.
	 */
	static final class Run {
		final int exitCode;
		final String output;

		Run(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}
	}

	/**
	 * Runs a program in a child JVM with this JVM's settings (stand-ins, hosts file, truststore) and
	 * the given user.home; extra holds further JVM options and the classpath, then the main class
	 * and its arguments.
	 */
	static Run run(Path home, String... extra) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(java());
		// Copies this JVM's own options into the child, such as system properties for the hosts
		// file and truststore. user.home is added after them, and the last setting of a property
		// is the one the child uses.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-Duser.home=" + home);
		command.addAll(Arrays.asList(extra));
		// Output goes to a file, not a pipe, so a child that prints a lot cannot block on a full
		// pipe while this thread waits.
		Path output = Files.createTempFile(TARGET, "run-", ".log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		// Allows a child 180 s. After that it is killed and the test fails with the command and
		// the output so far.
		if (!process.waitFor(180, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("Timed out: " + command + "\n" + Files.readString(output));
		}
		return new Run(process.exitValue(), Files.readString(output));
	}

	/**
	 * Runs mainClass under AutoDismiss, from target/classes.
	 */
	static Run runDismissing(Path home, String click, String mainClass, String... args) throws Exception {
		// The child's main class is AutoDismiss, which is given mainClass and args. The button it
		// presses comes from the autodismiss.click property. Test classes are on the class path so
		// AutoDismiss can be found.
		List<String> extra = new ArrayList<>(Arrays.asList("-Dautodismiss.click=" + click,
				"-cp", TARGET.resolve("classes") + java.io.File.pathSeparator + TARGET.resolve("test-classes"),
				"AutoDismiss", mainClass));
		extra.addAll(Arrays.asList(args));
		return run(home, extra.toArray(new String[0]));
	}

	/**
	 * Builds an in-memory jar: a manifest holding only Manifest-Version, then one UTF-8 entry per
	 * map key, in the map's iteration order. An empty map gives a jar with just the manifest.
	 */
	static byte[] jar(Map<String, String> entries) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * A jar holding one text entry, signed by a key made here, which the pinned key check refuses.
	 */
	static byte[] signedJar(String text) throws Exception {
		Path keyStore = TARGET.resolve("test-signer.p12");
		// The key store is created once and then reused by later runs. Its alias "local" is the
		// one jarsigner signs with below.
		if (!Files.exists(keyStore)) {
			tool("keytool", "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-dname", "CN=Local Test Signer",
					"-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit");
		}
		Path unsigned = Files.createTempFile(TARGET, "unsigned-", ".jar");
		Path signed = Files.createTempFile(TARGET, "signed-", ".jar");
		Files.write(unsigned, jar(Map.of("hello.txt", text)));
		tool("jarsigner", "-keystore", keyStore.toString(), "-storepass", "changeit",
				"-signedjar", signed.toString(), unsigned.toString(), "local");
		return Files.readAllBytes(signed);
	}

	/**
	 * Runs a tool from the JDK's bin folder. All output is read before waitFor, so the tool cannot
	 * stall on a full pipe. A nonzero exit fails the test and shows that output.
	 */
	private static void tool(String name, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", name).toString());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			fail(name + " failed: " + output);
		}
	}

	static void deleteRecursively(Path path) throws IOException {
		// With NOFOLLOW_LINKS a link counts as existing even if its target is gone, so it still
		// gets deleted. A missing path is not an error.
		if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(path)) {
			// Reverse order puts children before their parents, for example a/b/c.txt, then a/b,
			// then a, so each folder is empty when deleted. Files.walk does not follow links, so a
			// link is removed, not its target.
			for (Path each : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				Files.delete(each);
			}
		}
	}

	/**
	 * Calls the method of that name and argument count, private or not; on is the object, or the
	 * class for a static method. What the method throws is thrown as is.
	 */
	static Object call(Object on, String name, Object... args) throws Exception {
		// Looks only at methods declared on that exact class, not inherited ones. The first method
		// with a matching name and parameter count wins, so overloads with the same count are
		// ambiguous.
		Class<?> type = on instanceof Class ? (Class<?>) on : on.getClass();
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					return method.invoke(on instanceof Class ? null : on, args);
				} catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper, so assertThrows sees the method's own
					// exception; for example the IOException from zipLogsFolder in the uninstaller
					// test.
					throw rethrow(e.getCause());
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	static Object construct(String className, Object... args) throws Exception {
		// Takes the first declared constructor with the right number of parameters, whatever their
		// types.
		for (Constructor<?> constructor : Class.forName(className).getDeclaredConstructors()) {
			if (constructor.getParameterCount() == args.length) {
				constructor.setAccessible(true);
				return constructor.newInstance(args);
			}
		}
		throw new NoSuchMethodException(className);
	}

	static Object field(Object on, String name) throws Exception {
		// Only fields declared on the object's own class are found. A field of a superclass gives
		// NoSuchFieldException.
		Class<?> type = on instanceof Class ? (Class<?>) on : on.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(on instanceof Class ? null : on);
	}

	private static Exception rethrow(Throwable cause) {
		// Errors are thrown straight from here. Everything else is returned so the caller can
		// write "throw rethrow(...)", which the compiler accepts as ending the method.
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		return (Exception) cause;
	}

	/**
	 * Runs the task on the Swing event thread and blocks until it ends, returning its result or
	 * rethrowing its exception on this thread. The one-element arrays carry values out of the
	 * lambda. invokeAndWait cannot be called from the event thread itself.
	 */
	static <T> T onEdt(Callable<T> task) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20_000L;
		// The condition is checked before the deadline, so one already true returns at once.
		// Otherwise it polls every 50 s... every 50 ms for up to 20 s.
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50L);
		}
	}

	/**
	 * The dialogs answered since the list held count entries, one after another.
	 */
	static String dialogsSince(int count) {
		// Holds the list's lock while joining, because subList is a live view and the list must
		// not change during the read. A count larger than the list's size throws
		// IndexOutOfBoundsException.
		synchronized (AutoDismiss.dialogs) {
			return String.join("\n", AutoDismiss.dialogs.subList(count, AutoDismiss.dialogs.size()));
		}
	}

	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> walk = Files.walk(from)) {
			// Files.walk gives each folder before its contents, so folders exist before their
			// files are copied. Files.copy fails if a target file already exists. Going through
			// toString lets from and to be on different file systems.
			for (Path each : walk.collect(Collectors.toList())) {
				Path target = to.resolve(from.relativize(each).toString());
				if (Files.isDirectory(each)) {
					Files.createDirectories(target);
				} else {
					Files.copy(each, target);
				}
			}
		}
	}
}
