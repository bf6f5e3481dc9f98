/*
 * Checks how the launch parameters are built and kept in bounds: online params, the custom params
 * file and the client config are each filtered, merged so a later source replaces an earlier
 * option in place, and then reduced to one heap pair. The private steps are called by name through
 * params, and getLaunchParams is checked for the whole result. Each test starts with a freshly
 * prepared launcher folder and no chosen Java.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules that the launch parameters rest on (job 4).
 */
class LaunchRulesTest extends TestSupport {
	private static final Path LAUNCHER_FOLDER = App.clientFolderPath.toPath();

	@BeforeEach
	void emptyLauncherFolder() throws Exception {
		server();
		deleteRecursively(LAUNCHER_FOLDER);
		// Creates the folder with its params and config files, which the tests then overwrite.
		call(App.class, "prepareClientFolder");
		App.javaLoc = null;
	}

	@AfterEach
	void resetJava() {
		App.javaLoc = null;
	}

	@SuppressWarnings("unchecked")
	private static List<String> params(String method, Object... args) throws Exception {
		return (List<String>) call(App.class, method, args);
	}

	private static ArrayList<String> list(String... params) {
		return new ArrayList<>(Arrays.asList(params));
	}

	@Test
	void launchParametersLayerOnlineCustomAndClientConfig() throws Exception {
		// Online gives -Xmx2g, uiScale 1.5 and CompileThreshold 1500; the agent and the non-option
		// line are dropped. The custom file replaces CompileThreshold with 3000 in place and
		// appends -Xms512m, and the config's ui_scale replaces 1.5 with 1.25 in place, giving the
		// order checked below.
		served("runelite/launcher_params.html", "-Xmx2g\n-Dsun.java2d.uiScale=1.5\n-XX:CompileThreshold=1500\n-javaagent:evil.jar\nnot an option\n".getBytes());
		Files.writeString(App.clientExtraJavaParam.toPath(), "-Xms512m\n-XX:CompileThreshold=3000\n");
		Files.writeString(App.clientConfigFile.toPath(), "ui_scale=1.25\n");
		File client = LAUNCHER_FOLDER.resolve("roat-rl-1.jar").toFile();
		Files.writeString(client.toPath(), "client");

		List<String> params = Arrays.asList(App.getLaunchParams(client));

		assertEquals(List.of(Misc.getJavaBinaryLocation(), "-Xmx2g", "-Dsun.java2d.uiScale=1.25", "-XX:CompileThreshold=3000", "-Xms512m",
				"-Droatpkz.ac.client_md5=" + Misc.getMD5Checksum(client)), params.subList(0, 6));
		// The launch timestamp differs on each call, so only its form is checked.
		assertEquals(true, params.get(6).matches("-Droatpkz\\.ac\\.launch_ts=\\d+"), params.get(6));
		assertEquals(List.of("-jar", client.getAbsolutePath()), params.subList(7, params.size()));
	}

	@Test
	void emptyOrUnreachableOnlineParamsFallBackToDefaults() throws Exception {
		File client = LAUNCHER_FOLDER.resolve("roat-rl-1.jar").toFile();
		Files.writeString(client.toPath(), "client");
		// The defaults, used whole when no online option passes the filter or none can be fetched.
		List<String> defaults = List.of("-Dsun.java2d.uiScale=2.0", "-Dsun.java2d.dpiaware=false", "-XX:+DisableAttachMechanism",
				"-Drunelite.launcher.nojvm=true", "-Xmx4g", "-Xms1g", "-Xss2m", "-XX:CompileThreshold=1500", "-Djna.nosys=true",
				"-XX:+UseStringDeduplication", "-XX:AutoBoxCacheMax=65535");

		served("runelite/launcher_params.html", "-javaagent:evil.jar\n".getBytes());
		assertEquals(defaults, Arrays.asList(App.getLaunchParams(client)).subList(1, 12));

		served("runelite/launcher_params.html", null);
		assertEquals(defaults, Arrays.asList(App.getLaunchParams(client)).subList(1, 12));
	}

