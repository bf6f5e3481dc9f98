/*
 * Lets the user move chosen client folders and files under the home directory to the system Trash
 * or Recycle Bin, and separately zip and upload the client log folder. The constructor builds a
 * fixed option list, lays out one row per option, then refreshOptionStatuses marks each target
 * found or missing and starts background size counts that are tagged with a generation number so
 * stale counts are dropped. Uninstalling goes from the selected options to DeletionPlans, then a
 * confirmation dialog listing every path, then one moveToTrash call per target, then a
 * DeletionResult summary and a fresh status refresh. The logsSending and logsSent flags are shared
 * by the send worker and the log-check worker so neither overwrites the other's button state.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

public class UninstallGUI extends JFrame
{
	private static final long serialVersionUID = 1L;

	private static final String WINDOW_TITLE = "Roat Pkz Uninstaller";
	/**
	 * Used both as the Saved Accounts target and as the one root-level name the launcher option
	 * leaves behind; isRootAccountsFile compares it case-insensitively.
	 */
	private static final String ACCOUNTS_FILE_NAME = "accounts.dat";
	/**
	 * The connection is cast to HttpsURLConnection, so this must stay an https URL; any other
	 * scheme makes the cast throw, which the send worker records as a failed send.
	 */
	private static final String LOG_UPLOAD_URL = "https://upload.example/upload_logs.php";
	/**
	 * 120000 ms is two minutes, applied separately to the connect timeout and the read timeout.
	 */
	private static final int LOG_UPLOAD_TIMEOUT_MS = 120000;

	/**
	 * Falls back to "." (the working directory) when user.home is not set, so every target path
	 * below is then relative to it.
	 */
	private final Path userHome = Paths.get(System.getProperty("user.home", "."));
	/**
	 * The logs folder sits inside the launcher folder, so moving the launcher contents to Trash
	 * also removes the logs, and the refresh afterwards disables the send button.
	 */
	private final Path logsFolder = userHome.resolve("rpkzclient").resolve("logs");
	/**
	 * List order is both the display order of the rows and the order in which plans are built and
	 * executed.
	 */
	private final ArrayList<UninstallOption> options = new ArrayList<>();
	private final JButton uninstallSelectedButton = new JButton("Uninstall Selected");
	private final JButton sendLogsButton = new JButton("Send Logs To Staff");
	private final JLabel sendLogsDescriptionLabel = new JLabel();
	/**
	 * Incremented by each startAsyncFileCounts call; every count worker captures the value at
	 * start and discards its result in done() if it no longer matches.
	 */
	private int countLoadGeneration;
	/**
	 * Once set by a successful send it is never cleared, so the button stays on "Logs Sent" for
	 * the rest of the session.
	 */
	private boolean logsSent;
	/**
	 * True from the click on the send button until the send worker's done(); a log check that sees
	 * it leaves the button alone.
	 */
	private boolean logsSending;

	/**
	 * The window is created on the event dispatch thread; if the system look and feel cannot be
	 * set, Swing's default look is kept and startup continues.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (Exception ignored)
			{
			}

			UninstallGUI gui = new UninstallGUI();
			gui.setVisible(true);
		});
	}

	/**
	 * Order matters: options must exist before buildUi creates one row per option, and
	 * refreshOptionStatuses then fills the labels those rows show. Both createSendLogsPanel and
	 * refreshOptionStatuses start a log check, so two checks of the same folder run at startup and
	 * the later one sets the final label.
	 */
	public UninstallGUI()
	{
		setTitle(WINDOW_TITLE);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		createOptions();
		buildUi();
		refreshOptionStatuses();
		updateUninstallButtonState();

		setMinimumSize(new Dimension(760, 540));
		setPreferredSize(new Dimension(820, 640));
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * The first four options are always listed; the last three go through addIfVisible and get a
	 * row only when their target exists at startup. The launcher option skips the root accounts
	 * file, so deleting launcher data and deleting saved accounts stay two separate choices.
	 */
	private void createOptions()
	{
		Path launcherFolder = userHome.resolve("rpkzclient");

		options.add(new UninstallOption(
			"Delete all In-Game Client Screenshots",
			null,
			userHome.resolve("roatpkz_screenshots"),
			DeleteMode.RECURSIVE_TARGET,
			false
		));

		options.add(new UninstallOption(
			"Delete Launcher + Client Config + Logs",
			"Keeps accounts.dat unless Delete Saved Accounts is also selected.",
			launcherFolder,
			DeleteMode.RPKZCLIENT_CONTENTS_EXCEPT_ACCOUNTS,
			false
		));

		options.add(new UninstallOption(
			"Delete Saved Accounts",
			"This removes saved login/account data.",
			launcherFolder.resolve(ACCOUNTS_FILE_NAME),
			DeleteMode.FILE_TARGET,
			false
		));

		options.add(new UninstallOption(
			"Delete RuneLite Cache",
			null,
			userHome.resolve(".roatpkz").resolve("cache"),
			DeleteMode.RECURSIVE_TARGET,
			false
		));

		addIfVisible(new UninstallOption(
			"Delete Vanilla Cache",
			null,
			userHome.resolve("roatpkzv6"),
			DeleteMode.RECURSIVE_TARGET,
			true
		));

		addIfVisible(new UninstallOption(
			"Delete RuneLite Beta Cache",
			null,
			userHome.resolve(".roatpkz_beta").resolve("cache"),
			DeleteMode.RECURSIVE_TARGET,
			true
		));

		addIfVisible(new UninstallOption(
			"Delete Vanilla Beta Cache v7",
			null,
			userHome.resolve("roatpkzv7"),
			DeleteMode.RECURSIVE_TARGET,
			true
		));
	}

	/**
	 * Checked once at construction: a target that appears later gets no row, and one that
	 * disappears afterwards stays listed as "Not found". The existence test does not follow links,
	 * so a dangling link still counts as present.
	 */
	private void addIfVisible(UninstallOption option)
	{
		if (!option.showOnlyIfTargetExists || Files.exists(option.target, LinkOption.NOFOLLOW_LINKS))
		{
			options.add(option);
		}
	}

	/**
	 * The content is a header row with the send-logs panel on its right, a scrolling column of
	 * option rows with the Windows programs panel added last on Windows only, and a footer holding
	 * the uninstall button.
	 */
	private void buildUi()
	{
		JPanel root = new JPanel(new BorderLayout(12, 12));
		root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		JPanel headerRow = new JPanel(new BorderLayout(12, 0));

		JPanel header = new JPanel();
		header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));

		JLabel title = new JLabel("Remove Roat Pkz files");
		title.setFont(title.getFont().deriveFont(Font.BOLD, 18f));
		header.add(title);

		JLabel warning = new JLabel("Selected files are moved to your Trash or Recycle Bin.");
		warning.setForeground(new Color(160, 45, 35));
		warning.setBorder(BorderFactory.createEmptyBorder(8, 0, 4, 0));
		header.add(warning);

		JLabel description = new JLabel("Choose what you want to remove. Saved accounts are separate on purpose.");
		description.setForeground(Color.DARK_GRAY);
		header.add(description);

		headerRow.add(header, BorderLayout.CENTER);
		headerRow.add(createSendLogsPanel(), BorderLayout.EAST);
		root.add(headerRow, BorderLayout.NORTH);

		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));

		for (UninstallOption option : options)
		{
			optionsPanel.add(createOptionPanel(option));
			optionsPanel.add(Box.createVerticalStrut(8));
		}

		if (isWindows())
		{
			optionsPanel.add(createWindowsProgramsPanel());
			optionsPanel.add(Box.createVerticalStrut(8));
		}

		JScrollPane scrollPane = new JScrollPane(optionsPanel);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		root.add(scrollPane, BorderLayout.CENTER);

		JPanel footer = new JPanel(new BorderLayout());
		JLabel hint = new JLabel("Nothing is moved until you confirm the final list.");
		hint.setForeground(Color.DARK_GRAY);
		footer.add(hint, BorderLayout.WEST);

		uninstallSelectedButton.addActionListener(e -> uninstallSelectedOptions());
		footer.add(uninstallSelectedButton, BorderLayout.EAST);
		root.add(footer, BorderLayout.SOUTH);

		setContentPane(root);
	}

	/**
	 * Grid layout: column 0 holds the checkbox spanning three rows; column 1 holds the title, path
	 * and note; column 2 holds the status and count; column 3 holds the Browse button spanning
	 * three rows. The option's own label objects are placed here, so later refreshes update them
	 * in place.
	 */
	private JPanel createOptionPanel(UninstallOption option)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(new Color(215, 215, 215)),
			BorderFactory.createEmptyBorder(10, 10, 10, 10)
		));
		panel.setBackground(Color.WHITE);

		// Every toggle recomputes whether any enabled box is checked, which keeps the uninstall
		// button enabled only when something can be acted on.
		option.checkBox.addActionListener(e -> updateUninstallButtonState());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 3;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(2, 0, 0, 10);
		panel.add(option.checkBox, gbc);

		JLabel title = new JLabel(option.title);
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(title, gbc);

		option.pathLabel.setFont(option.pathLabel.getFont().deriveFont(11f));
		option.pathLabel.setForeground(Color.GRAY);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(option.pathLabel, gbc);

		// A single space stands in for a missing note so the third row keeps its height and all
		// option panels line up.
		JLabel note = new JLabel(option.note == null ? " " : option.note);
		note.setFont(note.getFont().deriveFont(11f));
		note.setForeground(new Color(105, 105, 105));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(note, gbc);

		option.statusLabel.setFont(option.statusLabel.getFont().deriveFont(Font.BOLD, 11f));
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 12, 0, 8);
		gbc.anchor = GridBagConstraints.NORTHEAST;
		panel.add(option.statusLabel, gbc);

		option.countLabel.setFont(option.countLabel.getFont().deriveFont(11f));
		option.countLabel.setForeground(Color.GRAY);
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.insets = new Insets(2, 12, 0, 8);
		gbc.anchor = GridBagConstraints.NORTHEAST;
		panel.add(option.countLabel, gbc);

		JButton browseButton = new JButton("Browse");
		// Browse uses the option's configured target, not the planned items, so it works even when
		// the target is missing by opening the nearest existing parent folder.
		browseButton.addActionListener(e -> browseTo(option.target));
		gbc = new GridBagConstraints();
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.gridheight = 3;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		panel.add(browseButton, gbc);

		return panel;
	}

	/**
	 * Shown only on Windows; the button launches the Programs and Features applet, and the text
	 * gives the manual route if that launch fails.
	 */
	private JPanel createWindowsProgramsPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Installed Windows Program"),
			BorderFactory.createEmptyBorder(8, 8, 8, 8)
		));

		JTextArea instructions = new JTextArea(
			"Open the Start menu, type 'Control Panel', open it, select 'Uninstall a program' under Programs, find 'Roat Pkz', right-click it, and select Uninstall."
		);
		instructions.setEditable(false);
		instructions.setOpaque(false);
		instructions.setLineWrap(true);
		instructions.setWrapStyleWord(true);
		instructions.setFocusable(false);
		panel.add(instructions, BorderLayout.CENTER);

		JButton openPrograms = new JButton("Open Programs and Features");
		openPrograms.addActionListener(e -> openProgramsAndFeatures());
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttonPanel.add(openPrograms);
		panel.add(buttonPanel, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * The button starts disabled through the async check fired at the end, and becomes enabled
	 * only once that check finds a log file.
	 */
	private JPanel createSendLogsPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

		sendLogsButton.setFont(sendLogsButton.getFont().deriveFont(Font.BOLD, 14f));
		sendLogsButton.setPreferredSize(new Dimension(210, 40));
		sendLogsButton.setMaximumSize(new Dimension(210, 40));
		sendLogsButton.setAlignmentX(RIGHT_ALIGNMENT);
		sendLogsButton.addActionListener(e -> sendLogsToStaff());
		panel.add(sendLogsButton);

		sendLogsDescriptionLabel.setFont(sendLogsDescriptionLabel.getFont().deriveFont(11f));
		sendLogsDescriptionLabel.setForeground(Color.DARK_GRAY);
		sendLogsDescriptionLabel.setAlignmentX(RIGHT_ALIGNMENT);
		sendLogsDescriptionLabel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		panel.add(sendLogsDescriptionLabel);

		refreshSendLogsButtonStateAsync();
		return panel;
	}

	/**
	 * Disables the button while the check runs. The end state depends on three outcomes: "Logs
	 * Sent" when already sent, enabled with the privacy note when a file is found, and disabled
	 * with "No client logs found." otherwise, including on any error.
	 */
	private void refreshSendLogsButtonStateAsync()
	{
		// A send in progress keeps its "Sending..." state; it refreshes the button itself when done.
		if (logsSending)
		{
			return;
		}

		if (logsSent)
		{
			sendLogsButton.setText("Logs Sent");
			sendLogsButton.setEnabled(false);
			setSendLogsDescription("Logs sent successfully. Thank you!");
			return;
		}

		sendLogsButton.setText("Send Logs To Staff");
		sendLogsButton.setEnabled(false);
		setSendLogsDescription("Checking for client logs...");

		new SwingWorker<Boolean, Void>()
		{
			@Override
			protected Boolean doInBackground()
			{
				// The folder walk runs off the event dispatch thread so a large log tree does not
				// freeze the window.
				return logsFolderHasFiles(logsFolder);
			}

			@Override
			protected void done()
			{
				// A send can start or finish while this check is still running. Re-reading the flags
				// keeps a stale "logs found" result from re-enabling the button during or after it.
				if (logsSending)
				{
					return;
				}

				if (logsSent)
				{
					sendLogsButton.setText("Logs Sent");
					sendLogsButton.setEnabled(false);
					setSendLogsDescription("Logs sent successfully. Thank you!");
					return;
				}

				try
				{
					// get() does not block here because done() runs only after doInBackground has
					// finished; an exception from the walk is treated the same as finding no logs.
					if (Boolean.TRUE.equals(get()))
					{
						sendLogsButton.setText("Send Logs To Staff");
						sendLogsButton.setEnabled(true);
						setSendLogsDescription("This will submit your client logs to the staff team. No IP or personal information is sent.");
					}
					else
					{
						sendLogsButton.setText("Send Logs To Staff");
						sendLogsButton.setEnabled(false);
						setSendLogsDescription("No client logs found.");
					}
				}
				catch (Exception e)
				{
					sendLogsButton.setText("Send Logs To Staff");
					sendLogsButton.setEnabled(false);
					setSendLogsDescription("No client logs found.");
				}
			}
		}.execute();
	}

	/**
	 * The fixed 230px div makes the label wrap inside the narrow right-hand panel. The text is
	 * escaped first, so characters such as '<' or '&' show literally instead of being read as
	 * markup.
	 */
	private void setSendLogsDescription(String text)
	{
		String safeText = text == null ? "" : text;
		sendLogsDescriptionLabel.setText("<html><div style='width:230px; text-align:right;'>"
			+ escapeHtml(safeText)
			+ "</div></html>");
	}

	/**
	 * A missing target disables its checkbox and clears its check, so a stale selection can never
	 * reach getSelectedOptions. Paths over 96 characters are shortened in the middle, with the
	 * full path kept in the tooltip. Counts and the log check are restarted, and the uninstall
	 * button is updated last because deselecting boxes above can change it.
	 */
	private void refreshOptionStatuses()
	{
		for (UninstallOption option : options)
		{
			boolean exists = Files.exists(option.target, LinkOption.NOFOLLOW_LINKS);
			option.checkBox.setEnabled(exists);

			if (!exists)
			{
				option.checkBox.setSelected(false);
				option.statusLabel.setText("Not found");
				option.statusLabel.setForeground(Color.GRAY);
			}
			else
			{
				option.statusLabel.setText("Found");
				option.statusLabel.setForeground(new Color(35, 125, 65));
			}

			// toAbsolutePath resolves against the working directory, which only matters when the
			// user.home fallback left the targets relative.
			String absolutePath = option.target.toAbsolutePath().toString();
			option.pathLabel.setText(shortenMiddle(absolutePath, 96));
			option.pathLabel.setToolTipText(absolutePath);
		}

		startAsyncFileCounts();
		refreshSendLogsButtonStateAsync();
		updateUninstallButtonState();
	}

	/**
	 * Missing targets show "0 files, 0 B" at once, and a single file is sized synchronously on the
	 * event dispatch thread. Only directories get a SwingWorker, and the label reads "Counting
	 * files..." until that worker finishes.
	 */
	private void startAsyncFileCounts()
	{
		// Example: two refreshes in a row capture generations 1 and 2; workers from the first
		// refresh see 1 != 2 in done() and leave the labels to the second.
		int generation = ++countLoadGeneration;

		for (UninstallOption option : options)
		{
			boolean exists = Files.exists(option.target, LinkOption.NOFOLLOW_LINKS);
			if (!exists)
			{
				setCountLabel(option, "0 files, 0 B", Color.GRAY);
				continue;
			}

			if (!Files.isDirectory(option.target, LinkOption.NOFOLLOW_LINKS))
			{
				setCountLabel(option, formatCountResult(countSingleFile(option.target)), Color.GRAY);
				continue;
			}

			setCountLabel(option, "Counting files...", Color.GRAY);
			new SwingWorker<CountResult, Void>()
			{
				@Override
				protected CountResult doInBackground()
				{
					return countOptionFiles(option);
				}

				@Override
				protected void done()
				{
					// A newer refresh has started; its results take precedence
					if (generation != countLoadGeneration)
					{
						return;
					}

					try
					{
						CountResult result = get();
						// Any unreadable file or directory during the walk turns the label amber
						// with "(some unavailable)"; the totals still include everything that
						// could be read.
						if (result.errorCount > 0)
						{
							setCountLabel(
								option,
								formatCountResult(result) + " (some unavailable)",
								new Color(160, 95, 20)
							);
						}
						else
						{
							setCountLabel(option, formatCountResult(result), Color.GRAY);
						}
					}
					catch (Exception e)
					{
						// Reached when the worker threw, for example through an unchecked
						// exception while walking; get() then wraps it.
						setCountLabel(option, "Unable to count", new Color(160, 95, 20));
					}
				}
			}.execute();
		}
	}

	private void setCountLabel(UninstallOption option, String text, Color color)
	{
		option.countLabel.setText(text);
		option.countLabel.setForeground(color);
	}

	/**
	 * FILE_TARGET and RECURSIVE_TARGET share one path because countFilesRecursively already
	 * handles a plain file. The default branch is reached only by a DeleteMode not listed above,
	 * and it reports one error, shown as "0 files, 0 B (some unavailable)".
	 */
	private CountResult countOptionFiles(UninstallOption option)
	{
		switch (option.mode)
		{
			case FILE_TARGET:
			case RECURSIVE_TARGET:
				return countFilesRecursively(option.target);
			case RPKZCLIENT_CONTENTS_EXCEPT_ACCOUNTS:
				return countRpkzClientFiles(option.target);
			default:
				CountResult result = new CountResult();
				result.errorCount++;
				return result;
		}
	}

	/**
	 * Mirrors collectRpkzClientTargets so the count matches what an uninstall would move: every
	 * direct child of the launcher folder except the root accounts file. If listing the folder
	 * fails, one error is added and the children counted so far are kept.
	 */
	private CountResult countRpkzClientFiles(Path launcherFolder)
	{
		CountResult result = new CountResult();
		if (!Files.exists(launcherFolder, LinkOption.NOFOLLOW_LINKS))
		{
			return result;
		}

		if (!Files.isDirectory(launcherFolder, LinkOption.NOFOLLOW_LINKS))
		{
			result.add(countSingleFile(launcherFolder));
			return result;
		}

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(launcherFolder))
		{
			for (Path child : stream)
			{
				if (isRootAccountsFile(launcherFolder, child))
				{
					continue;
				}

				result.add(countFilesRecursively(child));
			}
		}
		catch (IOException e)
		{
			result.errorCount++;
		}

		return result;
	}

	/**
	 * walkFileTree does not follow links by default, so a linked directory is counted as one file
	 * of its link size rather than walked. Example: three files of 100, 200 and 1000 bytes give
	 * fileCount 3 and totalBytes 1300, shown as "3 files, 1.3 KB".
	 */
	private CountResult countFilesRecursively(Path target)
	{
		CountResult result = new CountResult();
		if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS))
		{
			return result;
		}

		if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS))
		{
			result.add(countSingleFile(target));
			return result;
		}

		try
		{
			Files.walkFileTree(target, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				{
					result.fileCount++;
					// Math.max keeps a negative size reported by the file system from lowering the
					// total.
					result.totalBytes += Math.max(0L, attrs.size());
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc)
				{
					result.errorCount++;
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc)
				{
					// A non-null exc means the directory's listing was cut short, so some entries
					// inside it went uncounted.
					if (exc != null)
					{
						result.errorCount++;
					}
					return FileVisitResult.CONTINUE;
				}
			});
		}
		catch (IOException e)
		{
			result.errorCount++;
		}

		return result;
	}

	/**
	 * The file is counted even when its size cannot be read; that case adds an error and 0 bytes
	 * instead.
	 */
	private CountResult countSingleFile(Path file)
	{
		CountResult result = new CountResult();
		if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS))
		{
			return result;
		}

		result.fileCount++;
		try
		{
			result.totalBytes += Math.max(0L, Files.size(file));
		}
		catch (IOException e)
		{
			result.errorCount++;
		}
		return result;
	}

	private String formatCountResult(CountResult result)
	{
		if (result == null)
		{
			return "0 files, 0 B";
		}

		return formatFileCount(result.fileCount) + ", " + formatBytes(result.totalBytes);
	}

	private String formatFileCount(long fileCount)
	{
		// Only exactly one is singular: 0 gives "0 files" and 2 gives "2 files".
		return fileCount == 1 ? "1 file" : fileCount + " files";
	}

	/**
	 * Divides by 1024 until the value is under 1024 or the TB unit is reached. Example: 1536
	 * becomes 1.5 at index 0, giving "1.5 KB". Because inputs here are at least 1024, the loop
	 * runs at least once and unitIndex is never -1. 2^50 bytes stops at TB and shows "1024.0 TB".
	 */
	private String formatBytes(long bytes)
	{
		if (bytes <= 0L)
		{
			return "0 B";
		}

		if (bytes < 1024L)
		{
			return bytes + " B";
		}

		double value = bytes;
		String[] units = {"KB", "MB", "GB", "TB"};
		int unitIndex = -1;
		while (value >= 1024.0 && unitIndex < units.length - 1)
		{
			value /= 1024.0;
			unitIndex++;
		}

		// Locale.ENGLISH keeps the decimal point a '.' regardless of the user's locale.
		return String.format(Locale.ENGLISH, "%.1f %s", value, units[unitIndex]);
	}

	private void updateUninstallButtonState()
	{
		uninstallSelectedButton.setEnabled(getSelectedOptions().size() > 0);
	}

	/**
	 * Requires both enabled and selected, so a box disabled by a refresh is left out even if its
	 * selected flag were still set.
	 */
	private ArrayList<UninstallOption> getSelectedOptions()
	{
		ArrayList<UninstallOption> selected = new ArrayList<>();
		for (UninstallOption option : options)
		{
			if (option.checkBox.isEnabled() && option.checkBox.isSelected())
			{
				selected.add(option);
			}
		}
		return selected;
	}

	/**
	 * Plans are built at click time on the event dispatch thread, so they reflect the disk as it
	 * is now rather than at the last refresh. If everything vanished in between, the user is told
	 * and the rows are refreshed. Moves run one plan after another on the event dispatch thread,
	 * so the window does not respond until all moves return.
	 */
	private void uninstallSelectedOptions()
	{
		ArrayList<UninstallOption> selected = getSelectedOptions();
		if (selected.isEmpty())
		{
			return;
		}

		ArrayList<DeletionPlan> plans = new ArrayList<>();
		for (UninstallOption option : selected)
		{
			plans.add(buildDeletionPlan(option));
		}

		if (!hasAnythingToDelete(plans))
		{
			showMessage("Nothing to move", "The selected items are already missing or empty.");
			refreshOptionStatuses();
			return;
		}

		if (!confirmDeletion(plans))
		{
			return;
		}

		ArrayList<DeletionResult> results = new ArrayList<>();
		for (DeletionPlan plan : plans)
		{
			results.add(executeDeletionPlan(plan));
		}

		refreshOptionStatuses();
		showDeletionSummary(results);
	}

	/**
	 * An inspection failure counts as something to report, so the confirmation dialog still opens
	 * and shows the user what could not be read.
	 */
	private boolean hasAnythingToDelete(List<DeletionPlan> plans)
	{
		for (DeletionPlan plan : plans)
		{
			if (!plan.targets.isEmpty() || !plan.inspectFailures.isEmpty())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Each mode turns its option into concrete paths; any exception thrown while collecting
	 * becomes an inspection failure carrying the target path, so one bad option does not stop the
	 * others from being planned.
	 */
	private DeletionPlan buildDeletionPlan(UninstallOption option)
	{
		ArrayList<Path> targets = new ArrayList<>();
		ArrayList<String> inspectFailures = new ArrayList<>();

		try
		{
			switch (option.mode)
			{
				case FILE_TARGET:
					if (Files.exists(option.target, LinkOption.NOFOLLOW_LINKS))
					{
						targets.add(option.target);
					}
					break;
				case RECURSIVE_TARGET:
					collectTrashTarget(option.target, targets);
					break;
				case RPKZCLIENT_CONTENTS_EXCEPT_ACCOUNTS:
					collectRpkzClientTargets(option.target, targets, inspectFailures);
					break;
				default:
					inspectFailures.add("Unknown uninstall mode for " + option.title);
			}
		}
		catch (Exception e)
		{
			inspectFailures.add(option.target.toAbsolutePath() + " (" + e.getMessage() + ")");
		}

		return new DeletionPlan(option, targets, inspectFailures);
	}

	/**
	 * The whole target, file or folder, becomes one item and is moved to Trash as a single entry.
	 */
	private void collectTrashTarget(Path target, ArrayList<Path> targets)
	{
		if (Files.exists(target, LinkOption.NOFOLLOW_LINKS))
		{
			targets.add(target);
		}
	}

	/**
	 * Each direct child becomes its own target so the root accounts file can stay behind; only
	 * that root-level file is skipped, and an accounts file inside a subfolder goes along with the
	 * subfolder. If the launcher path is a plain file it is moved as-is. A listing failure becomes
	 * an inspection failure instead of an exception.
	 */
	private void collectRpkzClientTargets(Path launcherFolder, ArrayList<Path> targets, ArrayList<String> inspectFailures) throws IOException
	{
		if (!Files.exists(launcherFolder, LinkOption.NOFOLLOW_LINKS))
		{
			return;
		}

		if (!Files.isDirectory(launcherFolder, LinkOption.NOFOLLOW_LINKS))
		{
			targets.add(launcherFolder);
			return;
		}

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(launcherFolder))
		{
			for (Path child : stream)
			{
				if (isRootAccountsFile(launcherFolder, child))
				{
					continue;
				}

				targets.add(child);
			}
		}
		catch (IOException e)
		{
			inspectFailures.add(launcherFolder.toAbsolutePath() + " (" + messageFor(e) + ")");
		}
	}

	/**
	 * Plans with neither targets nor failures are left out of the text. Targets are sorted
	 * case-insensitively only for display, while moves follow plan order. Only the OK button
	 * returns true; Cancel or closing the dialog returns false and nothing is moved.
	 */
	private boolean confirmDeletion(List<DeletionPlan> plans)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("The following files and folders will be moved to Trash/Recycle Bin:\n\n");

		for (DeletionPlan plan : plans)
		{
			if (plan.targets.isEmpty() && plan.inspectFailures.isEmpty())
			{
				continue;
			}

			sb.append(plan.option.title).append('\n');
			for (Path target : sortedForDisplay(plan.targets))
			{
				sb.append("  ").append(target.toAbsolutePath()).append('\n');
			}

			for (String failure : plan.inspectFailures)
			{
				sb.append("  Could not inspect: ").append(failure).append('\n');
			}

			sb.append('\n');
		}

		sb.append("Items may be recoverable from Trash/Recycle Bin until it is emptied.");

		JTextArea textArea = new JTextArea(sb.toString(), 24, 88);
		textArea.setEditable(false);
		textArea.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(760, 430));

		int result = JOptionPane.showConfirmDialog(
			this,
			scrollPane,
			"Confirm Uninstall",
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.WARNING_MESSAGE
		);

		return result == JOptionPane.OK_OPTION;
	}

	/**
	 * Each target is tried on its own, so one failed move does not stop the rest. A false return
	 * from moveToTrash gets a generic operating-system message, while a thrown exception gets its
	 * own message.
	 */
	private DeletionResult executeDeletionPlan(DeletionPlan plan)
	{
		DeletionResult result = new DeletionResult(plan.option.title);
		result.inspectFailures.addAll(plan.inspectFailures);

		for (Path target : plan.targets)
		{
			try
			{
				if (moveToTrash(target))
				{
					result.movedCount++;
				}
				else
				{
					result.moveFailures.add(target.toAbsolutePath() + " (The operating system did not move this item to Trash/Recycle Bin.)");
				}
			}
			catch (Exception e)
			{
				result.moveFailures.add(target.toAbsolutePath() + " (" + messageFor(e) + ")");
			}
		}

		return result;
	}

	/**
	 * Returns false, not an exception, when the target no longer exists at move time. Missing
	 * desktop integration or missing Trash support is thrown and recorded per target by
	 * executeDeletionPlan.
	 */
	private boolean moveToTrash(Path target) throws IOException
	{
		if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS))
		{
			return false;
		}

		if (!Desktop.isDesktopSupported())
		{
			throw new IOException("Desktop integration is not available.");
		}

		Desktop desktop = Desktop.getDesktop();
		if (!desktop.isSupported(Desktop.Action.MOVE_TO_TRASH))
		{
			throw new IOException("Moving files to Trash/Recycle Bin is not supported on this system.");
		}

		return desktop.moveToTrash(target.toFile());
	}

	/**
	 * Each option reports its moved count and both failure lists; "Success" is printed only when
	 * both lists are empty, so inspection problems alone still yield "Completed with errors".
	 */
	private void showDeletionSummary(List<DeletionResult> results)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Uninstall summary:\n\n");

		for (DeletionResult result : results)
		{
			sb.append(result.title).append('\n');
			sb.append("  Moved to Trash/Recycle Bin: ").append(result.movedCount).append(" item(s)").append('\n');

			if (!result.inspectFailures.isEmpty())
			{
				sb.append("  Could not inspect:\n");
				for (String failure : result.inspectFailures)
				{
					sb.append("    ").append(failure).append('\n');
				}
			}

			if (!result.moveFailures.isEmpty())
			{
				sb.append("  Failed to move:\n");
				for (String failure : result.moveFailures)
				{
					sb.append("    ").append(failure).append('\n');
				}
			}

			if (result.inspectFailures.isEmpty() && result.moveFailures.isEmpty())
			{
				sb.append("  Result: Success").append('\n');
			}
			else
			{
				sb.append("  Result: Completed with errors").append('\n');
			}

			sb.append('\n');
		}

		JTextArea textArea = new JTextArea(sb.toString(), 22, 88);
		textArea.setEditable(false);
		textArea.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(760, 400));

		JOptionPane.showMessageDialog(
			this,
			scrollPane,
			"Uninstall Complete",
			JOptionPane.INFORMATION_MESSAGE
		);
	}

	/**
	 * logsSending is set before the worker starts so that any log check finishing meanwhile leaves
	 * the "Sending..." state alone. The worker checks again that a log file exists, zips the
	 * folder, uploads the zip, and deletes the temporary zip in finally whether or not the upload
	 * succeeded.
	 */
	private void sendLogsToStaff()
	{
		logsSending = true;
		sendLogsButton.setText("Sending...");
		sendLogsButton.setEnabled(false);
		setSendLogsDescription("Preparing and sending client logs...");

		new SwingWorker<Void, Void>()
		{
			// Carries any exception from doInBackground to done(); null there means the zip and
			// upload both completed.
			private Exception failure;

			@Override
			protected Void doInBackground()
			{
				Path zipFile = null;
				try
				{
					if (!logsFolderHasFiles(logsFolder))
					{
						throw new IOException("No client logs found.");
					}

					zipFile = zipLogsFolder(logsFolder);
					uploadLogsZip(zipFile);
				}
				catch (Exception e)
				{
					failure = e;
				}
				finally
				{
					if (zipFile != null)
					{
						try
						{
							Files.deleteIfExists(zipFile);
						}
						catch (IOException e)
						{
							System.err.println("Failed to delete temporary logs zip: " + zipFile.toAbsolutePath() + " (" + messageFor(e) + ")");
						}
					}
				}

				return null;
			}

			@Override
			protected void done()
			{
				// Cleared before the failure branch calls refreshSendLogsButtonStateAsync, which
				// would otherwise return at once and leave the button stuck disabled.
				logsSending = false;
				if (failure == null)
				{
					logsSent = true;
					sendLogsButton.setText("Logs Sent");
					sendLogsButton.setEnabled(false);
					setSendLogsDescription("Logs sent successfully. Thank you!");
					showMessage("Logs Sent", "Logs sent successfully. Thank you!");
				}
				else
				{
					System.err.println("Failed to send logs: " + messageFor(failure));
					failure.printStackTrace();
					showMessage("Failed To Send Logs", "Failed to send logs. Please try again later.");
					refreshSendLogsButtonStateAsync();
				}
			}
		}.execute();
	}

	/**
	 * Writes every regular, readable file under the logs folder into a new temporary zip, with
	 * entry names relative to that folder and using '/' separators. Example: logs/sub/a.log
	 * becomes entry "sub/a.log". Unreadable files are written to stderr and skipped. If the walk
	 * itself fails, the zip is deleted and the error rethrown; if no file was packed, the zip is
	 * deleted and an IOException is thrown, so a returned path always holds at least one entry.
	 */
	private Path zipLogsFolder(Path logsFolder) throws IOException
	{
		Path normalizedLogsFolder = logsFolder.toAbsolutePath().normalize();
		if (!Files.exists(normalizedLogsFolder, LinkOption.NOFOLLOW_LINKS)
			|| !Files.isDirectory(normalizedLogsFolder, LinkOption.NOFOLLOW_LINKS))
		{
			throw new IOException("Logs folder was not found: " + normalizedLogsFolder);
		}

		// Created in the default temp directory; the millisecond stamp plus the random part
		// createTempFile adds keep names distinct between sends.
		Path zipFile = Files.createTempFile("roatpkz-client-logs-" + System.currentTimeMillis() + "-", ".zip");
		// A one-element array lets the anonymous visitor increment a count that the enclosing
		// method reads afterwards.
		final int[] zippedFileCount = {0};

		try (OutputStream fileOut = Files.newOutputStream(zipFile);
			 ZipOutputStream zipOut = new ZipOutputStream(fileOut, StandardCharsets.UTF_8))
		{
			Files.walkFileTree(normalizedLogsFolder, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				{
					try
					{
						if (Files.isSymbolicLink(file))
						{
							return FileVisitResult.CONTINUE;
						}

						// Only files that stay inside the logs folder are packed
						Path normalizedFile = file.toAbsolutePath().normalize();
						if (!normalizedFile.startsWith(normalizedLogsFolder))
						{
							return FileVisitResult.CONTINUE;
						}

						Path relative = normalizedLogsFolder.relativize(normalizedFile);
						// Guards the entry name: an absolute, empty or ".."-prefixed relative path
						// would place the entry outside the archive's root folder, so such files
						// are skipped.
						if (relative.isAbsolute() || relative.toString().isEmpty() || relative.startsWith(".."))
						{
							return FileVisitResult.CONTINUE;
						}

						// Zip entry names use '/' as the separator, so Windows backslashes are
						// replaced.
						String entryName = relative.toString().replace('\\', '/');
						ZipEntry entry = new ZipEntry(entryName);
						entry.setTime(attrs.lastModifiedTime().toMillis());

						boolean entryOpen = false;
						try
						{
							zipOut.putNextEntry(entry);
							entryOpen = true;
							try (InputStream in = Files.newInputStream(file))
							{
								byte[] buffer = new byte[8192];
								int read;
								while ((read = in.read(buffer)) != -1)
								{
									zipOut.write(buffer, 0, read);
								}
							}
							// Incremented only after the full copy, so a file that fails partway
							// is not counted toward the "at least one file" check.
							zippedFileCount[0]++;
						}
						finally
						{
							// The entry is closed whenever it was opened, even after a read error,
							// so the next putNextEntry starts on a finished entry.
							if (entryOpen)
							{
								try
								{
									zipOut.closeEntry();
								}
								catch (IOException ignored)
								{
								}
							}
						}
					}
					catch (IOException e)
					{
						System.err.println("Skipping unreadable log file while creating zip: " + file.toAbsolutePath() + " (" + messageFor(e) + ")");
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc)
				{
					System.err.println("Skipping inaccessible log file while creating zip: " + file.toAbsolutePath() + " (" + messageFor(exc) + ")");
					return FileVisitResult.CONTINUE;
				}
			});
		}
		catch (IOException e)
		{
			try
			{
				Files.deleteIfExists(zipFile);
			}
			catch (IOException ignored)
			{
			}
			throw e;
		}

		if (zippedFileCount[0] <= 0)
		{
			Files.deleteIfExists(zipFile);
			throw new IOException("No readable client logs were found.");
		}

		return zipFile;
	}

	/**
	 * Reads the whole zip into memory, Base64-encodes it, and sends it as one form field alongside
	 * two fixed fields. Base64 grows the data by 4/3 (3 bytes become 4 characters), and
	 * URL-encoding then turns '+', '/' and '=' into three-character escapes. Success requires a
	 * 2xx status and a body that does not contain "error" in any case; anything else throws with a
	 * shortened copy of the body.
	 */
	private void uploadLogsZip(Path zipFile) throws IOException
	{
		byte[] fileContent = Files.readAllBytes(zipFile);
		String encodedString = Base64.getEncoder().encodeToString(fileContent);

		LinkedHashMap<String, String> postDataParams = new LinkedHashMap<>();
		postDataParams.put("file_data", encodedString);
		postDataParams.put("username", "uninstaller");
		postDataParams.put("file_name", zipFile.getFileName().toString());

		byte[] postBody = buildPostDataString(postDataParams).getBytes(StandardCharsets.UTF_8);

		HttpsURLConnection connection = null;
		try
		{
			connection = (HttpsURLConnection) URI.create(LOG_UPLOAD_URL).toURL().openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "roatpkz-client");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setConnectTimeout(LOG_UPLOAD_TIMEOUT_MS);
			connection.setReadTimeout(LOG_UPLOAD_TIMEOUT_MS);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The fixed length is the UTF-8 byte count of the body. The form text is pure ASCII
			// after URL-encoding, so re-encoding the string below writes exactly that many bytes.
			connection.setFixedLengthStreamingMode(postBody.length);

			try (OutputStream os = connection.getOutputStream();
				 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)))
			{
				writer.write(new String(postBody, StandardCharsets.UTF_8));
				writer.flush();
			}

			int responseCode = connection.getResponseCode();
			String responseBody = readConnectionBody(connection, responseCode);

			// Example: HTTP 200 with the body "Upload Error" still fails, because the lower-cased
			// body contains "error".
			if (responseCode < 200 || responseCode >= 300 || responseBody.toLowerCase(Locale.ENGLISH).contains("error"))
			{
				throw new IOException("Log upload failed. HTTP " + responseCode + ", response=" + shortenMiddle(responseBody, 240));
			}
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * LinkedHashMap iteration keeps insertion order, so fields go out as file_data, username,
	 * file_name. Example: {a="x y", b="1+1"} gives "a=x+y&b=1%2B1", since URLEncoder writes a
	 * space as '+'.
	 */
	private String buildPostDataString(Map<String, String> params) throws IOException
	{
		StringBuilder result = new StringBuilder();

		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (result.length() > 0)
			{
				result.append('&');
			}

			result.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name()));
			result.append('=');
			result.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name()));
		}

		return result.toString();
	}

	/**
	 * Statuses of 400 and above are read from the error stream, which can be null, giving "".
	 * Lines are joined with no separator and the result is trimmed, so the body is only fit for
	 * substring checks and messages.
	 */
	private String readConnectionBody(HttpsURLConnection connection, int responseCode) throws IOException
	{
		InputStream stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (stream == null)
		{
			return "";
		}

		StringBuilder response = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				response.append(line);
			}
		}

		return response.toString().trim();
	}

	/**
	 * The walk stops at the first regular non-link file; links are skipped and unreadable entries
	 * are ignored. A folder holding only links or empty subfolders, a missing folder, or a walk
	 * error all give false.
	 */
	private boolean logsFolderHasFiles(Path logsFolder)
	{
		if (!Files.exists(logsFolder, LinkOption.NOFOLLOW_LINKS)
			|| !Files.isDirectory(logsFolder, LinkOption.NOFOLLOW_LINKS))
		{
			return false;
		}

		final boolean[] foundFile = {false};

		try
		{
			Files.walkFileTree(logsFolder, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				{
					if (!Files.isSymbolicLink(file))
					{
						foundFile[0] = true;
						return FileVisitResult.TERMINATE;
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc)
				{
					return FileVisitResult.CONTINUE;
				}
			});
		}
		catch (IOException e)
		{
			return false;
		}

		return foundFile[0];
	}

	/**
	 * An existing plain file is revealed in the file manager. An existing directory is opened. A
	 * missing target opens its nearest existing ancestor; for example a missing version folder
	 * under home opens home itself. Any failure is shown to the user rather than thrown.
	 */
	private void browseTo(Path target)
	{
		try
		{
			Path absoluteTarget = target.toAbsolutePath();

			if (Files.exists(absoluteTarget, LinkOption.NOFOLLOW_LINKS)
				&& !Files.isDirectory(absoluteTarget, LinkOption.NOFOLLOW_LINKS))
			{
				browseToFile(absoluteTarget);
				return;
			}

			Path folder = Files.exists(absoluteTarget, LinkOption.NOFOLLOW_LINKS)
				? absoluteTarget
				: nearestExistingParent(absoluteTarget);

			if (folder == null)
			{
				showMessage("Cannot open location", "No existing folder was found for:\n" + absoluteTarget);
				return;
			}

			openFolder(folder);
		}
		catch (Exception e)
		{
			showMessage("Cannot open location", "Failed to open this location:\n" + target.toAbsolutePath() + "\n\n" + messageFor(e));
		}
	}

	/**
	 * On Windows "/select,<path>" is passed as one argument so Explorer opens the parent with the
	 * file highlighted; on macOS "open -R" does the same. Elsewhere the parent folder is opened
	 * without selecting the file.
	 */
	private void browseToFile(Path file) throws IOException
	{
		if (isWindows())
		{
			new ProcessBuilder("explorer.exe", "/select," + file.toAbsolutePath()).start();
			return;
		}

		if (isMac())
		{
			new ProcessBuilder("open", "-R", file.toAbsolutePath().toString()).start();
			return;
		}

		Path parent = file.getParent();
		if (parent == null)
		{
			showMessage("Cannot open location", "No parent folder was found for:\n" + file.toAbsolutePath());
			return;
		}

		openFolder(parent);
	}

	/**
	 * The Desktop OPEN action is preferred; when it is unavailable, the platform's own open
	 * command is started instead, with xdg-open for anything that is neither Windows nor macOS.
	 */
	private void openFolder(Path folder) throws IOException
	{
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
		{
			Desktop.getDesktop().open(folder.toFile());
			return;
		}

		if (isWindows())
		{
			new ProcessBuilder("explorer.exe", folder.toAbsolutePath().toString()).start();
		}
		else if (isMac())
		{
			new ProcessBuilder("open", folder.toAbsolutePath().toString()).start();
		}
		else
		{
			new ProcessBuilder("xdg-open", folder.toAbsolutePath().toString()).start();
		}
	}

	/**
	 * Starts with the path itself and walks up through getParent; returns null only when no
	 * ancestor up to the root is an existing directory.
	 */
	private Path nearestExistingParent(Path path)
	{
		Path current = path;
		while (current != null)
		{
			if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
				&& Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS))
			{
				return current;
			}
			current = current.getParent();
		}

		return null;
	}

	private void openProgramsAndFeatures()
	{
		try
		{
			// appwiz.cpl is the Control Panel applet for Programs and Features; a launch failure
			// falls back to written instructions together with the error text.
			new ProcessBuilder("control", "appwiz.cpl").start();
		}
		catch (Exception e)
		{
			showMessage(
				"Cannot open Programs and Features",
				"Open Control Panel, then select 'Uninstall a program' under Programs.\n\n" + messageFor(e)
			);
		}
	}

	/**
	 * Sorts a copy, so the plan's own target order, which the moves follow, is left unchanged.
	 */
	private List<Path> sortedForDisplay(List<Path> paths)
	{
		ArrayList<Path> sorted = new ArrayList<>(paths);
		sorted.sort(Comparator.comparing(path -> path.toAbsolutePath().toString().toLowerCase(Locale.ENGLISH)));
		return sorted;
	}

	/**
	 * True only for a direct child of the launcher folder whose name equals the accounts file name
	 * ignoring case; for example "Accounts.DAT" at the root is kept, while sub/accounts.dat is not
	 * matched.
	 */
	private boolean isRootAccountsFile(Path launcherFolder, Path file)
	{
		Path parent = file.getParent();
		return parent != null
			&& samePath(parent, launcherFolder)
			&& ACCOUNTS_FILE_NAME.equalsIgnoreCase(file.getFileName().toString());
	}

	/**
	 * Compares absolute, normalized paths, so "a/./b" and "a/b" match; links are not resolved, so
	 * a link and its target count as different paths.
	 */
	private boolean samePath(Path first, Path second)
	{
		if (first == null || second == null)
		{
			return false;
		}

		return first.toAbsolutePath().normalize().equals(second.toAbsolutePath().normalize());
	}

	private void showMessage(String title, String message)
	{
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Prefers a non-blank message; an exception with a null or blank message is reported by its
	 * simple class name, and a null throwable gives "Unknown error".
	 */
	private String messageFor(Throwable throwable)
	{
		if (throwable != null && throwable.getMessage() != null && !throwable.getMessage().trim().isEmpty())
		{
			return throwable.getMessage();
		}

		return throwable == null ? "Unknown error" : throwable.getClass().getSimpleName();
	}

	/**
	 * Keeps the start and end of the text with "..." between. Example: a 120-character path with
	 * maxChars 96 gives side (96-3)/2 = 46 and tail 93-46 = 47, so 46 + 3 + 47 = 96 characters.
	 * Limits under 12 return the value unchanged.
	 */
	private String shortenMiddle(String value, int maxChars)
	{
		if (value == null || value.length() <= maxChars || maxChars < 12)
		{
			return value;
		}

		int sideChars = (maxChars - 3) / 2;
		int tailChars = maxChars - 3 - sideChars;
		return value.substring(0, sideChars) + "..." + value.substring(value.length() - tailChars);
	}

	private String escapeHtml(String value)
	{
		if (value == null)
		{
			return "";
		}

		// '&' is replaced first so the ampersands added by the later replacements are not escaped
		// a second time.
		return value
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;")
			.replace("'", "&#39;");
	}

	private boolean isWindows()
	{
		// A substring match on the lower-cased os.name; an empty property makes both platform
		// checks false.
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("win");
	}

	private boolean isMac()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("mac");
	}

	/**
	 * FILE_TARGET moves one file if present, RECURSIVE_TARGET moves the whole target as one item,
	 * and RPKZCLIENT_CONTENTS_EXCEPT_ACCOUNTS moves each child of the folder except the root
	 * accounts file.
	 */
	private enum DeleteMode
	{
		FILE_TARGET,
		RECURSIVE_TARGET,
		RPKZCLIENT_CONTENTS_EXCEPT_ACCOUNTS
	}

	/**
	 * Pairs a target path and mode with the widgets of its row, so refreshes and counts can update
	 * that row directly without searching the layout.
	 */
	private static final class UninstallOption
	{
		private final String title;
		private final String note;
		private final Path target;
		private final DeleteMode mode;
		private final boolean showOnlyIfTargetExists;
		private final JCheckBox checkBox = new JCheckBox();
		private final JLabel pathLabel = new JLabel();
		private final JLabel statusLabel = new JLabel();
		private final JLabel countLabel = new JLabel();

		private UninstallOption(String title, String note, Path target, DeleteMode mode, boolean showOnlyIfTargetExists)
		{
			this.title = title;
			this.note = note;
			this.target = target;
			this.mode = mode;
			this.showOnlyIfTargetExists = showOnlyIfTargetExists;
		}
	}

	/**
	 * Running totals for one count. add merges a sub-result field by field and ignores null, which
	 * lets per-child counts be summed into one result.
	 */
	private static final class CountResult
	{
		private long fileCount;
		private long totalBytes;
		private int errorCount;

		private void add(CountResult other)
		{
			if (other == null)
			{
				return;
			}

			fileCount += other.fileCount;
			totalBytes += other.totalBytes;
			errorCount += other.errorCount;
		}
	}

	/**
	 * A snapshot built when the user clicks; the confirmation dialog and the moves both read the
	 * same lists, so what is listed is what gets moved.
	 */
	private static final class DeletionPlan
	{
		private final UninstallOption option;
		private final ArrayList<Path> targets;
		private final ArrayList<String> inspectFailures;

		private DeletionPlan(UninstallOption option, ArrayList<Path> targets, ArrayList<String> inspectFailures)
		{
			this.option = option;
			this.targets = targets;
			this.inspectFailures = inspectFailures;
		}
	}

	/**
	 * Filled while one plan executes; failure lists hold display strings of a path followed by a
	 * reason in parentheses.
	 */
	private static final class DeletionResult
	{
		private final String title;
		private final ArrayList<String> inspectFailures = new ArrayList<>();
		private final ArrayList<String> moveFailures = new ArrayList<>();
		private int movedCount;

		private DeletionResult(String title)
		{
			this.title = title;
		}
	}
}
