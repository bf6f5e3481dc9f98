/*
 * Drives the uninstaller window inside the test JVM. Setup builds a scratch home holding a
 * launcher folder (a log, accounts.dat, a client jar) and a screenshots folder, and points
 * user.home at it. Each test then opens the window through main, finds its frame and waits until
 * the file counts are done. Private fields are read by reflection, buttons are clicked on the
 * event thread, and AutoDismiss answers each dialog with the text in AutoDismiss.click. Results
 * are checked in the home's Trash folder, in the server's stored uploads and in printed "Desktop
 * open:" lines.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UninstallGUITest extends TestSupport {
	/**
	 * These must equal the GUI's row titles exactly, because option() compares titles with equals.
	 */
	private static final String LAUNCHER_ROW = "Delete Launcher + Client Config + Logs";
	private static final String ACCOUNTS_ROW = "Delete Saved Accounts";
	private Path home;
	private Path launcherFolder;
	private String savedHome;
	private UninstallGUI gui;

	@BeforeEach
	void homeWithLauncherFolderAndScreenshots() throws Exception {
		// Started for the send-logs tests, whose upload goes to the host upload.example.
		server();
		home = home("uninstall");
		// createDirectories returns the logs folder, so getParent gives rpkzclient.
		launcherFolder = Files.createDirectories(home.resolve("rpkzclient/logs")).getParent();
		// The sizes are counted on: this log is 15 bytes and the jar 6, which gives the launcher
		// row's "2 files, 21 B". accounts.dat (8 bytes) is counted only in the accounts row.
		Files.writeString(launcherFolder.resolve("logs/game-launcher.log"), "status=started\n");
		Files.writeString(launcherFolder.resolve("accounts.dat"), "accounts");
		Files.writeString(launcherFolder.resolve("roat-rl-1.jar"), "client");
		Files.createDirectories(home.resolve("roatpkz_screenshots"));
		Files.writeString(home.resolve("roatpkz_screenshots/shot.png"), "png");
		savedHome = System.getProperty("user.home");
		// Set before the window opens, so the folders it lists are under the scratch home.
		// closeWindow restores the old value.
		System.setProperty("user.home", home.toString());
		// Reset in each test because a test may switch it to Cancel.
		AutoDismiss.click = "OK";
	}

	@AfterEach
	void closeWindow() throws Exception {
		System.setProperty("user.home", savedHome);
		AutoDismiss.click = "OK";
		if (gui != null) {
			onEdt(() -> {
				gui.dispose();
				return null;
			});
		}
	}

	private void open() throws Exception {
		// main does not return the window, so the showing UninstallGUI is found among all frames.
		// With no such frame, gui stays null and the next field read fails.
		UninstallGUI.main(new String[0]);
		gui = onEdt(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof UninstallGUI && frame.isShowing()) {
					return (UninstallGUI) frame;
				}
			}
			return null;
		});
		// Counting finishes after the window appears, so this waits until no row shows the
		// counting text.
		await("file counts", () -> onEdt(() -> rows().stream().noneMatch(row -> row.contains("Counting files..."))));
	}

	private List<?> options() throws Exception {
		return (List<?>) field(gui, "options");
	}

	/**
	 * Each row as "title | status | count".
	 */
	private List<String> rows() throws Exception {
		List<String> rows = new ArrayList<>();
		for (Object option : options()) {
			rows.add(field(option, "title") + " | " + ((JLabel) field(option, "statusLabel")).getText()
					+ " | " + ((JLabel) field(option, "countLabel")).getText());
		}
		return rows;
	}

	private Object option(String title) throws Exception {
		for (Object option : options()) {
			if (title.equals(field(option, "title"))) {
				return option;
			}
		}
		throw new AssertionError("No row " + title);
	}

	private void click(AbstractButton button) throws Exception {
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/**
	 * doClick toggles the box, so ticking the same row twice unticks it.
	 */
	private void tick(String title) throws Exception {
		JCheckBox checkBox = (JCheckBox) field(option(title), "checkBox");
		onEdt(() -> {
			checkBox.doClick();
			return null;
		});
	}

	// Job 10
	@Test
	void listShowsEachOptionWithStatusAndCountedFiles() throws Exception {
		// An optional row appears only when its folder exists.
		Files.createDirectories(home.resolve("roatpkzv6"));

		// With roatpkzv6 present, the Vanilla Cache row shows Found with 0 files. The RuneLite
		// Cache row still appears, as Not found.
		open();

		assertEquals(List.of(
				"Delete all In-Game Client Screenshots | Found | 1 file, 3 B",
				LAUNCHER_ROW + " | Found | 2 files, 21 B",
				ACCOUNTS_ROW + " | Found | 1 file, 8 B",
				"Delete RuneLite Cache | Not found | 0 files, 0 B",
				"Delete Vanilla Cache | Found | 0 files, 0 B"), onEdt(this::rows));
		assertEquals(launcherFolder.toString(), onEdt(() -> ((JLabel) field(option(LAUNCHER_ROW), "pathLabel")).getText()));
	}

	// Job 11
	@Test
	void uninstallSelectedMovesLauncherFilesToTrashButKeepsAccounts() throws Exception {
		open();
		JButton uninstall = (JButton) field(gui, "uninstallSelectedButton");
		// The button stays disabled until at least one row is ticked.
		assertFalse(onEdt(uninstall::isEnabled));
		tick(LAUNCHER_ROW);
		assertTrue(onEdt(uninstall::isEnabled));
		// Dialogs are only appended, so remembering the size lets dialogsSince return just this
		// click's dialogs.
		int before = AutoDismiss.dialogs.size();

		click(uninstall);

		String dialogs = dialogsSince(before);
		assertTrue(dialogs.startsWith("Confirm Uninstall:") && dialogs.contains(launcherFolder.resolve("roat-rl-1.jar").toString())
				&& !dialogs.contains("accounts.dat"), dialogs);
		assertTrue(dialogs.contains("Moved to Trash/Recycle Bin: 2 item(s)") && dialogs.contains("Result: Success"), dialogs);
		// Under this home the Trash is .local/share/Trash/files. The logs folder moves as one
		// item, which is why the result says 2 items.
		assertEquals(List.of("logs", "roat-rl-1.jar"), names(home.resolve(".local/share/Trash/files")));
		assertEquals(List.of("accounts.dat"), names(launcherFolder));
	}

	@Test
	void uninstallMovesAccountsOnlyWhenChosenAndNothingOnceAllIsGone() throws Exception {
		open();
		JButton uninstall = (JButton) field(gui, "uninstallSelectedButton");
		tick(LAUNCHER_ROW);

		// Cancelling the confirmation must leave every file where it was.
		AutoDismiss.click = "Cancel";
		click(uninstall);
		assertEquals(List.of("accounts.dat", "logs", "roat-rl-1.jar"), names(launcherFolder));

		AutoDismiss.click = "OK";
		tick(ACCOUNTS_ROW);
		click(uninstall);
		// The folder itself remains, now empty: all three entries are in the Trash.
		assertEquals(List.of(), names(launcherFolder));
		assertEquals(List.of("accounts.dat", "logs", "roat-rl-1.jar"), names(home.resolve(".local/share/Trash/files")));

		// The launcher row stays ticked, but its folder is empty now.
		int before = AutoDismiss.dialogs.size();
		click(uninstall);
		assertTrue(dialogsSince(before).startsWith("Nothing to move:"), dialogsSince(before));
	}

	// Job 12
	@Test
	void sendLogsZipsTheLogsFolderAndUploadsIt() throws Exception {
		open();
		JButton send = (JButton) field(gui, "sendLogsButton");
		// Send is enabled only once the logs have been found, which happens after the window
		// opens.
		await("logs found", () -> onEdt(send::isEnabled));

		click(send);
		// The upload runs off the event thread, so the test waits for the final label and the
		// disabled state.
		await("logs sent", () -> onEdt(() -> "Logs Sent".equals(send.getText()) && !send.isEnabled()));

		Path posted = SERVED.resolve("posted/upload.example");
		Path zip;
		try (Stream<Path> files = Files.list(posted)) {
			// Stored uploads start with a millisecond timestamp, so the largest name is the newest
			// zip. The .txt beside it holds the form fields.
			zip = files.filter(f -> f.toString().endsWith(".zip")).max(Path::compareTo).orElseThrow();
		}
		assertEquals(Map.of("game-launcher.log", "status=started\n"), unzip(Files.readAllBytes(zip)));
		assertTrue(Files.readString(Path.of(zip + ".txt")).contains("username=uninstaller"));
	}

	@Test
	void sendLogsWithLogsGoneShowsFailureAndDisablesTheButton() throws Exception {
		open();
		JButton send = (JButton) field(gui, "sendLogsButton");
		await("logs found", () -> onEdt(send::isEnabled));
		// Deleted after the button is enabled, so the click itself finds no logs.
		Files.delete(launcherFolder.resolve("logs/game-launcher.log"));
		int before = AutoDismiss.dialogs.size();

		click(send);

		await("failure message", () -> dialogsSince(before).startsWith("Failed To Send Logs:"));
		await("button back", () -> onEdt(() -> "Send Logs To Staff".equals(send.getText())
				&& ((JLabel) field(gui, "sendLogsDescriptionLabel")).getText().contains("No client logs found.")));
		assertFalse(onEdt(send::isEnabled));
	}

	@Test
	void logZipHoldsTheFolderFilesButNoLinks() throws Exception {
		open();
		Path logs = launcherFolder.resolve("logs");
		Files.createDirectories(logs.resolve("old"));
		Files.writeString(logs.resolve("old/client.log"), "older");
		// A link inside the logs folder pointing at accounts.dat must not be zipped. The nested
		// old/client.log must be zipped under its relative path.
		Files.createSymbolicLink(logs.resolve("accounts.log"), launcherFolder.resolve("accounts.dat"));

		Path zip = (Path) call(gui, "zipLogsFolder", logs);

		assertEquals(Map.of("game-launcher.log", "status=started\n", "old/client.log", "older"), unzip(Files.readAllBytes(zip)));
		Files.delete(zip);
		Path empty = Files.createDirectories(home.resolve("empty-logs"));
		// A folder with no files makes zipLogsFolder throw IOException, passed on unwrapped by
		// call.
		assertThrows(IOException.class, () -> call(gui, "zipLogsFolder", empty));
	}

	private static Map<String, String> unzip(byte[] zip) throws IOException {
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	// Job 13
	@Test
	void browseOpensTheRowFolderItsParentOrTheNearestExistingOne() throws Exception {
		open();
		PrintStream savedOut = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Each Browse click prints a "Desktop open:" line, captured here. The old System.out is
		// restored in finally even if a click fails.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			// Three cases are checked. The screenshots folder exists, so it opens itself. The
			// accounts row opens its parent, the launcher folder. The missing RuneLite cache opens
			// its nearest existing ancestor, the home folder.
			for (String title : List.of("Delete all In-Game Client Screenshots", ACCOUNTS_ROW, "Delete RuneLite Cache")) {
				// The Browse button is looked up in the same panel as the row's check box.
				AbstractButton browse = AutoDismiss.findButton(((JCheckBox) field(option(title), "checkBox")).getParent(), "Browse");
				assertNotNull(browse, "No Browse button");
				click(browse);
			}
		} finally {
			System.setOut(savedOut);
		}

		assertEquals(List.of(
				"Desktop open: " + home.resolve("roatpkz_screenshots"),
				"Desktop open: " + launcherFolder,
				"Desktop open: " + home), printed.toString(StandardCharsets.UTF_8).lines().collect(Collectors.toList()));
	}

}