	@Test
	void clientConfigReadsKnownKeysAndSkipsTheRest() throws Exception {
		// Keys match whatever their case and whether their words are split by a space, a dash or
		// an underscore, so Max-Memory and UI Scale are read and OFF becomes false. Unknown keys,
		// lines with no equals sign and empty values are skipped, and the output keeps a fixed
		// order, not the file's.
		Files.writeString(App.clientConfigFile.toPath(), String.join("\n",
				"# a comment line",
				"Max-Memory = 2gb   # a trailing comment",
				"UI Scale=1.25",
				"high_dpi_aware=OFF",
				"initial_memory=3072",
				"colour=blue",
				"no equals sign",
				"max_ram=",
				""));
		// 3072 (megabytes) is above the 2g maximum, so it is lowered to it.
		assertEquals(List.of("-Dsun.java2d.uiScale=1.25", "-Dsun.java2d.dpiaware=false", "-Xmx2g", "-Xms2g"),
				params("readClientConfigJvmParams", App.clientConfigFile));

		// Out of range memory becomes 1g; an invalid scale or boolean is left out.
		Files.writeString(App.clientConfigFile.toPath(), "max_memory=512\nscale=9\ndpi_aware=maybe\nstart_memory=64k\n");
		// 512 and 64k are below the memory range, so both become 1g; scale 9 and maybe are not
		// valid values and give nothing.
		assertEquals(List.of("-Xmx1g", "-Xms1g"), params("readClientConfigJvmParams", App.clientConfigFile));
	}

	@Test
	void allowListKeepsKnownOptionsWithinTheirBounds() throws Exception {
		List<String> raw = List.of("-XX:+UseG1GC", "-Dsun.java2d.OpenGL=TRUE", "-Xmx8g", "-Xss2m", "-XX:CompileThreshold=1500",
				"-Dsun.java2d.uiScale=0.5", "  ", "-Xmx4096", "-Xmx64m", "-Xmx9g", "-Xss128k", "-XX:CompileThreshold=0",
				"-Dsun.java2d.uiScale=4.5", "-Dsun.java2d.opengl=maybe", "-javaagent:evil.jar", "-D" + "a".repeat(300) + "=true");

		// The first six pass, OpenGL=TRUE included. -Xmx4096 has no unit; -Xmx64m, -Xmx9g,
		// -Xss128k, CompileThreshold 0 and uiScale 4.5 are out of range; the blank entry, the
		// agent, the opengl value maybe and the over-long -D are refused.
		assertEquals(raw.subList(0, 6), params("filterJvmParams", new ArrayList<>(raw), "test"));
		// At most 64 options are kept, even when each one is allowed.
		assertEquals(64, params("filterJvmParams", new ArrayList<>(Collections.nCopies(70, "-XX:+UseG1GC")), "test").size());
	}

	@Test
	void laterSourceOverridesByOptionKeyInPlace() throws Exception {
		// The key is the option without its value or sign: uiScale 1.5, -XX:-UseG1GC and -Xmx2g
		// take the places of their earlier entries, and -Djna.nosys, which is new, is appended.
		assertEquals(List.of("-Xmx2g", "-Xss2m", "-XX:-UseG1GC", "-Dsun.java2d.uiScale=1.5", "-Djna.nosys=true"),
				params("mergeJvmParams", list("-Xmx4g", "-Xss2m", "-XX:+UseG1GC", "-Dsun.java2d.uiScale=2.0"),
						list("-Dsun.java2d.uiScale=1.5", "-XX:-UseG1GC", "-Xmx2g", "-Djna.nosys=true")));
	}

