/*
 * Shows a small centered loading window whose label text can be changed from any thread, and loads
 * its window icon in the background. The constructor sizes and places the frame, then starts a
 * daemon thread. That thread collects search roots (the working directory, then the code-source
 * location) and walks up to sixteen ancestor directories of each, trying several resource
 * subfolders at every level. A decoded image is handed to the event dispatch thread and applied to
 * the frame and, where supported, the taskbar. A missing, undecodable or unreadable icon is
 * printed to stderr and reported through App.reportLauncherIssueAsync, and the launcher keeps
 * running.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class LauncherGui extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Tried in this order at each directory level, so the first entry wins when both files exist.
	 */
	private static final String[] ICON_RELATIVE_PATHS = {
		"Data/runelite-mac.png",
		"runelite-mac.png"
	};

	private static final int WINDOW_WIDTH = 380;
	private static final int WINDOW_HEIGHT = 70;
	private final JPanel contentPanel;
	private final JLabel lblLoading;

	LauncherGui() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("Roat Pkz Launcher");

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The x value centers the window horizontally; the y value puts its middle one third of
		// the way down the screen, e.g. a 1920x1080 screen gives x = 960 - 190 = 770 and y = 360 -
		// 35 = 325.
		setBounds(screenSize.width / 2 - (WINDOW_WIDTH / 2), screenSize.height / 3 - (WINDOW_HEIGHT / 2), WINDOW_WIDTH, WINDOW_HEIGHT);

		lblLoading = new JLabel("Checking for updates...");
		lblLoading.setHorizontalAlignment(JLabel.CENTER);

		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setLayout(new BorderLayout(0, 0));
		contentPanel.add(lblLoading, BorderLayout.CENTER);
		setContentPane(contentPanel);

		// Started last so the loader thread runs only after both fields are assigned; the icon
		// arrives later through invokeLater.
		startLauncherIconLoadAsync();
	}

	public void setLoadingText(String text) {
		// Swing components may only be changed on the event dispatch thread, so a call from that
		// thread updates at once and any other caller queues the change.
		if (SwingUtilities.isEventDispatchThread()) {
			lblLoading.setText(text);
			return;
		}

		SwingUtilities.invokeLater(() -> lblLoading.setText(text));
	}

	/**
	 * Load icon on a daemon thread so GUI startup is not blocked.
	 */
	private void startLauncherIconLoadAsync() {
		Thread iconThread = new Thread(this::loadAndApplyLauncherIcon, "launcher-icon-loader");
		// Daemon, so a slow filesystem search cannot keep the JVM alive after the window closes.
		iconThread.setDaemon(true);
		iconThread.start();
	}

	private void loadAndApplyLauncherIcon() {
		File iconFile = findLauncherIconFile();
		if (iconFile == null) {
			System.err.println("Launcher icon not found. Searched: " + String.join(" and ", ICON_RELATIVE_PATHS));
			App.reportLauncherIssueAsync(
				"launcher_icon_not_found",
				"Launcher icon not found. Searched: " + String.join(" and ", ICON_RELATIVE_PATHS),
				null
			);
			return;
		}

		try {
			BufferedImage icon = ImageIO.read(iconFile);
			if (icon == null) {
				System.err.println("Failed to decode launcher icon image: " + iconFile.getAbsolutePath());
				App.reportLauncherIssueAsync(
					"launcher_icon_decode_failed",
					"Failed to decode launcher icon image: " + iconFile.getAbsolutePath(),
					null
				);
				return;
			}

			// Reading and decoding stay on the loader thread; only the frame update runs on the
			// event thread.
			SwingUtilities.invokeLater(() -> applyLauncherIcon(icon));
		} catch (IOException e) {
			System.err.println("Failed to load launcher icon: " + iconFile.getAbsolutePath());
			e.printStackTrace();
			App.reportLauncherIssueAsync(
				"launcher_icon_load_failed",
				"Failed to load launcher icon: " + iconFile.getAbsolutePath(),
				e
			);
		}
	}

	private void applyLauncherIcon(BufferedImage icon) {
		// The frame icon is set first so it stays in place even when the taskbar call below
		// throws.
		setIconImage(icon);

		if (Taskbar.isTaskbarSupported()) {
			try {
				Taskbar.getTaskbar().setIconImage(icon);
			} catch (UnsupportedOperationException | SecurityException ignored) {
				// Keep frame icon working even if dock/taskbar icon cannot be changed.
			}
		}
	}

	/**
	 * Find icon from app working directory/jar location and walk upward through
	 * parent directories.
	 */
	private File findLauncherIconFile() {
		// Roots arrive in priority order, working directory first, and the first root that yields
		// a file ends the search.
		ArrayList<File> searchRoots = collectIconSearchRoots();
		for (File searchRoot : searchRoots) {
			File icon = findIconFromAncestors(searchRoot);
			if (icon != null) {
				return icon;
			}
		}

		return null;
	}

	private File findIconFromAncestors(File startDir) {
		if (startDir == null) {
			return null;
		}

		File current = normalizeFile(startDir);
		// Stops after 16 levels or at the filesystem root, where getParentFile returns null.
		for (int depth = 0; current != null && depth < 16; depth++) {
			for (String relativePath : ICON_RELATIVE_PATHS) {
				// Each relative path is tried in four layouts, including a sibling Resources
				// folder through "..", which normalizeFile resolves before the existence check.
				File[] candidates = {
					new File(current, relativePath),
					new File(current, "Contents/Resources/" + relativePath),
					new File(current, "Resources/" + relativePath),
					new File(current, "../Resources/" + relativePath),
				};

				for (File candidate : candidates) {
					File normalizedCandidate = normalizeFile(candidate);
					// A directory with a matching name is skipped; only a regular file is
					// accepted.
					if (normalizedCandidate.exists() && normalizedCandidate.isFile()) {
						return normalizedCandidate;
					}
				}
			}

			current = current.getParentFile();
		}

		return null;
	}

	private ArrayList<File> collectIconSearchRoots() {
		ArrayList<File> roots = new ArrayList<>();

		// Running process cwd.
		addSearchRootIfValid(roots, new File(System.getProperty("user.dir")));

		// Code source (jar or class directory).
		addCodeSourceSearchRoots(roots);

		return roots;
	}

	private void addCodeSourceSearchRoots(ArrayList<File> roots) {
		try {
			// Any link in this chain may be null, and then only the working-directory root is
			// searched.
			if (LauncherGui.class.getProtectionDomain() == null
				|| LauncherGui.class.getProtectionDomain().getCodeSource() == null
				|| LauncherGui.class.getProtectionDomain().getCodeSource().getLocation() == null) {
				return;
			}

			// toURI decodes escaped characters such as spaces in the location; a location that is
			// not a file URI throws and is handled by the catch below.
			File codeSource = new File(LauncherGui.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			addSearchRootIfValid(roots, codeSource);

			// For a jar, its parent directory becomes the root; the duplicate check in
			// addSearchRootIfValid keeps that directory from being listed twice.
			if (codeSource.isFile()) {
				addSearchRootIfValid(roots, codeSource.getParentFile());
			}
		} catch (Exception e) {
			// Non-fatal: continue with cwd-based search only.
			System.err.println("Failed to resolve code source while searching icon: " + e.getMessage());
			App.reportLauncherIssueAsync(
				"icon_codesource_resolution_failed",
				"Failed to resolve code source while searching icon.",
				e
			);
		}
	}

	/**
	 * A file is replaced by its parent directory, a path that does not exist is dropped, and a
	 * path already present (compared by absolute path) is skipped, so each root is searched once.
	 */
	private void addSearchRootIfValid(ArrayList<File> roots, File candidate) {
		File normalized = normalizeFile(candidate);
		if (normalized == null) {
			return;
		}

		if (normalized.isFile()) {
			normalized = normalizeFile(normalized.getParentFile());
		}

		if (normalized == null || !normalized.exists()) {
			return;
		}

		String normalizedPath = normalized.getAbsolutePath();
		for (File existing : roots) {
			if (existing.getAbsolutePath().equals(normalizedPath)) {
				return;
			}
		}

		roots.add(normalized);
	}

	private File normalizeFile(File file) {
		if (file == null) {
			return null;
		}

		try {
			// The canonical form resolves ".." and symbolic links; if it cannot be computed, the
			// absolute path is used, so any non-null input gives a non-null result.
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}
}
