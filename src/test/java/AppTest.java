/*
 * Exercises the launcher's App class job by job: preparing the launcher folder, downloading and
 * signature-checking the client, the update check, watching a client launch, reporting issues, and
 * finding a bundled Java. Some tests call App's private steps by name through call and field.
 * Others start whole runs through run or runDismissing and check the exit code, the printed output
 * and the files left behind. Each test starts with the local server up, no launcher folder and the
 * status window shown, and ends with that window disposed. Reports are awaited by their text at
 * the report host and matched on a line that only the current test sends.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppTest extends TestSupport {
	/**
	 * Resolved once from App's static client folder, so every test here works in the same folder;
	 * it is deleted before each test.
	 */
	private static final Path LAUNCHER_FOLDER = App.clientFolderPath.toPath();
	private static final String REPORT_HOST = "upload.sample-game.example";
	private LauncherGui frame;

	@BeforeEach
	void showWindowOnEmptyHome() throws Exception {
		server();
		deleteRecursively(LAUNCHER_FOLDER);
		// Only the parent is created, so each test begins with no launcher folder at all.
		Files.createDirectories(LAUNCHER_FOLDER.getParent());
		// App.javaLoc is static and the Java home test sets it, so it is cleared before and after
		// each test to keep a chosen Java out of the next one.
		App.javaLoc = null;
		// click is static and volatile; resetting it keeps one test's dialog answer from carrying
		// into the next.
		AutoDismiss.click = "OK";
		// Shows the status window as a run does, then keeps App's frame so the tests can read its
		// loading label and whether it is showing.
		call(App.class, "initializeAndShowLauncherGui");
		frame = (LauncherGui) field(App.class, "frame");
	}

	@AfterEach
	void closeWindow() throws Exception {
		// Swing windows are disposed on the event dispatch thread; onEdt is used for a value here,
		// so the lambda returns null.
		onEdt(() -> {
			frame.dispose();
			return null;
		});
		App.javaLoc = null;
	}

	private String loadingText() throws Exception {
		// The label is read on the event dispatch thread, where Swing components are meant to be
		// read.
		return onEdt(() -> ((JLabel) field(frame, "lblLoading")).getText());
	}

	// Job 1
	@Test
	void startShowsStatusWindowAndPreparesLauncherFolder() throws Exception {
		// These old-layout files sit at the folder's top level; prepareClientFolder must move
		// their contents to clientExtraJavaParam and clientConfigFile and remove the originals.
		Files.createDirectories(LAUNCHER_FOLDER);
		Files.writeString(LAUNCHER_FOLDER.resolve("custom_java_params.txt"), "-Xss4m\n");
		Files.writeString(LAUNCHER_FOLDER.resolve("client.config"), "max_memory=2g\n");

		assertEquals(true, call(App.class, "prepareClientFolder"));

		assertTrue(onEdt(frame::isShowing));
		assertEquals("Checking for updates...", loadingText());
		assertTrue(Files.isDirectory(LAUNCHER_FOLDER.resolve("logs")));
		assertEquals("-Xss4m\n", Files.readString(App.clientExtraJavaParam.toPath()));
		assertEquals("max_memory=2g\n", Files.readString(App.clientConfigFile.toPath()));
		assertFalse(Files.exists(LAUNCHER_FOLDER.resolve("custom_java_params.txt")));
		assertFalse(Files.exists(LAUNCHER_FOLDER.resolve("client.config")));

		// Second pass on an empty folder: with nothing to move, the params file is created empty
		// and the config is written with defaults, max_memory=4g on a line after the first.
		deleteRecursively(LAUNCHER_FOLDER);
		assertEquals(true, call(App.class, "prepareClientFolder"));
		assertEquals(0L, Files.size(App.clientExtraJavaParam.toPath()));
		assertTrue(Files.readString(App.clientConfigFile.toPath()).contains("\nmax_memory=4g"));
	}

	@Test
	void launcherFolderThatIsALinkOrHoldsAFolderForParamsIsRefused() throws Exception {
		Path elsewhere = home("link-target");
		Files.createSymbolicLink(LAUNCHER_FOLDER, elsewhere);
		// The count is taken once, so the later check reads the dialogs of both refusals.
		int before = AutoDismiss.dialogs.size();
		assertEquals(false, call(App.class, "prepareClientFolder"));
		assertTrue(dialogsSince(before).contains("Launcher folder is a symbolic link"));
		// Nothing may be written through the link: the link's target gets no config entry.
		assertFalse(Files.exists(elsewhere.resolve("config")));

		Files.delete(LAUNCHER_FOLDER);
		// With the link gone, a folder where the params file belongs must also make the launcher
		// folder unusable.
		Files.createDirectories(App.clientExtraJavaParam.toPath());
		assertEquals(false, call(App.class, "prepareClientFolder"));
		assertTrue(dialogsSince(before).contains("Custom Java params path is not a regular file"));
	}

	// Job 2
	@Test
	void firstInstallDownloadsAndRefusesJarNotSignedByPinnedKey() throws Exception {
		// signedJar is signed, but the expected message "not signed by trusted" in the signature
		// test shows it is not signed by the pinned key, so the first install must refuse it.
		served(CLIENT_JAR, signedJar("client"));
		Path home = home("first-install");

		Run run = runDismissing(home, "OK", "App");

		assertEquals(11, run.exitCode, run.output);
		assertTrue(run.output.contains("Client signature could not be verified."), run.output);
		Path folder = home.resolve("rpkzclient");
		// The refused download leaves neither its partial file nor any roat-rl-*.jar, so no later
		// run can launch it.
		assertFalse(Files.exists(folder.resolve("roat-rl-download.part")));
		assertEquals(List.of(), names(folder).stream().filter(n -> n.startsWith("roat-rl-") && n.endsWith(".jar")).collect(Collectors.toList()));
		// The clientFolder line names this test's folder, which tells its report apart from other
		// tests' reports.
		awaitPosted(REPORT_HOST, "clientFolder=" + folder + "\n")
				.stream().filter(t -> t.contains("issue_key=downloaded_client_signature_unverified")).findAny().orElseThrow();
	}

	@Test
	void failedFirstDownloadWithNoClientExitsTen() throws Exception {
		Path home = home("download-failed");
		// A folder where the partial download belongs makes the download fail at once.
		Files.createDirectories(home.resolve("rpkzclient").resolve("roat-rl-download.part"));

		Run run = runDismissing(home, "OK", "App");

		// Exit 10: no client could be downloaded and there was none to fall back on.
		assertEquals(10, run.exitCode, run.output);
		assertTrue(run.output.contains("Failed to download client online after multiple attempts"), run.output);
	}

	@Test
	void downloadResumesWithRangeAndFollowsTheServersAnswer() throws Exception {
		byte[] jar = signedJar("resume");
		served(CLIENT_JAR, jar);
		call(App.class, "prepareClientFolder");
		Path partial = LAUNCHER_FOLDER.resolve("roat-rl-download.part");

		// 206: the bytes already there are kept and the rest appended.
		Files.write(partial, Arrays.copyOf(jar, 100));
		// The result is the whole file length: the 100 bytes already there are kept and the rest
		// appended.
		assertEquals((long) jar.length, call(App.class, "downloadJarAttempt", partial.toFile()));
		assertArrayEquals(jar, Files.readAllBytes(partial));
		// Progress counts the 100 bytes already present, so it ends at 100% of the whole jar.
		assertTrue(loadingText().startsWith("Downloading client... (100%)"), loadingText());

		// 416 for a partial file that is already whole: nothing more is fetched.
		assertEquals((long) jar.length, call(App.class, "downloadJarAttempt", partial.toFile()));
		assertArrayEquals(jar, Files.readAllBytes(partial));

		// A whole partial file that is no JAR (resumed after the served client changed) is deleted,
		// so the next run downloads again instead of taking it through 416 once more.
		Files.write(partial, new byte[jar.length]);
		// downloadJarFromOnline returns false for the zero-filled file, which has the jar's length
		// but is no jar, and removes it.
		assertEquals(false, call(App.class, "downloadJarFromOnline", true));
		assertFalse(Files.exists(partial));

		// 200 from a server that ignores Range: the download starts again from zero.
		server(true);
		// server(true) makes the server ignore Range; the finally restores it so later steps and
		// tests get 206 and 416 answers again.
		try {
			Files.writeString(partial, "stale bytes");
			// The 11 stale bytes are not kept in front, since the 200 answer sends the jar from
			// its first byte.
			assertEquals((long) jar.length, call(App.class, "downloadJarAttempt", partial.toFile()));
			assertArrayEquals(jar, Files.readAllBytes(partial));
		} finally {
			server(false);
		}

		File client = LAUNCHER_FOLDER.resolve("roat-rl-1797000000000.jar").toFile();
		// The partial file is moved to a timestamped client name, so the part file is gone and the
		// new jar is the one chosen to launch.
		call(App.class, "promotePartialDownload", partial.toFile(), client);
		assertFalse(Files.exists(partial));
		assertEquals(client, App.getLatestLocalClient());
	}

	@Test
	void signatureChecksRefuseJarsNotWhollySignedByPinnedKey() throws Exception {
		call(App.class, "prepareClientFolder");
		byte[] signed = signedJar("content");
		// LinkedHashMap keeps the cases in this order; each key is a phrase both verifiers must
		// put in their message.
		Map<String, byte[]> cases = new LinkedHashMap<>();
		cases.put("Unsigned", jar(Map.of("hello.txt", "unsigned")));
		cases.put("not signed by trusted", signed);
		cases.put("digest error", tamper(signed));
		// A jar holding only a folder entry has nothing signed to check and must still be refused.
		cases.put("no signed content entries", jar(Map.of("folder/", "")));
		File jarFile = LAUNCHER_FOLDER.resolve("check.jar").toFile();

		for (Map.Entry<String, byte[]> each : cases.entrySet()) {
			Files.write(jarFile.toPath(), each.getValue());
			// App's and LauncherUpdater's checks get the same bytes and must refuse them alike.
			SecurityException app = assertThrows(SecurityException.class, () -> call(App.class, "verifyJarSignedAndTrusted", jarFile));
			SecurityException updater = assertThrows(SecurityException.class, () -> call(LauncherUpdater.class, "verifyJarSignedAndUntampered", jarFile));
			assertTrue(app.getMessage().contains(each.getKey()), app.getMessage());
			assertTrue(updater.getMessage().contains(each.getKey()), updater.getMessage());
		}
	}

	/**
	 * Copies every entry into a new ZipEntry, changing only the content of hello.txt, so the
	 * signature files still match every other entry. It relies on the signed jar holding
	 * hello.txt, else nothing changes and the digest case fails.
	 */
	private static byte[] tamper(byte[] signedJar) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(signedJar));
			 ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				byte[] data = entry.getName().equals("hello.txt") ? "tampered".getBytes(StandardCharsets.UTF_8) : in.readAllBytes();
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	// Job 3
	@Test
	void updateCheckKeepsLocalJarWhoseMd5MatchesAndAsksForCorretto() throws Exception {
		// The served jar and the local one are the same bytes, so their MD5s match and no download
		// happens.
		byte[] jar = signedJar("same");
		served(CLIENT_JAR, jar);
		Path home = home("up-to-date");
		Path local = Files.createDirectories(home.resolve("rpkzclient")).resolve("roat-rl-1000.jar");
		Files.write(local, jar);

		// The Java version dialog is answered with its download button instead of OK.
		Run run = runDismissing(home, "Download Java 11 Corretto", "App");

		assertTrue(run.output.contains("Client is up to date, local:" + Misc.getMD5Checksum(local.toFile())), run.output);
		assertTrue(run.output.contains("DIALOG Java Version Warning"), run.output);
		// "Download" stops before the launch: the jar is neither replaced nor verified and deleted.
		assertTrue(run.output.contains("Desktop browse: https://docs.aws.amazon.com/corretto/"), run.output);
		assertFalse(run.output.contains("Unable to open browser"), run.output);
		// Exit 0, and the jar is still byte for byte as written.
		assertEquals(0, run.exitCode, run.output);
		assertArrayEquals(jar, Files.readAllBytes(local));
	}

	@Test
	void outdatedOrUncheckableClientKeepsLocalJarUntilLaunchRefusesIt() throws Exception {
		// A different MD5: the update fails verification and the local jar stays; that jar is no
		// jar at all, so the check before launch errors, deletes it and exits 14.
		served(CLIENT_JAR, signedJar("newer"));
		Path home = home("outdated");
		Path local = Files.createDirectories(home.resolve("rpkzclient")).resolve("roat-rl-1000.jar");
		Files.writeString(local, "not a jar");

		// Run Anyway answers the Java version warning, so the run goes on to the check before
		// launch.
		Run run = runDismissing(home, "Run Anyway", "App");

		assertEquals(14, run.exitCode, run.output);
		assertTrue(run.output.contains("Client is outdated"), run.output);
		assertTrue(run.output.contains("the update was skipped and your latest local client will be used"), run.output);
		// The invalid jar is deleted by the launch check, not by the failed update.
		assertFalse(Files.exists(local));

		// No online MD5 at all: the local jar is kept and the gap reported; the launch then refuses
		// the jar at the pin, deletes it and exits 13.
		served(CLIENT_JAR, null);
		home = home("no-md5");
		local = Files.createDirectories(home.resolve("rpkzclient")).resolve("roat-rl-1000.jar");
		Files.write(local, signedJar("local"));

		run = runDismissing(home, "Run Anyway", "App");

		// Exit 13 is the refusal at the pinned key, as against 14 in the run above, where the jar
		// could not be read at all.
		assertEquals(13, run.exitCode, run.output);
		assertTrue(run.output.contains("Failed to grab client version online"), run.output);
		assertTrue(run.output.contains("Local client signature could not be verified"), run.output);
		assertFalse(Files.exists(local));
		// Matched on this run's folder, so the report from the first run cannot satisfy it.
		awaitPosted(REPORT_HOST, "clientFolder=" + home.resolve("rpkzclient") + "\n")
				.stream().filter(t -> t.contains("issue_key=online_md5_missing_or_invalid")).findAny().orElseThrow();
	}

	// Job 4
	@Test
	void launchWatchesClientStartupHidesWindowWritesLogsAndShowsFailure() throws Exception {
		call(App.class, "prepareClientFolder");
		// The jar holds only text: getLaunchParams needs a file to hash, not a working client.
		File client = LAUNCHER_FOLDER.resolve("roat-rl-1.jar").toFile();
		Files.writeString(client.toPath(), "client");
		// These parameters are only logged and reported; the process below is started without
		// them.
		String[] launchParameters = App.getLaunchParams(client);
		// Stands in for the client JVM, which the pin keeps from starting here.
		Process process = new ProcessBuilder("sh", "-c", "echo client starting; sleep 1; echo Error occurred during initialization of VM; exit 1")
				.redirectErrorStream(true).start();

		// The capture starts on the process output before the wait, so both lines, printed a
		// second apart, are collected. The sh command needs a POSIX shell and exits with code 1.
		Object capture = call(Class.forName("App$ClientStartupOutputCapture"), "start", process.getInputStream());
		Object result = call(App.class, "waitForClientStartupResult", process, capture);
		String output = (String) field(result, "output");
		// The failure is handled in this order: client output file, launch log, report, then the
		// dialog.
		call(App.class, "writeClientStartupOutputFileQuietly", output);
		call(App.class, "writeLatestLaunchLog", client, launchParameters,
				new IOException("Client Java process exited during startup with code 1"), 1, output);
		call(App.class, "reportClientStartupFailure", client, launchParameters, result);
		// Counted just before the failure dialog, so only its text is read.
		int before = AutoDismiss.dialogs.size();
		call(App.class, "showClientStartupFailureDialog", call(App.class, "buildClientStartupFailureMessage", client, launchParameters, result));

		assertEquals(true, field(result, "exited"));
		assertEquals(1, field(result, "exitCode"));
		assertTrue(output.contains("client starting") && output.contains("Error occurred during initialization of VM"), output);
		assertFalse(onEdt(frame::isShowing));
		Path logs = LAUNCHER_FOLDER.resolve("logs");
		assertEquals(output, Files.readString(logs.resolve("game-client-output.log")));
		String launchLog = Files.readString(logs.resolve("game-launcher.log"));
		// The launch log records the failure, the exit code and the parameters in Arrays.toString
		// form.
		assertTrue(launchLog.contains("status=failed") && launchLog.contains("processExitCode=1")
				&& launchLog.contains("launchParams=" + Arrays.toString(launchParameters)), launchLog);
		String dialog = dialogsSince(before);
		assertTrue(dialog.startsWith("Client Launch Error:") && dialog.contains("Java failed before the client could start")
				&& dialog.contains("Exit code: 1"), dialog);
		awaitPosted(REPORT_HOST, "clientJar=" + client + "\n").stream()
				.filter(t -> t.contains("issue_key=client_jre_startup_failed")).findAny().orElseThrow();
	}

	// Job 5
	@Test
	void reportsPostErrorTextWithLatestLaunchLog() throws Exception {
		call(App.class, "prepareClientFolder");
		// nanoTime makes the marker unique, so awaitPosted finds reports that carry this test's
		// log and no older one.
		String marker = "marker-" + System.nanoTime();
		String log = "status=started\n" + marker + "\n";
		Files.writeString(LAUNCHER_FOLDER.resolve("logs").resolve("game-launcher.log"), log);

		App.reportLauncherIssueAsync("test_report", "details of the test", new IllegalStateException("boom"));
		String report = awaitPosted(REPORT_HOST, marker).get(0);
		// The report lists issue key, details and exception, then the whole launch log after a
		// latest_launch_log line.
		assertTrue(report.startsWith("issue_key=test_report\n") && report.contains("details=details of the test")
				&& report.contains("IllegalStateException: boom") && report.contains("latest_launch_log:\n" + log), report);

		// The default handler is process-wide; it is saved and restored so the installed reporter
		// does not outlive this test.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		try {
			call(App.class, "installGlobalErrorReporting");
			Thread failing = new Thread(() -> {
				throw new IllegalStateException("uncaught in test");
			}, "failing-test-thread");
			failing.start();
			// Joining makes sure the thread has died from its exception before the report is
			// awaited.
			failing.join();
			awaitPosted(REPORT_HOST, "Uncaught exception on thread: failing-test-thread");
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}

		// A popup message is reported too, and its report still carries the launch log with the
		// marker.
		Misc.sendMessage("a popup from the test");
		awaitPosted(REPORT_HOST, "details=a popup from the test\n").stream()
				.filter(t -> t.contains("issue_key=launcher_popup_message") && t.contains(marker)).findAny().orElseThrow();
	}

	// Job 6
	@Test
	void bundledLayoutsHandOffToLauncherUpdater() throws Exception {
		served(LAUNCHER_JAR, null);
		Path home = home("bundled");
		// A macOS app bundle layout: the compiled classes are copied into Contents/Resources and
		// run from there.
		Path resources = Files.createDirectories(home.resolve("Game.app/Contents/Resources"));
		copyTree(TARGET.resolve("classes"), resources);

		// os.name is set so the Mac path is taken on any host, and headless mode keeps windows
		// from opening.
		Run run = run(home, "-Djava.awt.headless=true", "-Dos.name=Mac OS X", "-cp", resources.toString(), "App");

		// Past the hand-off the JDK's networking cannot start under a borrowed OS name.
		assertTrue(run.output.contains("handing off to LauncherUpdater"), run.output);

		Path windows = Files.createDirectories(home.resolve("Game"));
		copyTree(TARGET.resolve("classes"), windows);
		Files.createDirectories(windows.resolve("jre-64/bin"));
		// An empty java.exe at jre-64/bin is enough for that folder to be reported as the bundled
		// Windows JRE.
		Files.write(windows.resolve("jre-64/bin/java.exe"), new byte[0]);

		run = run(home, "-Djava.awt.headless=true", "-Dos.name=Windows 10", "-cp", windows.toString(), "App");

		assertTrue(run.output.contains("handing off to LauncherUpdater"), run.output);
		assertTrue(run.output.contains("Using bundled Windows JRE: " + windows.resolve("jre-64")), run.output);
	}

	@Test
	void javaHomeComesFromUpdaterThenLegacyJreFolder() throws Exception {
		Path home = home("java-homes");
		Path selected = home.resolve("selected");
		Files.createDirectories(selected.resolve("bin"));
		Files.write(selected.resolve("bin/java"), new byte[0]);
		// The legacy jre folder goes under TARGET, beside the classes the test runs from.
		Path legacyJava = TARGET.resolve("jre/bin/java");
		try {
			// The properties a start through LauncherUpdater sets; finally clears them so later
			// tests see a plain start.
			System.setProperty("roatpkz.launcher.launched_by_updater", "true");
			System.setProperty("roatpkz.launcher.updater_selected_java_home", selected.toString());
			call(App.class, "initializeBundledJavaLocation");
			// Compared as canonical files, the form javaLoc is expected to hold.
			assertEquals(selected.toFile().getCanonicalFile(), App.javaLoc);

			// A home without bin/java is passed over for the legacy jre folder near the code source.
			App.javaLoc = null;
			System.setProperty("roatpkz.launcher.updater_selected_java_home", home.toString());
			Files.createDirectories(legacyJava.getParent());
			Files.write(legacyJava, new byte[0]);
			// The legacy java must be executable to be chosen.
			assertTrue(legacyJava.toFile().setExecutable(true));
			call(App.class, "initializeBundledJavaLocation");
			assertEquals(TARGET.resolve("jre").toFile().getCanonicalFile(), App.javaLoc);
		} finally {
			System.clearProperty("roatpkz.launcher.launched_by_updater");
			System.clearProperty("roatpkz.launcher.updater_selected_java_home");
			// The jre folder is removed so later tests do not find this Java.
			deleteRecursively(TARGET.resolve("jre"));
		}
	}
}