	@Test
	void memoryIsNormalizedToOneHeapPairWithinBounds() throws Exception {
		// With no heap option, -Xmx4g and -Xms1g are appended.
		assertEquals(List.of("-Xss2m", "-Xmx4g", "-Xms1g"), params("normalizeLaunchMemoryParams", list("-Xss2m")));
		// -Xmx512m is below the minimum and becomes 4g; -Xms2g fits under that and stays.
		assertEquals(List.of("-Xmx4g", "-Xms2g"), params("normalizeLaunchMemoryParams", list("-Xmx512m", "-Xms2g")));
		// -Xms may not exceed -Xmx, so 4g is lowered to 2g.
		assertEquals(List.of("-Xmx2g", "-Xms2g"), params("normalizeLaunchMemoryParams", list("-Xmx2g", "-Xms4g")));

		// With a Java home named jre-32, both sizes are held to 1500m.
		App.javaLoc = Files.createDirectories(home("bundled-32").resolve("jre-32")).toFile();
		assertEquals(List.of("-Xmx1500m", "-Xms1500m"), params("normalizeLaunchMemoryParams", list("-Xmx4g", "-Xms2g")));
	}

	@Test
	void customJavaParamsKeepShortOptionLinesFromARegularFile() throws Exception {
		Path file = App.clientExtraJavaParam.toPath();
		// Lines are trimmed; the non-option line, the 300-character -D and the blank line are
		// dropped.
		Files.writeString(file, "  -Xmx2g  \nnot an option\n-D" + "a".repeat(300) + "\n\n-Xss4m\n");
		assertEquals(List.of("-Xmx2g", "-Xss4m"), Misc.readExtraJavaParams(file.toFile()));

		Files.writeString(file, "-Xss4m\n".repeat(70));
		assertEquals(64, Misc.readExtraJavaParams(file.toFile()).size());

		// A file this large is refused as a whole with an IOException.
		Files.writeString(file, "-D" + "a".repeat(20_000));
		assertThrows(IOException.class, () -> Misc.readExtraJavaParams(file.toFile()));

		Files.delete(file);
		// A link in place of the file is refused even though it points at a real file; a missing
		// file, below, gives an empty list.
		Files.createSymbolicLink(file, App.clientConfigFile.toPath());
		assertThrows(IOException.class, () -> Misc.readExtraJavaParams(file.toFile()));

		Files.delete(file);
		assertEquals(List.of(), Misc.readExtraJavaParams(file.toFile()));
	}

	@Test
	void newestClientJarIsChosenByTheTimestampInItsName() throws Exception {
		// The .part file never counts as a client, whatever it holds.
		for (String name : List.of("roat-rl-1797000000000.jar", "roat-rl-1797000000002.jar", "roat-rl-old.jar",
				"ROAT-RL-1799999999999.JAR", "roat-rl-download.part")) {
			Files.writeString(LAUNCHER_FOLDER.resolve(name), name);
		}
		LAUNCHER_FOLDER.resolve("roat-rl-old.jar").toFile().setLastModified(1_000_000L);
		// At a modification time of 1,000,000 ms, neither roat-rl-old.jar nor the upper-case name
		// outranks 1797000000002.
		LAUNCHER_FOLDER.resolve("ROAT-RL-1799999999999.JAR").toFile().setLastModified(1_000_000L);
		// Neither a folder nor a link counts, whatever its name.
		Files.createDirectories(LAUNCHER_FOLDER.resolve("roat-rl-1799999999998.jar"));
		Files.createSymbolicLink(LAUNCHER_FOLDER.resolve("roat-rl-1799999999997.jar"), LAUNCHER_FOLDER.resolve("roat-rl-old.jar"));

		assertEquals("roat-rl-1797000000002.jar", App.getLatestLocalClient().getName());

		// A name without a number ranks by its modification time.
		LAUNCHER_FOLDER.resolve("roat-rl-old.jar").toFile().setLastModified(1_800_000_000_000L);
		// Its modification time of 1,800,000,000,000 ms is above 1797000000002, so the name
		// without a number now wins.
		assertEquals("roat-rl-old.jar", App.getLatestLocalClient().getName());
	}
}
