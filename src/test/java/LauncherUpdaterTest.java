/*
 * Tests LauncherUpdater, which keeps the launcher jar in the rpkzclient folder current against
 * what the server offers and checks its signature before starting it. Whole runs go through
 * runDismissing and are judged by exit code, printed lines, dialogs and the files left. The
 * manifest parser and the download step are called by name. Each test starts the local server
 * first.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LauncherUpdaterTest extends TestSupport {
	private static final String LOCAL_LAUNCHER = "RoatPkzLauncher.jar";

	@BeforeEach
	void startServer() throws Exception {
		server();
	}

	/**
	 * Creates the launcher folder under the given home and returns it.
	 */
	private static Path launcherFolder(Path home) throws Exception {
		return Files.createDirectories(home.resolve("rpkzclient"));
	}

	// Job 7
	@Test
	void upToDateLauncherIsSignatureCheckedBeforeItIsStarted() throws Exception {
		// The served and local bytes match, so nothing is downloaded, but the jar must still be
		// refused because it is not signed by the pinned launcher key.
		byte[] launcher = signedJar("launcher");
		served(LAUNCHER_JAR, launcher);
		Path home = home("updater-current");
		Path local = launcherFolder(home).resolve(LOCAL_LAUNCHER);
		Files.write(local, launcher);

		Run run = runDismissing(home, "OK", "LauncherUpdater");

		assertTrue(run.output.contains("Local launcher is up to date."), run.output);
		assertTrue(run.output.contains("not signed by trusted launcher key"), run.output);
		assertTrue(run.output.contains("DIALOG Launcher Signature Error"), run.output);
		// Exit 5 is the signature refusal; the local jar is left as it was.
		assertEquals(5, run.exitCode, run.output);
		assertArrayEquals(launcher, Files.readAllBytes(local));
	}

	// Job 8
	@Test
	void outdatedLauncherIsDownloadedCheckedAndRefusedAtThePin() throws Exception {
		// The local launcher differs from the served one, so the newer jar is fetched and checked,
		// and it fails at the pin.
		served(LAUNCHER_JAR, signedJar("new launcher"));
		Path home = home("updater-outdated");
		Path local = launcherFolder(home).resolve(LOCAL_LAUNCHER);
		Files.writeString(local, "old launcher");

		Run run = runDismissing(home, "OK", "LauncherUpdater");

		assertTrue(run.output.contains("Local launcher is missing or outdated"), run.output);
		assertTrue(run.output.contains("Downloaded launcher bytes="), run.output);
		assertTrue(run.output.contains("not signed by trusted launcher key"), run.output);
		assertTrue(run.output.contains("DIALOG Launcher Update Required"), run.output);
		// Exit 2: the update was required and refused; the old launcher stays and the .download
		// file is gone.
		assertEquals(2, run.exitCode, run.output);
		assertEquals("old launcher", Files.readString(local));
		assertFalse(Files.exists(local.resolveSibling(LOCAL_LAUNCHER + ".download")));
	}

	// Job 9
	@Test
	void updaterLogIsRewrittenEachRunAndUploadedOnFailure() throws Exception {
		// No launcher to serve means no manifest, and no local launcher either: exit 4.
		served(LAUNCHER_JAR, null);
		Path home = home("updater-log");
		Path log = Files.createDirectories(launcherFolder(home).resolve("logs")).resolve("launcher-updater.log");
		// A line from before the run; its absence afterwards shows the log is rewritten each run,
		// not appended to.
		Files.writeString(log, "a line from an earlier run\n");

		Run run = runDismissing(home, "OK", "LauncherUpdater");

		assertTrue(run.output.contains("DIALOG Launcher Missing"), run.output);
		// Exit 4: no launcher is in the folder and no manifest can be had to fetch one.
		assertEquals(4, run.exitCode, run.output);
		String logText = Files.readString(log);
		assertFalse(logText.contains("earlier run"), logText);
		assertTrue(logText.contains("Manifest unavailable (network/server issue). Using local launcher."), logText);
		// Matched on this run's folder line followed by a comma; the upload starts with the
		// failure reason and holds the updater log.
		String upload = awaitPosted("log-upload.example", "clientFolder=" + home.resolve("rpkzclient") + ",").get(0);
		assertTrue(upload.startsWith("failure_reason=local_launcher_missing\n"), upload);
		assertTrue(upload.contains("launcher_updater_log:\n") && upload.contains("Launcher file missing at launch time"), upload);
	}

	@Test
	void manifestParserAcceptsOneHttpsUrlAndOneSha256() throws Exception {
		// 64 hex characters in upper case; the parser returns them in lower case.
		String sha = "AB".repeat(32);
		// The escaped slashes and the unicode escape in the URL are decoded, giving the plain
		// https URL checked below.
		Object manifest = call(LauncherUpdater.class, "parseManifest",
				"{\"launcher_url\": \"https:\\/\\/host.example\\/l\\u0061uncher.jar\", \"sha256\": \"" + sha + "\"}");
		assertEquals("https://host.example/launcher.jar", field(manifest, "launcherUrl"));
		assertEquals(sha.toLowerCase(), field(manifest, "sha256"));

		// Each is refused with null: no URL, a second sha256 inside a nested object, 63 hex
		// characters, a number for the digest, plain http, an invalid escape, and blank text.
		for (String bad : List.of(
				"{\"sha256\": \"" + sha + "\"}",
				"{\"launcher_url\": \"https://a/b.jar\", \"sha256\": \"" + sha + "\", \"old\": {\"sha256\": \"" + sha + "\"}}",
				"{\"launcher_url\": \"https://a/b.jar\", \"sha256\": \"" + sha.substring(1) + "\"}",
				"{\"launcher_url\": \"https://a/b.jar\", \"sha256\": 42}",
				"{\"launcher_url\": \"http://a/b.jar\", \"sha256\": \"" + sha + "\"}",
				"{\"launcher_url\": \"https://a/\\x.jar\", \"sha256\": \"" + sha + "\"}",
				" ")) {
			assertNull(call(LauncherUpdater.class, "parseManifest", bad), bad);
		}
	}

	@Test
	void downloadWhoseSha256DiffersFromTheManifestIsDiscarded() throws Exception {
		served(LAUNCHER_JAR, signedJar("launcher"));
		// The real user.home is used because the updater log checked below is read from the
		// launcher folder under it.
		Path folder = launcherFolder(Paths.get(System.getProperty("user.home")));
		File local = folder.resolve(LOCAL_LAUNCHER).toFile();
		Files.writeString(local.toPath(), "installed");
		// The manifest names a SHA-256 the served jar does not have, so the download must be
		// thrown away.
		Object manifest = construct("LauncherUpdater$ManifestData",
				"https://launcher-update.example/" + LAUNCHER_JAR, "0".repeat(64));

		// false, with the installed file unchanged, no .download file left, and the mismatch
		// written to the updater log.
		assertEquals(false, call(LauncherUpdater.class, "downloadAndInstallLauncher", manifest, local));

		assertEquals("installed", Files.readString(local.toPath()));
		assertFalse(Files.exists(folder.resolve(LOCAL_LAUNCHER + ".download")));
		assertTrue(Files.readString(folder.resolve("logs/launcher-updater.log")).contains("Downloaded launcher SHA-256 mismatch"));
	}
}
