/*
 * Launches the game client. It may hand off to LauncherUpdater, then picks a Java runtime, shows
 * the launcher window, keeps a signed client JAR up to date in a per-user folder, and starts that
 * JAR as a child Java process. Control runs from main through folder preparation, an MD5 check
 * against a HEAD request, a resumable download with retries, and a signature check against a
 * pinned public-key hash. JVM options are then built from allow-listed options taken from the
 * server, a local params file and client.config. The static fields frame and javaLoc are shared:
 * initializeAndShowLauncherGui must run before any loading-text update, and
 * initializeBundledJavaLocation sets javaLoc before launch parameters and reports read it.
 * Download, config and log paths must sit directly inside their folder, and symbolic links there
 * are refused or removed.
 */
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.DosFileAttributeView;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class App {
	/**
	 * Sent as launcherVersion in every error report built by buildLauncherErrorReportText; nothing
	 * in this class compares it with another version.
	 */
	public static final double VERSION = 1.3;

	/**
	 * The same URL serves the HEAD request whose MD5 metadata header drives the update check and
	 * the GET requests, ranged or not, that download the JAR. openHttpsConnection refuses any
	 * non-HTTPS URL, so an http value here would fail at runtime.
	 */
	public static final String CLIENT_DOWNLOAD_JAR_URL = "https://downloadcache.sample-game.example/runelite/roatpkz.jar";
	/**
	 * These pages hold plain-text JVM options, one per line. Only lines starting with '-' are
	 * kept, and each one must then pass isAllowedJvmParam.
	 */
	public static final String LAUNCHER_PARAM_URL_WINDOWS = "https://downloadcache.sample-game.example/runelite/launcher_params.html";
	public static final String LAUNCHER_PARAM_URL_MAC = "https://downloadcache.sample-game.example/runelite/launcher_params_mac.html";
	/**
	 * Connect and read timeout for the MD5 HEAD request and for the launcher params fetch.
	 */
	private static final int NETWORK_TIMEOUT_MS = 5000;
	private static final int DOWNLOAD_CONNECT_TIMEOUT_MS = 15000;
	/**
	 * The short 2 s read timeout does not end a download by itself. appendResponseToPartialFile
	 * catches each timeout, refreshes the status text, and gives up only after no bytes have
	 * arrived for DOWNLOAD_STALL_BEFORE_RETRY_MS, which is about four timeouts in a row.
	 */
	private static final int DOWNLOAD_READ_TIMEOUT_MS = 2000;
	private static final long DOWNLOAD_STALL_BEFORE_RETRY_MS = 8000L;
	/**
	 * Retry budget of 10 attempts. sleepBeforeRetry waits 3 s, 6 s and 12 s, then 24 s before each
	 * later attempt, so the waits alone total 3+6+12+24*6 = 165 s.
	 */
	private static final int DOWNLOAD_MAX_ATTEMPTS = 10;
	private static final long DOWNLOAD_RETRY_BASE_DELAY_MS = 1500L;
	private static final int DOWNLOAD_BUFFER_SIZE = 32 * 1024;
	/**
	 * Hard cap of 512 MiB. It is checked against any existing partial file, against the size the
	 * server announces, and against the running byte count while writing.
	 */
	private static final long MAX_CLIENT_JAR_BYTES = 512L * 1024L * 1024L;
	/**
	 * Byte caps enforced by readUtf8TextLimited, which throws as soon as a stream goes past the
	 * cap instead of truncating it.
	 */
	private static final int MAX_LAUNCH_PARAMS_BYTES = 16 * 1024;
	private static final int MAX_CLIENT_CONFIG_BYTES = 64 * 1024;
	private static final int MAX_LAUNCH_LOG_READ_BYTES = 16 * 1024;
	private static final int MAX_CONNECTION_RESPONSE_BYTES = 4 * 1024;
	/**
	 * Limits applied in filterJvmParams: at most 64 accepted options per source, and any single
	 * option longer than 256 characters is rejected.
	 */
	private static final int MAX_JVM_PARAMS = 64;
	private static final int MAX_JVM_PARAM_LENGTH = 256;
	/**
	 * Client JARs are named prefix + System.currentTimeMillis() + suffix, e.g. roat-rl-123.jar.
	 * getJarTimestamp reads that number back to pick the newest JAR.
	 */
	private static final String CLIENT_JAR_PREFIX = "roat-rl-";
	private static final String CLIENT_JAR_SUFFIX = ".jar";
	/**
	 * A single fixed partial-file name lets a later launcher run resume an interrupted download
	 * with an HTTP Range request.
	 */
	private static final String PARTIAL_DOWNLOAD_FILE_NAME = "roat-rl-download.part";
	/**
	 * System properties that addAntiCheatLaunchParams adds to the client's command line.
	 */
	private static final String ANTI_CHEAT_MD5_PROPERTY = "roatpkz.ac.client_md5";
	private static final String ANTI_CHEAT_TIMESTAMP_PROPERTY = "roatpkz.ac.launch_ts";
	/**
	 * Properties set by the updater process. When launched_by_updater is true, the handoff in
	 * shouldRunLauncherUpdaterFirst is skipped and the Java home chosen by the updater is used.
	 */
	private static final String LAUNCHED_BY_UPDATER_PROPERTY = "roatpkz.launcher.launched_by_updater";
	private static final String UPDATER_SELECTED_JAVA_HOME_PROPERTY = "roatpkz.launcher.updater_selected_java_home";
	private static final String CONFIG_FOLDER_NAME = "config";
	private static final String LOG_FOLDER_NAME = "logs";
	private static final String LAUNCH_LOG_FILE_NAME = "game-launcher.log";
	private static final String CLIENT_STARTUP_OUTPUT_LOG_FILE_NAME = "game-client-output.log";
	/**
	 * Hex SHA-256 of the DER-encoded public key that must have signed each client content entry.
	 * containsTrustedSigner compares it case-insensitively.
	 */
	private static final String TRUSTED_LAUNCHER_SIGNER_PUBLIC_KEY_SHA256 = "d53887ec2e09d794cd9641e3ec5b928005ce7c7694136593a1728d9d65533886";
	private static final String ERROR_REPORT_URL = "https://upload.sample-game.example/launcher_logs.php";
	private static final int ERROR_REPORT_CONNECT_TIMEOUT_MS = 5000;
	private static final int ERROR_REPORT_READ_TIMEOUT_MS = 8000;
	private static final int ERROR_REPORT_MAX_ERROR_TEXT_BYTES = 64 * 1024;
	private static final int ERROR_REPORT_RESPONSE_PREVIEW_CHARS = 200;
	/**
	 * Startup watch settings: at most 15 s, polling every 100 ms. The launcher window closes once
	 * the client prints one line, and watching stops early after 250 lines.
	 */
	private static final int CLIENT_STARTUP_MAX_WATCH_MS = 15000;
	private static final int CLIENT_STARTUP_WAIT_POLL_MS = 100;
	private static final int CLIENT_STARTUP_HIDE_GUI_LOG_LINES = 1;
	private static final int CLIENT_STARTUP_EXIT_LOG_LINES = 250;
	/**
	 * At most 32 KiB of client output is kept in memory, and at most 3000 characters of it go into
	 * the error dialog.
	 */
	private static final int MAX_CLIENT_STARTUP_OUTPUT_BYTES = 32 * 1024;
	private static final int MAX_CLIENT_STARTUP_MESSAGE_OUTPUT_CHARS = 3000;
	private static final DateTimeFormatter LAUNCH_LOG_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
	/**
	 * Matches heap options; -Xmx4g gives group 1 mx, group 2 4 and group 3 g. A unit letter is
	 * required, so -Xmx4096 does not match and the allow-list drops it.
	 */
	private static final Pattern JVM_HEAP_PARAM_PATTERN = Pattern.compile("^-X(m[xs])(\\d+)([kKmMgG])$");
	private static final Pattern JVM_STACK_PARAM_PATTERN = Pattern.compile("^-Xss(\\d+)([kKmMgG])$");
	/**
	 * Accepts up to seven digits; isAllowedJvmParam then checks the range 1 to 1000000.
	 */
	private static final Pattern JVM_COMPILE_THRESHOLD_PATTERN = Pattern.compile("^-XX:CompileThreshold=(\\d{1,7})$");
	private static final Pattern JVM_UI_SCALE_PATTERN = Pattern.compile("^-Dsun\\.java2d\\.uiScale=([0-9]+(?:\\.[0-9]+)?)$");
	/**
	 * Case-insensitive allow-list of boolean -D properties. The value must be exactly true or
	 * false, in any letter case.
	 */
	private static final Pattern JVM_BOOLEAN_PROPERTY_PATTERN = Pattern.compile(
			"^-D(?:sun\\.java2d\\.(?:dpiaware|opengl|d3d|metal)|runelite\\.launcher\\.nojvm|jna\\.nosys|java\\.net\\.preferIPv4Stack)=(?:true|false)$",
			Pattern.CASE_INSENSITIVE
	);
	/**
	 * Config memory values: up to six digits, optional whitespace, optional k/m/g and an optional
	 * b. So 4096, 4g, 4 GB and 512mb all match, and a value with no unit means megabytes.
	 */
	private static final Pattern CONFIG_MEMORY_PATTERN = Pattern.compile("^(\\d{1,6})\\s*([kKmMgG])?(?:[bB])?$");
	/**
	 * Any -Xmx or -Xms from any source must be 128 MiB to 8 GiB to pass the filter.
	 * normalizeLaunchMemoryParams then requires at least 1 GiB for -Xmx.
	 */
	private static final long MIN_HEAP_BYTES = 128L * 1024L * 1024L;
	private static final long MAX_HEAP_BYTES = 8L * 1024L * 1024L * 1024L;
	private static final long MIN_CONFIG_MAX_HEAP_BYTES = 1024L * 1024L * 1024L;
	private static final long DEFAULT_CONFIG_MAX_HEAP_BYTES = 4L * 1024L * 1024L * 1024L;
	private static final long DEFAULT_CONFIG_INITIAL_HEAP_BYTES = 1024L * 1024L * 1024L;
	/**
	 * Ceiling of 1500 MiB for -Xmx when the bundled 32-bit runtime is used.
	 */
	private static final long MAX_32_BIT_HEAP_BYTES = 1500L * 1024L * 1024L;
	/**
	 * Range the allow-list accepts for -Xss thread stacks: 256 KiB to 64 MiB.
	 */
	private static final long MIN_STACK_BYTES = 256L * 1024L;
	private static final long MAX_STACK_BYTES = 64L * 1024L * 1024L;
	/**
	 * Folder names that mark a bundled runtime. isBuiltInJavaHome compares the last path element
	 * against these, ignoring case.
	 */
	private static final String WINDOWS_JRE_64_FOLDER = "jre-64";
	private static final String WINDOWS_JRE_32_FOLDER = "jre-32";
	private static final String MAC_JRE_ARM64_FOLDER = "jre-arm64";
	private static final String MAC_JRE_X64_FOLDER = "jre-x64";

	public static final String folderName = "rpkzclient";
	/**
	 * Per-user launcher folder under the home directory. Client JARs, the partial download,
	 * config/ and logs/ all sit directly inside it.
	 */
	public static final File clientFolderPath = new File(System.getProperty("user.home") + "/" + folderName + "/");
	public static final File configFolderPath = new File(clientFolderPath, CONFIG_FOLDER_NAME);
	/**
	 * Old locations outside config/. migrateLegacyConfigFile moves these files into config/ during
	 * prepareClientFolder.
	 */
	private static final File legacyClientExtraJavaParam = new File(clientFolderPath, "custom_java_params.txt");
	private static final File legacyClientConfigFile = new File(clientFolderPath, "client.config");
	public static final File clientExtraJavaParam = new File(configFolderPath, "custom_java_params.txt");
	public static final File clientConfigFile = new File(configFolderPath, "client.config");

	/**
	 * Runtime home chosen at startup, or null when system Java is used. Reports, logs and the
	 * 32-bit check all read it.
	 */
	public static File javaLoc = null;
	/**
	 * Created on the EDT by initializeAndShowLauncherGui. Download and launch code call
	 * setLoadingText on it from the main thread, so it must exist before either runs.
	 */
	private static LauncherGui frame;

	/**
	 * Runs one whole launch. Exit statuses: 10 when no client exists after a failed first
	 * download, 11 to 14 from showFatalMessageAndExit on signature or missing-client failures, and
	 * 0 after the client starts. Any Throwable that escapes, including a RuntimeException from
	 * runOnEdtAndWait, ends in the final catch.
	 */
	public static void main(String[] args) {
		// Installed first, so uncaught exceptions on any thread, the GUI thread included, are
		// uploaded from this point on.
		installGlobalErrorReporting();
		try {
			// When a bundled layout is detected and the updater did not start this JVM, control
			// passes to LauncherUpdater and nothing below runs.
			if (shouldRunLauncherUpdaterFirst()) {
				System.out.println("Bundled launcher jar started directly; handing off to LauncherUpdater...");
				LauncherUpdater.main(args);
				return;
			}

			// Networking reads this property when it first initializes, so it must be set before
			// the first connection in this JVM to take effect, including the reports that the JRE
			// search below may send.
			System.setProperty("java.net.preferIPv4Stack", "true");
			// Resolves javaLoc, which the built-in runtime check, launch parameters, logs and
			// reports all read later.
			initializeBundledJavaLocation();

			System.out.println("Launcher starting...");
			// Blocks until the frame exists, so frame is non-null for every setLoadingText call
			// that follows.
			initializeAndShowLauncherGui();

			// A false result means a message has already been shown; main returns without
			// launching.
			if (!prepareClientFolder()) {
				return;
			}

            // Check if we have a client locally
			File latestJarFile = getLatestLocalClient();
            System.out.println("Latest jar file found: " + (latestJarFile != null ? latestJarFile.getAbsolutePath() : "n/a"));

            // Download client if we have no local client
			if (latestJarFile == null) {
				// No local fallback is allowed here, so a signature failure exits with status 11
				// inside downloadJarFromOnline. Other failures return false, and the re-scan
				// decides whether to exit with 10.
				boolean installedNewClient = downloadJarFromOnline(false);
				if (!installedNewClient && getLatestLocalClient() == null) {
					System.exit(10);
					return;
				}
			} else {
				frame.setLoadingText("Checking for updates...");

				// Empty defaults mean a failed lookup never matches. An invalid online hash skips
				// the update, while a failed local hash against a valid online hash forces a
				// download.
				String onlineMd5 = "";
				String localMd5 = "";
				try {
					// Grab local and online md5 to decide if we need to download a new client
					onlineMd5 = getOnlineMd5();
					localMd5 = Misc.getMD5Checksum(latestJarFile);
				} catch (Exception e) {
                    e.printStackTrace();
                    Misc.sendMessage("Failed to get local/online md5:\n"+Misc.getExceptionString(e));
                }

				// isValidMd5Hex rejects the empty string, so any failure inside getOnlineMd5 lands
				// in this branch and the existing client is used.
				if (!isValidMd5Hex(onlineMd5)) {
					System.err.println("Online MD5 header missing or invalid; skipping update check and using local signed client.");
					reportLauncherIssueAsync("online_md5_missing_or_invalid",
							"Online MD5 header missing or invalid. localClient=" + latestJarFile.getAbsolutePath() + ", onlineMd5=" + onlineMd5, null);
				} else if (!onlineMd5.equalsIgnoreCase(localMd5)) {
					// equalsIgnoreCase makes the letter case of Misc.getMD5Checksum's output
					// irrelevant. On a mismatch the download runs with local fallback allowed, so
					// a bad new download still lets the old client start.
					System.out.println("Client is outdated, downloading new one, local:"+localMd5+", online:"+onlineMd5);
					downloadJarFromOnline(true);
				} else {
					System.out.println("Client is up to date, local:"+localMd5+", online:"+onlineMd5);
				}
			}

			boolean launchClient = true;
			// Without a built-in JRE, check whether Java 11 Corretto is installed
			if (!isUsingBuiltInJava() && Misc.findCorretto11Path() == null) {
				// Shown only when neither javaLoc nor java.home is a bundled runtime folder and no
				// Java 11 install was found. Result 0 cancels the launch; 1, or -1 from closing
				// the dialog, still launches.
				int result = showCorrettoWarningDialog();
				if (result == 0) {
					// User selected "Download Java 11 Corretto"
					System.out.println("Download Java 11 Corretto selected");
					launchClient = false;
					
					// Open the browser for the download page
					String url = "https://docs.aws.amazon.com/corretto/latest/corretto-11-ug/downloads-list.html";
					// Falls back to showing the URL as text when the platform cannot open a
					// browser.
					if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
						try {
							Desktop.getDesktop().browse(new URI(url));
						} catch (Exception e) {
							e.printStackTrace();
							Misc.sendMessage("Failed to open Corretto download page:\n"+Misc.getExceptionString(e));
						}
					} else {
						Misc.sendMessage("Unable to open browser automatically.\nPlease download Corretto 11 from:\n" + url);
					}
				} else if (result == 1) {
					// User selected "Run Anyway"
					System.out.println("Run Anyway selected");
				}
			}
			
			// After the download option is chosen, the launch is skipped and main returns without
			// starting the client.
			if (launchClient) {
				launchLocalClient();
			}
		} catch (Throwable throwable) {
			// The report goes out before the stack trace is printed. The dialog is skipped on
			// headless systems, where JOptionPane would throw a HeadlessException.
			reportLauncherIssueAsync("launcher_main_crash", "Unhandled exception in launcher main()", throwable);
			throwable.printStackTrace();
			String crashMessage = "Launcher encountered an unexpected error.\n\n"
					+ Misc.getExceptionString(throwable)
					+ "\n"
					+ Misc.getDebugMessage();
			if (!GraphicsEnvironment.isHeadless()) {
				JOptionPane.showMessageDialog(null, crashMessage, "Launcher Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	

	/**
	 * Sends a HEAD request for the client JAR and returns its MD5 from response metadata as 32
	 * lowercase hex characters, or an empty string on any failure. Redirects are disabled, so a
	 * 3xx answer counts as a non-200 failure and shows a message.
	 */
	private static String getOnlineMd5() {
		HttpsURLConnection httpConn = null;
		try {
			httpConn = openHttpsConnection(CLIENT_DOWNLOAD_JAR_URL);
			httpConn.setRequestMethod("HEAD");
			httpConn.setConnectTimeout(NETWORK_TIMEOUT_MS);
			httpConn.setReadTimeout(NETWORK_TIMEOUT_MS);

			int responseCode = httpConn.getResponseCode();

			if (responseCode != HttpURLConnection.HTTP_OK) {
				Misc.sendMessage("Failed to grab client version online:\n"+CLIENT_DOWNLOAD_JAR_URL+"\n\nResponse("+responseCode+"): \n" + httpConn.getResponseMessage());
				return "";
			}

			// The header value is trimmed before it is validated and returned, and lowercased so
			// it compares directly with local hashes.
			String md5 = httpConn.getHeaderField("x-amz-meta-md5");
			if (md5 != null && isValidMd5Hex(md5.trim())) {
				return md5.trim().toLowerCase(Locale.ENGLISH);
			}

			System.err.println("Client version header x-amz-meta-md5 is missing or invalid.");
		} catch (IOException e) {
			e.printStackTrace();
			Misc.sendMessage("Failed to grab client version online(2):\n"+Misc.getExceptionString(e));
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return "";
	}
	
	/**
	 * Downloads into the fixed partial file, verifies the signature, moves the file to a new
	 * timestamped JAR and returns true. localFallbackAllowed controls a signature failure: true
	 * returns false so the caller keeps an older local client, false exits with status 11. Any
	 * other failure shows a message and returns false.
	 */
	private static boolean downloadJarFromOnline(boolean localFallbackAllowed) {
		frame.setLoadingText("Downloading client... (0%)");

		File partialFile = new File(clientFolderPath, PARTIAL_DOWNLOAD_FILE_NAME);
		// Named from the current time, so getLatestLocalClient ranks it above every earlier
		// download.
		File outputFile = new File(clientFolderPath, CLIENT_JAR_PREFIX + System.currentTimeMillis() + CLIENT_JAR_SUFFIX);

		boolean downloadFinished = false;
		try {
			// The partial file may stay for resuming. The output name must not exist, so a
			// leftover regular file there is deleted.
			prepareDownloadTarget(partialFile, true);
			prepareDownloadTarget(outputFile, false);
			long expectedTotalBytes = downloadJarWithResumeAndRetries(partialFile);
			downloadFinished = true;
			// Verification runs before the move, so an unverified JAR never gets a name that
			// isClientJar or getLatestLocalClient would pick up.
			verifyJarSignedAndTrusted(partialFile);
			promotePartialDownload(partialFile, outputFile);
			// Hiding is best effort and never fails the download.
			hideFileBestEffort(outputFile);
			// With an unknown total the progress text never showed a percentage, so a final Done
			// text replaces the last byte count.
			if (expectedTotalBytes <= 0L) {
				frame.setLoadingText("Downloading client... (Done)");
			}
			return true;
		} catch (SecurityException securityException) {
			securityException.printStackTrace();
			reportLauncherIssueAsync("downloaded_client_signature_unverified",
							"Downloaded client failed signature verification. partialFile="
									+ partialFile.getAbsolutePath()
									+ ", outputFile=" + outputFile.getAbsolutePath()
									+ ", localFallbackAllowed=" + localFallbackAllowed,
							securityException);
			// The partial file is removed so a later resume cannot continue from bytes that failed
			// verification.
			if (partialFile.exists() && !partialFile.delete()) {
				reportLauncherIssueAsync("downloaded_client_partial_delete_failed",
						"Failed to delete untrusted partial client download: " + partialFile.getAbsolutePath(), null);
			}
			// Looked up after the delete. The partial name does not match isClientJar, so only a
			// finished older JAR can be chosen.
			File fallbackClient = getLatestLocalClient();
			if (localFallbackAllowed && fallbackClient != null) {
				frame.setLoadingText("Using local client (download verification failed)");
				Misc.sendMessage("Downloaded client signature could not be verified.\n"
						+ "For your safety, the update was skipped and your latest local client will be used.\n"
						+ "Local client: " + fallbackClient.getAbsolutePath());
				return false;
			}
			frame.setLoadingText("Client signature verification failed");
			// System.exit does not return, so the return after this line is never reached.
			showFatalMessageAndExit("Client signature could not be verified.\nFor your safety, the launcher will not run this download.\n\nPlease download the latest client at:\nhttps://sample-game.example/download/", 11);
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			reportLauncherIssueAsync("download_client_failed",
					"Failed to download client online after multiple attempts. partialFile=" + partialFile.getAbsolutePath()
							+ ", outputFile=" + outputFile.getAbsolutePath(),
					e);
			// A whole partial file that still failed, such as one resumed after the server's client
			// changed, is deleted so the next attempt does not accept it again through a 416.
			if (downloadFinished && partialFile.exists() && !partialFile.delete()) {
				reportLauncherIssueAsync("downloaded_client_partial_delete_failed",
						"Failed to delete unusable partial client download: " + partialFile.getAbsolutePath(), null);
			}
			Misc.sendMessage("Failed to download client online after multiple attempts.\nYour internet connection may be unstable.\n\n"+Misc.getExceptionString(e));
			return false;
		}
	}

	/**
	 * Throws SecurityException unless entry names are unique, every non-directory, non-signature
	 * entry is signed by a key whose SHA-256 matches the pinned hash, and at least one such entry
	 * exists. The JAR is opened with verify=true, so reading an entry whose digest does not match
	 * also raises a SecurityException from the entry stream. Other exceptions, such as an
	 * IOException from a corrupt archive, pass through unchanged.
	 */
	private static void verifyJarSignedAndTrusted(File jarFile) throws Exception {
		ensureRegularFileNoFollow(jarFile, "JAR");
		boolean sawSignedContentEntry = false;
		// Tracks entry names so that a repeated name fails verification.
		HashSet<String> seenEntryNames = new HashSet<>();
		byte[] buffer = new byte[8192];

		try (JarFile jar = new JarFile(jarFile, true)) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (!seenEntryNames.add(entry.getName())) {
					throw new SecurityException("Duplicate client JAR entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					continue;
				}

				// Force JarVerifier to read each content entry so getCodeSigners()
				// reflects the verified JAR signature state.
				try (InputStream is = jar.getInputStream(entry)) {
					while (is.read(buffer) != -1) {
						// Consume content; bytes are not used here.
					}
				}

				// Manifest and signature files are read above but need no signer themselves. Every
				// other META-INF file must still be signed.
				if (isJarSignatureMetadataEntry(entry.getName())) {
					continue;
				}

				// Null or empty signers mean no signature in the JAR covers this entry.
				CodeSigner[] signers = entry.getCodeSigners();
				if (signers == null || signers.length == 0) {
					throw new SecurityException("Unsigned client content entry: " + entry.getName());
				}
				if (!containsTrustedSigner(signers)) {
					throw new SecurityException(
							"Client content entry not signed by trusted key. entry="
									+ entry.getName()
									+ ", trustedPublicKeySha256="
									+ TRUSTED_LAUNCHER_SIGNER_PUBLIC_KEY_SHA256
					);
				}
				sawSignedContentEntry = true;
			}
		}

		// A JAR holding only directories and signature metadata would get through the loop, so it
		// is rejected here.
		if (!sawSignedContentEntry) {
			throw new SecurityException("Client JAR has no signed content entries.");
		}
	}

	/**
	 * Returns true when any signer's leaf certificate, the first one in its certificate path,
	 * holds a public key whose getEncoded() SHA-256 equals the pinned hex value. Signers with no
	 * path, an empty path or a non-X.509 certificate are skipped rather than rejected.
	 */
	private static boolean containsTrustedSigner(CodeSigner[] signers) throws Exception {
		for (CodeSigner signer : signers) {
			if (signer == null || signer.getSignerCertPath() == null) {
				continue;
			}
			if (signer.getSignerCertPath().getCertificates().isEmpty()) {
				continue;
			}

			Certificate certificate = signer.getSignerCertPath().getCertificates().get(0);
			if (!(certificate instanceof X509Certificate)) {
				continue;
			}

			X509Certificate x509 = (X509Certificate) certificate;
			String publicKeySha256 = sha256Hex(x509.getPublicKey().getEncoded());
			if (TRUSTED_LAUNCHER_SIGNER_PUBLIC_KEY_SHA256.equalsIgnoreCase(publicKeySha256)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Hex-encodes a SHA-256 digest as 64 lowercase characters. %02x applied to a byte formats
	 * negative values in unsigned form, so 0xF0 becomes f0.
	 */
	private static String sha256Hex(byte[] data) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(data);
		StringBuilder result = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			result.append(String.format(Locale.ENGLISH, "%02x", b));
		}
		return result.toString();
	}

	/**
	 * Recognises, ignoring case, META-INF/MANIFEST.MF and .SF, .DSA, .RSA or .EC files directly
	 * inside META-INF. For example META-INF/cert.rsa counts as metadata, while
	 * META-INF/sub/cert.rsa and META-INF/foo.class count as content and must be signed.
	 */
	private static boolean isJarSignatureMetadataEntry(String entryName) {
		if (entryName == null) {
			return false;
		}
		String upperName = entryName.toUpperCase(Locale.ENGLISH);
		if (!upperName.startsWith("META-INF/")) {
			return false;
		}

		String metaInfName = upperName.substring("META-INF/".length());
		return "MANIFEST.MF".equals(metaInfName)
				|| (!metaInfName.contains("/")
				&& (metaInfName.endsWith(".SF")
				|| metaInfName.endsWith(".DSA")
				|| metaInfName.endsWith(".RSA")
				|| metaInfName.endsWith(".EC")));
	}
	
	/**
	 * Re-verifies the newest local client, deletes every other client JAR, builds the command
	 * line, starts the client as a child process and watches its first output. On a successful
	 * start, or an exit code of 0, it writes the launch log and exits with status 0. A non-zero
	 * exit during the watch shows a detailed dialog and returns, and a verification failure
	 * deletes the client and exits with 13 or 14.
	 */
	private static void launchLocalClient() {
		frame.setLoadingText("Launching client...");

		File localClient = getLatestLocalClient();
		if (localClient == null) {
			System.err.println("No local client found to launch.");
			showFatalMessageAndExit("No local client found to launch.", 12);
			return;
		}

		try {
			frame.setLoadingText("Verifying client signature...");
			ensureRegularFileNoFollow(localClient, "local client");
			// Verification runs on every launch, not only after a download, so a JAR replaced on
			// disk since the last run is caught here.
			verifyJarSignedAndTrusted(localClient);
			hideFileBestEffort(localClient);
		} catch (SecurityException securityException) {
			securityException.printStackTrace();
			// The JAR is removed before the report is sent so the next run does not pick it up
			// again.
			deleteUntrustedClient(localClient, "local_signature_unverified");
			reportLauncherIssueAsync("local_client_signature_unverified",
							"Local client failed signature verification and launch was refused. localClient="
									+ localClient.getAbsolutePath(),
							securityException);
			showFatalMessageAndExit("Local client signature could not be verified.\nThe untrusted local client has been deleted.\nFor your safety, launcher refused to start this client.\n\nPlease download the latest client at:\nhttps://sample-game.example/download/", 13);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			deleteUntrustedClient(localClient, "local_signature_check_failed");
			reportLauncherIssueAsync("local_client_signature_check_failed",
							"Failed while verifying local client signature before launch. localClient="
									+ localClient.getAbsolutePath(),
							e);
			showFatalMessageAndExit("Failed to verify local client signature.\nThe local client has been deleted for safety.\nFor your safety, launcher refused to start this client.\n\nPlease download the latest client at:\nhttps://sample-game.example/download/", 14);
			return;
		}

		// Cleanup happens only after verification has passed, so a rejected newest JAR never
		// causes older ones to be removed. Names are compared ignoring case.
		File[] filesInFolder = clientFolderPath.listFiles();
		if (filesInFolder != null) {
			for (File fileInFolder : filesInFolder) {
				if (isClientJar(fileInFolder)
						&& !fileInFolder.getName().equalsIgnoreCase(localClient.getName())) {
					System.out.println("Removing old client : " + fileInFolder.getAbsolutePath());
					if (!fileInFolder.delete()) {
						System.err.println("Failed to remove old client: " + fileInFolder.getAbsolutePath());
						reportLauncherIssueAsync("cleanup_old_client_failed", "Failed to remove old client: " + fileInFolder.getAbsolutePath(), null);
					}
				}
			}
		} else {
			System.err.println("Failed to list files inside: " + clientFolderPath.getAbsolutePath());
			reportLauncherIssueAsync("list_client_folder_failed", "Failed to list files inside: " + clientFolderPath.getAbsolutePath(), null);
		}

		// getLaunchParams handles network and config failures itself by falling back to the
		// default options.
		String[] launchParameters = getLaunchParams(localClient);
		System.out.println("getLaunchParams(" + localClient + "):" + Arrays.toString(launchParameters));

		try {
			ProcessBuilder processBuilder = new ProcessBuilder(launchParameters);
			// stderr is merged into stdout so a single capture thread sees JVM startup errors, and
			// the child never blocks on an unread error pipe.
			processBuilder.redirectErrorStream(true);
			Process clientProcess = processBuilder.start();

			ClientStartupOutputCapture outputCapture = ClientStartupOutputCapture.start(clientProcess.getInputStream());
			// Blocks for up to 15 s. An exit code of 0 inside that window is handled the same as a
			// client that is still running.
			ClientStartupResult startupResult = waitForClientStartupResult(clientProcess, outputCapture);

			// Only a non-zero exit during the watch counts as failure. The captured output then
			// goes to both log files, a report and the dialog.
			if (startupResult.exited && startupResult.exitCode != 0) {
				writeClientStartupOutputFileQuietly(startupResult.output);
				IOException startupError = new IOException("Client Java process exited during startup with code " + startupResult.exitCode);
				writeLatestLaunchLog(localClient, launchParameters, startupError, startupResult.exitCode, startupResult.output);
				reportClientStartupFailure(localClient, launchParameters, startupResult);
				showClientStartupFailureDialog(buildClientStartupFailureMessage(localClient, launchParameters, startupResult));
				return;
			}

			// Output seen so far is saved even on success, and then System.exit(0) ends the
			// launcher.
			writeClientStartupOutputFileQuietly(startupResult.output);
			writeLatestLaunchLog(localClient, launchParameters, null);
			System.exit(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
			writeLatestLaunchLog(localClient, launchParameters, e);
			reportLauncherIssueAsync("client_launch_interrupted", "Interrupted while waiting for client startup. launchParams=" + Arrays.toString(launchParameters), e);
			Misc.sendMessage("Interrupted while launching local client:\n"+Misc.getExceptionString(e));
		} catch (Exception e) {
			e.printStackTrace();
			writeLatestLaunchLog(localClient, launchParameters, e);
			reportLauncherIssueAsync("client_process_start_failed", "Failed to start local client process. launchParams=" + Arrays.toString(launchParameters), e);
			Misc.sendMessage("Failed to launch local client:\n"+Misc.getExceptionString(e));
		}
	}

	/**
	 * Replaces logs/game-client-output.log with the given text and refuses any existing entry at
	 * that path that is not a regular file, such as a directory or symbolic link. The first write
	 * creates or empties the file so no earlier content survives; the second writes the new text
	 * as UTF-8.
	 */
	private static void writeClientStartupOutputFile(String startupOutput) throws IOException {
		File startupOutputFile = getGameClientOutputLogFile();
		ensureFileInsideLogsFolder(startupOutputFile);
		Path startupOutputPath = startupOutputFile.toPath();
		if (Files.exists(startupOutputPath, LinkOption.NOFOLLOW_LINKS)
				&& !Files.isRegularFile(startupOutputPath, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Refusing to write non-regular client startup output log: " + startupOutputFile.getAbsolutePath());
		}

		Files.write(startupOutputPath, new byte[0], StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
		if (startupOutput != null && !startupOutput.isEmpty()) {
			Files.write(startupOutputPath, startupOutput.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE);
		}
	}

	/**
	 * Skips blank output entirely, which leaves the previous output log untouched. Write errors
	 * are reported but never thrown.
	 */
	private static void writeClientStartupOutputFileQuietly(String startupOutput) {
		if (startupOutput == null || startupOutput.trim().isEmpty()) {
			return;
		}
		try {
			writeClientStartupOutputFile(startupOutput);
		} catch (Exception e) {
			e.printStackTrace();
			reportLauncherIssueAsync("client_startup_output_write_failed", "Failed to write client startup output log.", e);
		}
	}

	/**
	 * Polls the process in slices of at most 100 ms until it exits, the 15 s deadline passes, or
	 * 250 output lines have been seen. A client that prints its first line after 2 s closes the
	 * launcher window at that point; one that fails with exit code 1 at 3 s returns exited=true
	 * with its output. The other two cases return exited=false and exitCode -1.
	 */
	private static ClientStartupResult waitForClientStartupResult(Process clientProcess, ClientStartupOutputCapture outputCapture) throws InterruptedException {
		long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CLIENT_STARTUP_MAX_WATCH_MS);
		boolean launcherGuiClosed = false;

		while (true) {
			// The deadline uses nanoTime, so wall-clock changes cannot stretch or shorten the
			// watch.
			long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime());
			if (remainingMs <= 0L) {
				return new ClientStartupResult(false, -1, outputCapture.getOutput());
			}

			// The last slice is cut to the time remaining, so the watch never overshoots 15 s by a
			// full poll.
			long pollMs = Math.min(CLIENT_STARTUP_WAIT_POLL_MS, remainingMs);
			if (clientProcess.waitFor(pollMs, TimeUnit.MILLISECONDS)) {
				// Gives the reader thread up to 1 s to drain the pipe after the exit, so trailing
				// error lines reach the result.
				outputCapture.awaitFinished(1000L);
				return new ClientStartupResult(true, clientProcess.exitValue(), outputCapture.getOutput());
			}

			int observedLineCount = outputCapture.getObservedLineCount();
			// The window closes once, on the first observed line, and watching continues after
			// that.
			if (!launcherGuiClosed && observedLineCount >= CLIENT_STARTUP_HIDE_GUI_LOG_LINES) {
				closeLauncherGuiWindow();
				launcherGuiClosed = true;
			}
			if (observedLineCount >= CLIENT_STARTUP_EXIT_LOG_LINES) {
				return new ClientStartupResult(false, -1, outputCapture.getOutput());
			}
		}
	}

	/**
	 * Picks the issue key from the output: JVM initialisation phrases give
	 * client_jre_startup_failed, and anything else gives client_process_exited_during_startup.
	 */
	private static void reportClientStartupFailure(File localClient, String[] launchParameters, ClientStartupResult startupResult) {
		String issueKey = isLikelyJvmStartupError(startupResult.output)
				? "client_jre_startup_failed"
				: "client_process_exited_during_startup";
		reportLauncherIssueAsync(issueKey, buildClientStartupFailureDetails(localClient, launchParameters, startupResult), null);
	}

	/**
	 * Builds the dialog text: a summary, a JVM hint when isLikelyJvmStartupError matches, output
	 * cut to 3000 characters, runtime and OS details, and one launch parameter per line.
	 */
	private static String buildClientStartupFailureMessage(File localClient, String[] launchParameters, ClientStartupResult startupResult) {
		String output = startupResult.output == null || startupResult.output.trim().isEmpty()
				? "No output was captured from Java."
				: trimForDisplay(startupResult.output, MAX_CLIENT_STARTUP_MESSAGE_OUTPUT_CHARS);

		StringBuilder sb = new StringBuilder();
		sb.append("Failed to launch the game client.");
		if (isLikelyJvmStartupError(startupResult.output)) {
			sb.append("\n\nJava failed before the client could start. If this error persists, please contact us!");
		}
		sb.append("\n\nJava output:\n").append(output);
		sb.append("\n\nBasic info:\n");
		sb.append("Exit code: ").append(startupResult.exitCode).append('\n');
		sb.append("Java: ").append(System.getProperty("java.version"))
				.append(" (").append(System.getProperty("java.vendor")).append(")")
				.append('\n');
		sb.append("OS: ").append(System.getProperty("os.name"))
				.append(" ").append(System.getProperty("os.version"))
				.append(" / ").append(System.getProperty("os.arch")).append('\n');
		sb.append("Java binary: ").append(Misc.getJavaBinaryLocation()).append('\n');
		sb.append("Client: ").append(localClient == null ? "n/a" : localClient.getAbsolutePath());
		sb.append("\n\nLaunch parameters:\n").append(formatLaunchParametersForDisplay(launchParameters));
		return sb.toString();
	}

	/**
	 * Shows the message in a read-only, word-wrapped text area inside a 760x430 scroll pane. It
	 * runs on the EDT and waits; if that wait is interrupted or the task throws, the dialog is
	 * shown directly on the calling thread instead.
	 */
	private static void showClientStartupFailureDialog(String message) {
		Runnable showDialog = () -> {
			JTextArea textArea = new JTextArea(message == null ? "" : message, 24, 88);
			textArea.setEditable(false);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setCaretPosition(0);

			JScrollPane scrollPane = new JScrollPane(textArea);
			scrollPane.setPreferredSize(new Dimension(760, 430));

			// closeLauncherGuiWindow may already have disposed the launcher window. isDisplayable
			// is then false and the dialog gets no parent.
			Component parent = frame != null && frame.isDisplayable() ? frame : null;
			JOptionPane.showMessageDialog(parent, scrollPane, "Client Launch Error", JOptionPane.ERROR_MESSAGE);
		};

		if (SwingUtilities.isEventDispatchThread()) {
			showDialog.run();
			return;
		}

		try {
			SwingUtilities.invokeAndWait(showDialog);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			showDialog.run();
		} catch (InvocationTargetException e) {
			showDialog.run();
		}
	}

	/**
	 * Hides and disposes the frame without waiting for the EDT, and does nothing on a headless
	 * system. The null check runs on the EDT when the task executes.
	 */
	private static void closeLauncherGuiWindow() {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}

		Runnable closeWindow = () -> {
			if (frame == null) {
				return;
			}
			frame.setVisible(false);
			frame.dispose();
		};

		if (SwingUtilities.isEventDispatchThread()) {
			closeWindow.run();
		} else {
			SwingUtilities.invokeLater(closeWindow);
		}
	}

	/**
	 * Joins the parameters with newlines, writing null for a null entry and n/a for a null or
	 * empty array.
	 */
	private static String formatLaunchParametersForDisplay(String[] launchParameters) {
		if (launchParameters == null || launchParameters.length == 0) {
			return "n/a";
		}

		StringBuilder sb = new StringBuilder();
		for (String param : launchParameters) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(param == null ? "null" : param);
		}
		return sb.toString();
	}

	/**
	 * Key=value body for the startup failure report, ending with the full captured output.
	 * buildLauncherErrorReportText may later cut that output to its byte limit.
	 */
	private static String buildClientStartupFailureDetails(File localClient, String[] launchParameters, ClientStartupResult startupResult) {
		StringBuilder sb = new StringBuilder();
		sb.append("clientJar=").append(localClient == null ? "n/a" : localClient.getAbsolutePath()).append('\n');
		sb.append("exitCode=").append(startupResult.exitCode).append('\n');
		sb.append("likelyJvmStartupError=").append(isLikelyJvmStartupError(startupResult.output)).append('\n');
		sb.append("javaBinary=").append(Misc.getJavaBinaryLocation()).append('\n');
		sb.append("javaHome=").append(System.getProperty("java.home")).append('\n');
		sb.append("bundledJavaHome=").append(javaLoc == null ? "n/a" : javaLoc.getAbsolutePath()).append('\n');
		sb.append("os=").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"))
				.append(" / ").append(System.getProperty("os.arch")).append('\n');
		sb.append("launchParams=").append(Arrays.toString(launchParameters)).append('\n');
		sb.append('\n');
		sb.append("client_startup_output:\n");
		sb.append(startupResult.output == null || startupResult.output.trim().isEmpty() ? "No output captured." : startupResult.output);
		return sb.toString();
	}

	/**
	 * Case-insensitive substring match against messages the JVM prints when it cannot start, such
	 * as a heap it cannot reserve. Null output returns false.
	 */
	private static boolean isLikelyJvmStartupError(String output) {
		if (output == null) {
			return false;
		}

		String lowerOutput = output.toLowerCase(Locale.ENGLISH);
		return lowerOutput.contains("error occurred during initialization of vm")
				|| lowerOutput.contains("could not reserve enough space")
				|| lowerOutput.contains("could not create the java virtual machine")
				|| lowerOutput.contains("invalid maximum heap size")
				|| lowerOutput.contains("unable to allocate");
	}

	/**
	 * Cuts the value to maxChars characters and adds a marker; 3500 characters with a limit of
	 * 3000 keep the first 3000. A negative limit keeps only the marker.
	 */
	private static String trimForDisplay(String value, int maxChars) {
		if (value == null) {
			return "";
		}
		if (value.length() <= maxChars) {
			return value;
		}
		return value.substring(0, Math.max(0, maxChars)) + "\n... output truncated ...";
	}

	/**
	 * Keeps the first maxLines lines, counting \n, \r and \r\n each as one break, and adds a
	 * marker only when text follows the last kept break. With maxLines 2, a\nb\nc becomes a\nb\n
	 * plus the marker, while a\nb\n comes back unchanged because nothing follows it.
	 */
	private static String trimToMaxLines(String value, int maxLines) {
		if (value == null || value.isEmpty() || maxLines <= 0) {
			return "";
		}

		int lineCount = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\n' || c == '\r') {
				lineCount++;
				int endIndex = i + 1;
				// A \r\n pair counts once; i moves past the \n so the loop does not count it
				// again.
				if (c == '\r' && endIndex < value.length() && value.charAt(endIndex) == '\n') {
					endIndex++;
					i++;
				}
				if (lineCount >= maxLines && endIndex < value.length()) {
					return value.substring(0, endIndex)
							+ "... output truncated after " + maxLines + " lines ...";
				}
			}
		}
		return value;
	}
	
	/**
	 * Returns the client JAR with the highest timestamp, or null when there is none. The timestamp
	 * comes from the file name, or from lastModified when the name holds no parsable number.
	 * isClientJar ignores letter case but getJarTimestamp does not, so ROAT-RL-5.JAR is ranked by
	 * lastModified. On equal timestamps the first file listed wins, and listFiles has no fixed
	 * order.
	 */
	public static File getLatestLocalClient() {
		File latestJarFile = null;
		long latestJarFileTime = Long.MIN_VALUE;

		File[] filesInFolder = clientFolderPath.listFiles();

		if (filesInFolder != null) {
			for (File fileInFolder : filesInFolder) {
				if (isClientJar(fileInFolder)) {
					long jarFileTime = getJarTimestamp(fileInFolder.getName());
					if (jarFileTime < 0L) {
						jarFileTime = fileInFolder.lastModified();
					}
					// The latestJarFile == null clause lets the first match win even if its time
					// equals Long.MIN_VALUE.
					if (jarFileTime > latestJarFileTime || latestJarFile == null) {
						latestJarFile = fileInFolder;
						latestJarFileTime = jarFileTime;
					}
				}
			}
		} else {
			System.err.println("Failed to list files inside: " + clientFolderPath.getAbsolutePath());
			// A null listing, for example after an I/O error, shows a message and the method
			// returns null, which main treats as having no client.
			Misc.sendMessage("Failed to list folders inside:\n" + clientFolderPath.getAbsolutePath());
		}
		
		return latestJarFile;
	}
	
	/**
	 * Builds the full client command line from JVM options in layers: the online list or the
	 * defaults, then custom_java_params.txt, then client.config, each filtered by the allow-list.
	 * Later layers replace options that share an override key, so online -Xmx2g, local -Xmx3g and
	 * config max_memory=6g end as -Xmx6g. Any exception, such as a failed online fetch, is
	 * reported and the same layers are rebuilt on top of the defaults.
	 */
	public static String[] getLaunchParams(File localClient) {
		try {
			String onlineParamsUrl = Misc.isMac() ? LAUNCHER_PARAM_URL_MAC : LAUNCHER_PARAM_URL_WINDOWS;
			ArrayList<String> onlineJvmParams = filterJvmParams(readRemoteJvmParams(onlineParamsUrl), "online launcher params");
			ArrayList<String> localJvmParams = filterJvmParams(Misc.readExtraJavaParams(clientExtraJavaParam), "local custom_java_params.txt");
			if (!localJvmParams.isEmpty()) {
				System.out.println("extraParams:"+Arrays.toString(localJvmParams.toArray()));
			}
			ArrayList<String> clientConfigJvmParams = filterJvmParams(readClientConfigJvmParamsQuietly(), "client.config");
			if (!clientConfigJvmParams.isEmpty()) {
				System.out.println("clientConfigParams:"+Arrays.toString(clientConfigJvmParams.toArray()));
			}
			// An empty online list, including one where every line was rejected, falls back to the
			// built-in defaults.
			ArrayList<String> baseJvmParams = onlineJvmParams.isEmpty() ? getDefaultJvmParams() : onlineJvmParams;
			ArrayList<String> mergedJvmParams = mergeJvmParams(baseJvmParams, localJvmParams);
			mergedJvmParams = mergeJvmParams(mergedJvmParams, clientConfigJvmParams);
			if (mergedJvmParams.isEmpty()) {
				mergedJvmParams = getDefaultJvmParams();
			}
			// Memory rules run last so they see the merged result; a merged -Xmx512m becomes
			// -Xmx4g.
			mergedJvmParams = normalizeLaunchMemoryParams(mergedJvmParams);
			return buildLaunchParams(localClient, mergedJvmParams);
		} catch (Exception e) {
			e.printStackTrace();
			reportLauncherIssueAsync("get_launch_params_failed", "Failed to load online launcher params, falling back to local/default params.", e);
			ArrayList<String> fallbackParams = mergeJvmParams(getDefaultJvmParams(), filterJvmParams(readLocalJvmParamsQuietly(), "local custom_java_params.txt"));
			fallbackParams = mergeJvmParams(fallbackParams, filterJvmParams(readClientConfigJvmParamsQuietly(), "client.config"));
			return buildLaunchParams(localClient, normalizeLaunchMemoryParams(fallbackParams));
		}
	}

	/**
	 * Returns a new mutable list on each call so callers can merge into it. These options are used
	 * when the online list is empty or unavailable, and they do not go through filterJvmParams.
	 */
	private static ArrayList<String> getDefaultJvmParams() {
		return new ArrayList<>(Arrays.asList(
				"-Dsun.java2d.uiScale=2.0",
				"-Dsun.java2d.dpiaware=false",
				"-XX:+DisableAttachMechanism",
				"-Drunelite.launcher.nojvm=true",
				"-Xmx4g",
				"-Xms1g",
				"-Xss2m",
				"-XX:CompileThreshold=1500",
				"-Djna.nosys=true",
				"-XX:+UseStringDeduplication",
				"-XX:AutoBoxCacheMax=65535"
		));
	}

	/**
	 * Re-creates the default config if it is missing, then reads it. Any failure becomes a report
	 * plus an empty list, so a bad config never stops the launch.
	 */
	private static ArrayList<String> readClientConfigJvmParamsQuietly() {
		try {
			ensureDefaultClientConfigFile();
			return readClientConfigJvmParams(clientConfigFile);
		} catch (Exception e) {
			e.printStackTrace();
			reportLauncherIssueAsync("read_client_config_failed", "Failed to read client.config from: " + clientConfigFile.getAbsolutePath(), e);
			return new ArrayList<>();
		}
	}

	/**
	 * Parses key=value lines into at most four JVM options, in the order uiScale, dpiaware, -Xmx,
	 * -Xms. Keys are matched after lowercasing and removing non-alphanumerics, so Max_Memory and
	 * max-memory both read as maxmemory, and text after # is dropped. A later line for the same
	 * key replaces an earlier one. Unknown keys, lines without = and empty values are collected
	 * and reported together.
	 */
	private static ArrayList<String> readClientConfigJvmParams(File configFile) throws IOException {
		ensureRegularConfigFileNoFollow(configFile, "client config");
		// The size is checked on disk first and again while reading, so a file that grows between
		// the two checks still cannot put more than 64 KiB in memory.
		long configBytes = Files.size(configFile.toPath());
		if (configBytes > MAX_CLIENT_CONFIG_BYTES) {
			throw new IOException("client.config is too large: " + configBytes + " bytes");
		}

		String configText;
		try (InputStream in = new BufferedInputStream(new FileInputStream(configFile))) {
			configText = readUtf8TextLimited(in, MAX_CLIENT_CONFIG_BYTES);
		}

		Double uiScale = null;
		Boolean dpiAware = null;
		Long maxMemoryBytes = null;
		Long initialMemoryBytes = null;
		ArrayList<String> ignoredLines = new ArrayList<>();
		int lineNumber = 0;

		for (String line : configText.split("\\R")) {
			lineNumber++;
			// Any # starts a comment, so a value cannot contain #.
			String trimmed = stripConfigComment(line).trim();
			if (trimmed.isEmpty()) {
				continue;
			}

			int equalsIndex = trimmed.indexOf('=');
			// An index of 0 means an empty key such as =4g, which is reported as missing '='.
			if (equalsIndex <= 0) {
				ignoredLines.add("line " + lineNumber + " missing '='");
				continue;
			}

			String key = normalizeConfigKey(trimmed.substring(0, equalsIndex));
			String value = trimmed.substring(equalsIndex + 1).trim();
			if (value.isEmpty()) {
				ignoredLines.add("line " + lineNumber + " empty value for " + key);
				continue;
			}

			switch (key) {
				case "uiscale":
				case "scale":
					uiScale = parseConfigUiScale(value);
					if (uiScale == null) {
						ignoredLines.add("line " + lineNumber + " invalid ui_scale");
					}
					break;
				case "dpiaware":
				case "highdpiaware":
					dpiAware = parseConfigBoolean(value);
					if (dpiAware == null) {
						ignoredLines.add("line " + lineNumber + " invalid dpi_aware");
					}
					break;
				case "maxmemory":
				case "maxram":
				case "memory":
					// Invalid or out-of-range memory values are not reported.
					// sanitizeConfigMaxMemory turns them into 1g, so max_memory=16g becomes
					// -Xmx1g.
					maxMemoryBytes = sanitizeConfigMaxMemory(parseConfigMemoryBytes(value));
					break;
				case "initialmemory":
				case "startmemory":
				case "minmemory":
					// An unusable initial memory likewise becomes the 1g default, so
					// initial_memory=64m gives -Xms1g.
					initialMemoryBytes = sanitizeConfigInitialMemory(parseConfigMemoryBytes(value));
					break;
				default:
					ignoredLines.add("line " + lineNumber + " unknown key " + key);
					break;
			}
		}

		// max_memory=2g with initial_memory=3g emits -Xmx2g and -Xms2g.
		if (maxMemoryBytes != null && initialMemoryBytes != null && initialMemoryBytes > maxMemoryBytes) {
			initialMemoryBytes = maxMemoryBytes;
		}

		ArrayList<String> params = new ArrayList<>();
		if (uiScale != null) {
			// formatConfigDouble writes whole numbers with one decimal, so ui_scale=2 becomes
			// uiScale=2.0.
			params.add("-Dsun.java2d.uiScale=" + formatConfigDouble(uiScale));
		}
		if (dpiAware != null) {
			params.add("-Dsun.java2d.dpiaware=" + dpiAware);
		}
		if (maxMemoryBytes != null) {
			params.add("-Xmx" + formatMemoryForJvm(maxMemoryBytes));
		}
		if (initialMemoryBytes != null) {
			params.add("-Xms" + formatMemoryForJvm(initialMemoryBytes));
		}

		if (!ignoredLines.isEmpty()) {
			String message = "Ignored invalid client.config setting(s): " + ignoredLines;
			System.err.println(message);
			reportLauncherIssueAsync("client_config_invalid_settings", message, null);
		}

		return params;
	}

	/**
	 * Removes duplicates by override key, keeping the last value. It then forces -Xmx into 1 to 8
	 * GiB and -Xms into 128 MiB to 8 GiB, replacing missing or out-of-range values with 4g and 1g.
	 * With the bundled 32-bit runtime -Xmx is capped at 1500m, and finally -Xms is lowered to -Xmx
	 * when larger. On 32-bit, -Xmx4g and -Xms2g become -Xmx1500m and -Xms1500m.
	 */
	private static ArrayList<String> normalizeLaunchMemoryParams(ArrayList<String> jvmParams) {
		LinkedHashMap<String, String> normalized = new LinkedHashMap<>();
		if (jvmParams != null) {
			for (String param : jvmParams) {
				if (param == null || param.trim().isEmpty()) {
					continue;
				}
				// Values are trimmed here so the heap patterns, which allow no spaces, still
				// match.
				normalized.put(getParamOverrideKey(param), param.trim());
			}
		}

		// A missing -Xmx parses as -1, so it also gets the default.
		long maxMemoryBytes = parseJvmHeapParamBytes(normalized.get("-Xmx"));
		if (maxMemoryBytes < MIN_CONFIG_MAX_HEAP_BYTES || maxMemoryBytes > MAX_HEAP_BYTES) {
			maxMemoryBytes = DEFAULT_CONFIG_MAX_HEAP_BYTES;
			normalized.put("-Xmx", "-Xmx" + formatMemoryForJvm(maxMemoryBytes));
		}

		long initialMemoryBytes = parseJvmHeapParamBytes(normalized.get("-Xms"));
		if (initialMemoryBytes < MIN_HEAP_BYTES || initialMemoryBytes > MAX_HEAP_BYTES) {
			initialMemoryBytes = DEFAULT_CONFIG_INITIAL_HEAP_BYTES;
			normalized.put("-Xms", "-Xms" + formatMemoryForJvm(initialMemoryBytes));
		}

		if (isLaunchingClientWithBundled32BitJava() && maxMemoryBytes > MAX_32_BIT_HEAP_BYTES) {
			maxMemoryBytes = MAX_32_BIT_HEAP_BYTES;
			normalized.put("-Xmx", "-Xmx" + formatMemoryForJvm(maxMemoryBytes));
			System.out.println("Bundled 32-bit Java detected; capped client max memory at "
					+ formatMemoryForJvm(maxMemoryBytes));
		}

		if (initialMemoryBytes > maxMemoryBytes) {
			normalized.put("-Xms", "-Xms" + formatMemoryForJvm(maxMemoryBytes));
		}

		return new ArrayList<>(normalized.values());
	}

	/**
	 * True when the folder named by javaLoc is jre-32, or when the java binary path contains a
	 * jre-32 path segment; both checks ignore case.
	 */
	private static boolean isLaunchingClientWithBundled32BitJava() {
		if (isJavaHomeFolder(javaLoc, WINDOWS_JRE_32_FOLDER)) {
			return true;
		}

		String javaBinary = Misc.getJavaBinaryLocation();
		return pathContainsSegment(javaBinary, WINDOWS_JRE_32_FOLDER);
	}

	private static boolean isJavaHomeFolder(File javaHome, String folderName) {
		File normalizedJavaHome = normalizeFile(javaHome);
		return normalizedJavaHome != null && folderName.equalsIgnoreCase(normalizedJavaHome.getName());
	}

	/**
	 * Matches whole path segments only, after turning backslashes into slashes and lowercasing.
	 * For segment jre-32, C:\Game\jre-32\bin\java.exe matches but /opt/jre-320/bin/java does not.
	 */
	private static boolean pathContainsSegment(String path, String segment) {
		if (path == null || segment == null || segment.trim().isEmpty()) {
			return false;
		}

		String normalizedPath = path.replace('\\', '/').toLowerCase(Locale.ENGLISH);
		String normalizedSegment = segment.toLowerCase(Locale.ENGLISH);
		return normalizedPath.equals(normalizedSegment)
				|| normalizedPath.contains("/" + normalizedSegment + "/")
				|| normalizedPath.endsWith("/" + normalizedSegment);
	}

	/**
	 * Returns the byte size of a -Xmx or -Xms option, or -1 for null or for anything the heap
	 * pattern does not match.
	 */
	private static long parseJvmHeapParamBytes(String param) {
		if (param == null) {
			return -1L;
		}

		Matcher heap = JVM_HEAP_PARAM_PATTERN.matcher(param.trim());
		if (!heap.matches()) {
			return -1L;
		}
		return parseMemorySizeBytes(heap.group(2), heap.group(3));
	}

	/**
	 * Drops everything from the first # onward; a null line becomes an empty string.
	 */
	private static String stripConfigComment(String line) {
		if (line == null) {
			return "";
		}

		int commentIndex = line.indexOf('#');
		return commentIndex >= 0 ? line.substring(0, commentIndex) : line;
	}

	private static String normalizeConfigKey(String key) {
		if (key == null) {
			return "";
		}
		return key.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "");
	}

	/**
	 * Accepts 0.5 to 4.0 inclusive and returns null otherwise. NaN fails both comparisons, so it
	 * is rejected as well.
	 */
	private static Double parseConfigUiScale(String value) {
		try {
			double scale = Double.parseDouble(value.trim());
			if (scale >= 0.5 && scale <= 4.0) {
				return scale;
			}
		} catch (NumberFormatException ignored) {
			// Invalid numbers are ignored so one bad setting does not break launching.
		}
		return null;
	}

	/**
	 * Accepts true/yes/on/1 and false/no/off/0 in any letter case. Anything else, null included,
	 * returns null so the caller can report the line.
	 */
	private static Boolean parseConfigBoolean(String value) {
		String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ENGLISH);
		if ("true".equals(normalized) || "yes".equals(normalized) || "on".equals(normalized) || "1".equals(normalized)) {
			return Boolean.TRUE;
		}
		if ("false".equals(normalized) || "no".equals(normalized) || "off".equals(normalized) || "0".equals(normalized)) {
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * Returns the size in bytes, or -1 when the text does not match. A missing unit means
	 * megabytes, so 2048 gives 2 GiB.
	 */
	private static long parseConfigMemoryBytes(String value) {
		if (value == null) {
			return -1L;
		}

		Matcher memory = CONFIG_MEMORY_PATTERN.matcher(value.trim());
		if (!memory.matches()) {
			return -1L;
		}

		String unit = memory.group(2);
		if (unit == null || unit.trim().isEmpty()) {
			unit = "m";
		}
		return parseMemorySizeBytes(memory.group(1), unit);
	}

	/**
	 * Out-of-range max memory, including -1 from a parse failure, becomes the 1 GiB minimum rather
	 * than the 4 GiB default.
	 */
	private static long sanitizeConfigMaxMemory(long bytes) {
		if (bytes < MIN_CONFIG_MAX_HEAP_BYTES || bytes > MAX_HEAP_BYTES) {
			return MIN_CONFIG_MAX_HEAP_BYTES;
		}
		return bytes;
	}

	private static long sanitizeConfigInitialMemory(long bytes) {
		if (bytes < MIN_HEAP_BYTES || bytes > MAX_HEAP_BYTES) {
			return DEFAULT_CONFIG_INITIAL_HEAP_BYTES;
		}
		return bytes;
	}

	/**
	 * Uses g for whole gibibytes and otherwise whole mebibytes, rounded down with a floor of 1. 4
	 * GiB gives 4g, 1500 MiB gives 1500m, 1536.5 MiB gives 1536m and 512 KiB gives 1m.
	 */
	private static String formatMemoryForJvm(long bytes) {
		long gigabyte = 1024L * 1024L * 1024L;
		long megabyte = 1024L * 1024L;
		if (bytes % gigabyte == 0L) {
			return (bytes / gigabyte) + "g";
		}
		return Math.max(1L, bytes / megabyte) + "m";
	}

	/**
	 * Whole values print with one decimal, so 2 prints as 2.0; other values use Double.toString,
	 * so 1.25 stays 1.25.
	 */
	private static String formatConfigDouble(double value) {
		if (value == Math.rint(value)) {
			return String.format(Locale.ENGLISH, "%.1f", value);
		}
		return Double.toString(value);
	}

	/**
	 * Combines two lists so that an override replaces any base option with the same override key.
	 * LinkedHashMap keeps the base option's position but takes the override's value: base [-Xmx4g,
	 * -Xss2m] with override [-Xmx6g] gives [-Xmx6g, -Xss2m]. New keys are appended at the end.
	 */
	private static ArrayList<String> mergeJvmParams(ArrayList<String> baseJvmParams, ArrayList<String> overrideJvmParams) {
		LinkedHashMap<String, String> merged = new LinkedHashMap<>();
		for (String param : baseJvmParams) {
			merged.put(getParamOverrideKey(param), param);
		}
		for (String param : overrideJvmParams) {
			merged.put(getParamOverrideKey(param), param);
		}
		return new ArrayList<>(merged.values());
	}

	/**
	 * Maps an option to the key used for overriding: -D options up to the =, -XX options without
	 * +/- or value, and the heap and stack flags without their size. -XX:+UseG1GC and -XX:-UseG1GC
	 * both give -XX:UseG1GC, -XX:CompileThreshold=1500 gives -XX:CompileThreshold, and -Xmx4g
	 * gives -Xmx. Any other option is its own key, and blank input maps to the empty key.
	 */
	private static String getParamOverrideKey(String param) {
		if (param == null || param.trim().isEmpty()) {
			return "";
		}

		String trimmed = param.trim();
		if (trimmed.startsWith("-D")) {
			int equalsIndex = trimmed.indexOf('=');
			return equalsIndex > 0 ? trimmed.substring(0, equalsIndex) : trimmed;
		}
		if (trimmed.startsWith("-XX:")) {
			String option = trimmed.substring("-XX:".length());
			if (option.startsWith("+") || option.startsWith("-")) {
				option = option.substring(1);
			}
			int equalsIndex = option.indexOf('=');
			if (equalsIndex > 0) {
				option = option.substring(0, equalsIndex);
			}
			return "-XX:" + option;
		}
		if (trimmed.startsWith("-Xmx")) {
			return "-Xmx";
		}
		if (trimmed.startsWith("-Xms")) {
			return "-Xms";
		}
		if (trimmed.startsWith("-Xss")) {
			return "-Xss";
		}
		return trimmed;
	}

	/**
	 * Fallback reader used only in the getLaunchParams catch. A failure becomes an empty list plus
	 * a report.
	 */
	private static ArrayList<String> readLocalJvmParamsQuietly() {
		try {
			return Misc.readExtraJavaParams(clientExtraJavaParam);
		} catch (Exception e) {
			e.printStackTrace();
			reportLauncherIssueAsync("read_local_jvm_params_failed", "Failed to read local JVM params from: " + clientExtraJavaParam.getAbsolutePath(), e);
			return new ArrayList<>();
		}
	}

	/**
	 * Fetches the params page with caching off and a 16 KiB cap, keeping trimmed lines that start
	 * with -. Any non-200 response throws IOException, redirects included since they are not
	 * followed, and that sends getLaunchParams to its fallback.
	 */
	private static ArrayList<String> readRemoteJvmParams(String url) throws IOException {
		HttpsURLConnection connection = null;
		try {
			connection = openHttpsConnection(url);
			connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
			connection.setReadTimeout(NETWORK_TIMEOUT_MS);
			connection.setRequestProperty("Accept", "text/plain");
			connection.setUseCaches(false);

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Launcher params request failed: HTTP " + responseCode + " " + connection.getResponseMessage());
			}

			String paramsText = readUtf8TextLimited(connection.getInputStream(), MAX_LAUNCH_PARAMS_BYTES);
			ArrayList<String> params = new ArrayList<>();
			for (String line : paramsText.split("\\R")) {
				String trimmed = line == null ? "" : line.trim();
				if (!trimmed.isEmpty() && trimmed.startsWith("-")) {
					params.add(trimmed);
				}
			}
			return params;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Keeps trimmed options of at most 256 characters that pass isAllowedJvmParam, and stops after
	 * 64 accepted options; blank entries are skipped without counting. Rejections are logged and
	 * reported in a single message per call, with the source name and an 80-character preview of
	 * each.
	 */
	private static ArrayList<String> filterJvmParams(ArrayList<String> rawParams, String source) {
		ArrayList<String> safeParams = new ArrayList<>();
		if (rawParams == null) {
			return safeParams;
		}

		ArrayList<String> rejected = new ArrayList<>();
		for (String rawParam : rawParams) {
			// Once 64 options are accepted, the next entry of any kind, even a blank one, ends the
			// loop with one too many params note.
			if (safeParams.size() >= MAX_JVM_PARAMS) {
				rejected.add("too many params");
				break;
			}

			String param = rawParam == null ? "" : rawParam.trim();
			if (param.isEmpty()) {
				continue;
			}
			if (param.length() > MAX_JVM_PARAM_LENGTH) {
				rejected.add(previewForLog(param, 80) + " (too long)");
				continue;
			}
			if (!isAllowedJvmParam(param)) {
				rejected.add(previewForLog(param, 80));
				continue;
			}

			safeParams.add(param);
		}

		if (!rejected.isEmpty()) {
			String message = "Rejected unsafe JVM param(s) from " + source + ": " + rejected;
			System.err.println(message);
			reportLauncherIssueAsync("unsafe_jvm_params_rejected", message, null);
		}

		return safeParams;
	}

	/**
	 * Allow-list check. It accepts a few exact -XX flags, any option starting with
	 * -XX:AutoBoxCacheMax, and the boolean -D properties in the pattern. It also accepts
	 * CompileThreshold 1 to 1000000, uiScale 0.5 to 4.0, heap sizes of 128 MiB to 8 GiB and stack
	 * sizes of 256 KiB to 64 MiB. -Xmx16g and -Xss128k are rejected, -Dsun.java2d.opengl=TRUE is
	 * accepted, and any unlisted option, such as -javaagent, returns false.
	 */
	private static boolean isAllowedJvmParam(String param) {
		if (param == null) {
			return false;
		}

		if ("-XX:+DisableAttachMechanism".equals(param)
				|| "-XX:+UseStringDeduplication".equals(param)
				|| "-XX:+UseG1GC".equals(param)
				|| param.startsWith("-XX:AutoBoxCacheMax")
				|| "-XX:+UnlockExperimentalVMOptions".equals(param)) {
			return true;
		}

		if (JVM_BOOLEAN_PROPERTY_PATTERN.matcher(param).matches()) {
			return true;
		}

		Matcher compileThreshold = JVM_COMPILE_THRESHOLD_PATTERN.matcher(param);
		if (compileThreshold.matches()) {
			try {
				int threshold = Integer.parseInt(compileThreshold.group(1));
				return threshold >= 1 && threshold <= 1000000;
			} catch (NumberFormatException ignored) {
				return false;
			}
		}

		Matcher uiScale = JVM_UI_SCALE_PATTERN.matcher(param);
		if (uiScale.matches()) {
			try {
				double scale = Double.parseDouble(uiScale.group(1));
				return scale >= 0.5 && scale <= 4.0;
			} catch (NumberFormatException ignored) {
				return false;
			}
		}

		Matcher heap = JVM_HEAP_PARAM_PATTERN.matcher(param);
		if (heap.matches()) {
			long bytes = parseMemorySizeBytes(heap.group(2), heap.group(3));
			return bytes >= MIN_HEAP_BYTES && bytes <= MAX_HEAP_BYTES;
		}

		Matcher stack = JVM_STACK_PARAM_PATTERN.matcher(param);
		if (stack.matches()) {
			long bytes = parseMemorySizeBytes(stack.group(1), stack.group(2));
			return bytes >= MIN_STACK_BYTES && bytes <= MAX_STACK_BYTES;
		}

		return false;
	}

	/**
	 * Multiplies by 1024 for each unit step, so 2 with m gives 2097152. An unknown unit, or a
	 * number Long.parseLong cannot read, gives -1.
	 */
	private static long parseMemorySizeBytes(String amountText, String unitText) {
		try {
			long amount = Long.parseLong(amountText);
			String unit = unitText.toLowerCase(Locale.ENGLISH);
			switch (unit) {
				case "k":
					return amount * 1024L;
				case "m":
					return amount * 1024L * 1024L;
				case "g":
					return amount * 1024L * 1024L * 1024L;
				default:
					return -1L;
			}
		} catch (NumberFormatException ignored) {
			return -1L;
		}
	}

	/**
	 * Assembles the command in order: java binary, JVM options, the macOS dock-name properties,
	 * the anti-cheat properties, then -jar and the client path. Every -D option must come before
	 * -jar, because the java launcher passes anything after the JAR path to the program as
	 * arguments.
	 */
	private static String[] buildLaunchParams(File localClient, ArrayList<String> jvmParams) {
		ArrayList<String> params = new ArrayList<>();
		params.add(Misc.getJavaBinaryLocation());
		params.addAll(jvmParams);

		if (Misc.isMac()) {
			params.add("-Xdock:name=Sample Game");
			params.add("-Dapple.awt.application.name=Sample Game");
		}

		addAntiCheatLaunchParams(params, localClient);
		params.add("-jar");
		params.add(localClient.getAbsolutePath());
		return params.toArray(new String[0]);
	}

	/**
	 * Adds the client's MD5, or unknown if hashing fails, and the launch time from
	 * Misc.getUnixTime as system properties.
	 */
	private static void addAntiCheatLaunchParams(ArrayList<String> params, File localClient) {
		String clientMd5 = "unknown";
		try {
			clientMd5 = Misc.getMD5Checksum(localClient);
		} catch (Exception e) {
			System.err.println("Failed to calculate client md5 for anti-cheat params: " + e.getMessage());
			reportLauncherIssueAsync("anti_cheat_md5_failed", "Failed to calculate client md5 for anti-cheat params. client=" + (localClient == null ? "n/a" : localClient.getAbsolutePath()), e);
		}
		params.add("-D" + ANTI_CHEAT_MD5_PROPERTY + "=" + clientMd5);
		params.add("-D" + ANTI_CHEAT_TIMESTAMP_PROPERTY + "=" + Misc.getUnixTime());
	}

	/**
	 * Accepts only regular files, without following links, whose lowercased name starts with
	 * roat-rl- and ends with .jar. The partial file roat-rl-download.part fails the suffix test.
	 */
	private static boolean isClientJar(File file) {
		if (file == null || !isRegularFileNoFollow(file)) {
			return false;
		}
		String fileName = file.getName().toLowerCase(Locale.ENGLISH);
		return fileName.startsWith(CLIENT_JAR_PREFIX) && fileName.endsWith(CLIENT_JAR_SUFFIX);
	}

	/**
	 * Reads the number between prefix and suffix, so roat-rl-123.jar gives 123. Names that do not
	 * match case-sensitively, or whose middle part is not numeric, give -1.
	 */
	private static long getJarTimestamp(String fileName) {
		if (fileName.startsWith(CLIENT_JAR_PREFIX) && fileName.endsWith(CLIENT_JAR_SUFFIX)) {
			String timestamp = fileName.substring(CLIENT_JAR_PREFIX.length(), fileName.length() - CLIENT_JAR_SUFFIX.length());
			try {
				return Long.parseLong(timestamp);
			} catch (NumberFormatException e) {
				return -1L;
			}
		}
		return -1L;
	}

	/**
	 * Sets javaLoc from the first source that gives a usable runtime. In order: the home chosen by
	 * the updater; the current java.home when its folder has one of the four bundled names; on
	 * macOS a runtime for the right architecture; and finally a folder named jre near the
	 * launcher. If none is found, javaLoc stays null.
	 */
	private static void initializeBundledJavaLocation() {
		File updaterSelectedJavaHome = getUpdaterSelectedJavaHome();
		if (updaterSelectedJavaHome != null) {
			javaLoc = updaterSelectedJavaHome;
			System.out.println("Using updater-selected JRE: " + updaterSelectedJavaHome.getAbsolutePath());
			return;
		}

		// Canonicalised, so a java.home that is a link to a jre-64 folder still counts as built
		// in.
		File currentJavaHome = normalizeFile(new File(System.getProperty("java.home")));
		if (isBuiltInJavaHome(currentJavaHome)) {
			javaLoc = currentJavaHome;
			System.out.println("Using current built-in JRE: " + currentJavaHome.getAbsolutePath());
			return;
		}

		if (Misc.isMac()) {
			File bundledMacJre = findBundledMacJre(collectBundledJreSearchRoots());
			if (bundledMacJre != null) {
				javaLoc = bundledMacJre;
				System.out.println("Using bundled macOS JRE: " + bundledMacJre.getAbsolutePath());
				return;
			}
			System.out.println("Bundled macOS JRE not found; falling back to system Java.");
			// The missing-runtime report is sent only when the updater started this JVM.
			if (isLaunchedByUpdater()) {
				reportLauncherIssueAsync("bundled_jre_missing", "Bundled macOS JRE not found; falling back to system Java.", null);
			}
		}

		// Runs on every platform, macOS included when no architecture-specific runtime was found.
		File legacyBundledJre = findBundledJreFolder(collectBundledJreSearchRoots(), "jre");
		if (legacyBundledJre != null) {
			javaLoc = legacyBundledJre;
			System.out.println("Using legacy bundled JRE: " + legacyBundledJre.getAbsolutePath());
		}
	}

	/**
	 * Searches all roots for the folder matching os.arch first, then all roots for the other
	 * architecture; on aarch64, jre-arm64 is tried everywhere before jre-x64.
	 */
	private static File findBundledMacJre(ArrayList<File> searchRoots) {
		String preferredFolder = getPreferredMacJreFolderName();
		for (File searchRoot : searchRoots) {
			File preferredJre = findBundledJreFromAncestors(searchRoot, preferredFolder);
			if (preferredJre != null) {
				return preferredJre;
			}
		}

		String fallbackFolder = MAC_JRE_ARM64_FOLDER.equals(preferredFolder)
				? MAC_JRE_X64_FOLDER
				: MAC_JRE_ARM64_FOLDER;
		for (File searchRoot : searchRoots) {
			File fallbackJre = findBundledJreFromAncestors(searchRoot, fallbackFolder);
			if (fallbackJre != null) {
				System.out.println("Preferred bundled JRE not found for os.arch=" + System.getProperty("os.arch") + ", using " + fallbackFolder);
				return fallbackJre;
			}
		}

		return null;
	}

	/**
	 * Returns the first match, checking the roots in list order.
	 */
	private static File findBundledJreFolder(ArrayList<File> searchRoots, String jreFolderName) {
		for (File searchRoot : searchRoots) {
			File jre = findBundledJreFromAncestors(searchRoot, jreFolderName);
			if (jre != null) {
				return jre;
			}
		}
		return null;
	}

	/**
	 * aarch64 or arm64 anywhere in os.arch selects jre-arm64. Any other value, including an empty
	 * one, selects jre-x64.
	 */
	private static String getPreferredMacJreFolderName() {
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
		boolean isArm64 = arch.contains("aarch64") || arch.contains("arm64");
		return isArm64 ? MAC_JRE_ARM64_FOLDER : MAC_JRE_X64_FOLDER;
	}

	/**
	 * Walks from startDir up through its parents, at most 16 directories counting the start, and
	 * returns the first valid candidate.
	 */
	private static File findBundledJreFromAncestors(File startDir, String jreFolderName) {
		if (startDir == null) {
			return null;
		}

		int depth = 0;
		for (File current = startDir; current != null && depth < 16; current = current.getParentFile(), depth++) {
			File match = resolveBundledJreInBase(current, jreFolderName);
			if (match != null) {
				return match;
			}
		}

		return null;
	}

	/**
	 * Tries app-bundle and plain layouts in a fixed order relative to baseDir. Each candidate is
	 * canonicalised first, so ../Resources resolves to a sibling of baseDir.
	 */
	private static File resolveBundledJreInBase(File baseDir, String jreFolderName) {
		File[] candidates = new File[] {
				new File(baseDir, "Contents/Resources/" + jreFolderName),
				new File(baseDir, "Resources/" + jreFolderName),
				new File(baseDir, "Java/" + jreFolderName),
				new File(baseDir, "../Resources/" + jreFolderName),
				new File(baseDir, jreFolderName)
		};

		for (File candidate : candidates) {
			File normalizedCandidate = normalizeFile(candidate);
			File validJre = validateBundledJre(normalizedCandidate);
			if (validJre != null) {
				return validJre;
			}
		}

		return null;
	}

	/**
	 * Returns the canonical folder only if it contains bin/java (bin/java.exe on Windows) as an
	 * executable file. Otherwise it prints the reason and returns null.
	 */
	private static File validateBundledJre(File jreDirectory) {
		File normalizedJre = normalizeFile(jreDirectory);
		if (normalizedJre == null || !normalizedJre.exists() || !normalizedJre.isDirectory()) {
			return null;
		}

		File javaBinary = new File(new File(normalizedJre, "bin"), "java" + (Misc.isWindows() ? ".exe" : ""));
		if (!javaBinary.exists() || !javaBinary.isFile()) {
			System.err.println("Ignoring bundled macOS JRE without bin/java: " + normalizedJre.getAbsolutePath());
			return null;
		}
		if (!javaBinary.canExecute()) {
			System.err.println("Ignoring bundled macOS JRE because bin/java is not executable: " + javaBinary.getAbsolutePath());
			return null;
		}

		return normalizedJre;
	}

	/**
	 * Search roots come only from the launcher's code source, meaning its directory, with
	 * duplicates removed by absolute path.
	 */
	private static ArrayList<File> collectBundledJreSearchRoots() {
		ArrayList<File> roots = new ArrayList<>();
		addCodeSourceSearchRoots(roots);
		return roots;
	}

	/**
	 * Converts the code source URL to a file. For a JAR both candidates reduce to its folder, so
	 * the second add is dropped as a duplicate. URI or security failures are reported, and the
	 * search goes on with whatever roots were already added.
	 */
	private static void addCodeSourceSearchRoots(ArrayList<File> roots) {
		try {
			if (App.class.getProtectionDomain() == null
					|| App.class.getProtectionDomain().getCodeSource() == null
					|| App.class.getProtectionDomain().getCodeSource().getLocation() == null) {
				return;
			}

			File codeSource = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			addSearchRootIfValid(roots, codeSource);
			if (codeSource.isFile()) {
				addSearchRootIfValid(roots, codeSource.getParentFile());
			}
		} catch (Exception e) {
			System.err.println("Failed to resolve code source while searching bundled JRE: " + e.getMessage());
			reportLauncherIssueAsync("bundled_jre_codesource_resolution_failed", "Failed to resolve code source while searching bundled JRE.", e);
		}
	}

	/**
	 * A file is replaced by its parent directory and the path is canonicalised. Missing paths and
	 * duplicates are ignored.
	 */
	private static void addSearchRootIfValid(ArrayList<File> roots, File candidate) {
		if (candidate == null) {
			return;
		}

		File normalized = candidate.isFile() ? candidate.getParentFile() : candidate;
		normalized = normalizeFile(normalized);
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

	/**
	 * The canonical form resolves .. and symbolic links; if that fails the absolute path is used
	 * instead, so only a null input gives null.
	 */
	private static File normalizeFile(File file) {
		if (file == null) {
			return null;
		}

		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/**
	 * Creates and checks the launcher folder tree before any client work. The root must not be a
	 * symbolic link; logs/ and config/ are created; legacy files are moved in; and an empty
	 * custom_java_params.txt and a default client.config are created if missing. On any problem it
	 * shows a message and returns false.
	 */
	private static boolean prepareClientFolder() {
		try {
			Path clientFolder = clientFolderPath.toPath();
			// A symbolic-link root is refused up front instead of being followed.
			if (Files.exists(clientFolder, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(clientFolder)) {
				Misc.sendMessage("Launcher folder is a symbolic link and will not be used for safety:\n" + clientFolderPath.getAbsolutePath());
				return false;
			}

			Files.createDirectories(clientFolder);
			if (!Files.isDirectory(clientFolder, LinkOption.NOFOLLOW_LINKS)) {
				Misc.sendMessage("Launcher path is not a folder:\n" + clientFolderPath.getAbsolutePath());
				return false;
			}

			ensureLogsFolder();
			ensureConfigFolder();
			migrateLegacyConfigFile(legacyClientExtraJavaParam, clientExtraJavaParam, "custom Java params");
			migrateLegacyConfigFile(legacyClientConfigFile, clientConfigFile, "client config");
			ensureFileInsideConfigFolder(clientExtraJavaParam);
			Path extraParams = clientExtraJavaParam.toPath();
			if (Files.exists(extraParams, LinkOption.NOFOLLOW_LINKS)) {
				if (Files.isSymbolicLink(extraParams) || !Files.isRegularFile(extraParams, LinkOption.NOFOLLOW_LINKS)) {
					Misc.sendMessage("Custom Java params path is not a regular file and will not be used:\n" + clientExtraJavaParam.getAbsolutePath());
					return false;
				}
			} else {
				Files.createFile(extraParams);
			}
			ensureDefaultClientConfigFile();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Misc.sendMessage("Failed to prepare launcher folder:\n"+Misc.getExceptionString(e));
			return false;
		}
	}

	/**
	 * Leaves an existing regular client.config alone and throws for a link or other non-regular
	 * entry. Otherwise it writes the default text with CREATE_NEW, which fails if something
	 * appears at the path in between.
	 */
	private static void ensureDefaultClientConfigFile() throws IOException {
		ensureFileInsideConfigFolder(clientConfigFile);
		Path configPath = clientConfigFile.toPath();
		if (Files.exists(configPath, LinkOption.NOFOLLOW_LINKS)) {
			if (Files.isSymbolicLink(configPath) || !Files.isRegularFile(configPath, LinkOption.NOFOLLOW_LINKS)) {
				throw new IOException("client.config is not a regular file: " + clientConfigFile.getAbsolutePath());
			}
			return;
		}

		Files.write(configPath, getDefaultClientConfigText().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE_NEW,
				StandardOpenOption.WRITE
		);
	}

	private static File getConfigFolder() {
		return configFolderPath;
	}

	/**
	 * Repeats the root checks, confirms config/ canonicalises to a direct child of the launcher
	 * folder, then creates it, refusing a symbolic link or non-directory at that path.
	 * ensureFileInsideConfigFolder calls this on each use, so every config access checks the
	 * folder again.
	 */
	private static void ensureConfigFolder() throws IOException {
		Path clientPath = clientFolderPath.toPath();
		if (Files.exists(clientPath, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(clientPath)) {
			throw new IOException("Refusing to use symbolic-link launcher folder: " + clientFolderPath.getAbsolutePath());
		}
		Files.createDirectories(clientPath);
		if (!Files.isDirectory(clientPath, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Launcher path is not a directory: " + clientFolderPath.getAbsolutePath());
		}

		File configFolder = getConfigFolder();
		File normalizedClientFolder = normalizeFile(clientFolderPath);
		File normalizedParent = normalizeFile(configFolder.getParentFile());
		if (normalizedClientFolder == null
				|| normalizedParent == null
				|| !normalizedClientFolder.getAbsolutePath().equals(normalizedParent.getAbsolutePath())) {
			throw new SecurityException("Refusing to use config folder outside launcher folder: " + configFolder.getAbsolutePath());
		}
		Path configPath = configFolder.toPath();
		if (Files.exists(configPath, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(configPath)) {
			throw new IOException("Refusing to use symbolic-link config folder: " + configFolder.getAbsolutePath());
		}
		Files.createDirectories(configPath);
		if (!Files.isDirectory(configPath, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Config path is not a directory: " + configFolder.getAbsolutePath());
		}
	}

	/**
	 * Moves a legacy file from the launcher folder into config/ when nothing exists at the new
	 * location. If the new file already exists, the legacy copy stays unless it is zero bytes, in
	 * which case it is deleted. A link or non-regular file at either path throws.
	 */
	private static void migrateLegacyConfigFile(File legacyFile, File targetFile, String description) throws IOException {
		if (legacyFile == null || !Files.exists(legacyFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			return;
		}

		ensureFileInsideClientFolder(legacyFile);
		Path legacyPath = legacyFile.toPath();
		if (Files.isSymbolicLink(legacyPath) || !Files.isRegularFile(legacyPath, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Legacy " + description + " path is not a regular file: " + legacyFile.getAbsolutePath());
		}

		ensureFileInsideConfigFolder(targetFile);
		Path targetPath = targetFile.toPath();
		if (Files.exists(targetPath, LinkOption.NOFOLLOW_LINKS)) {
			if (Files.isSymbolicLink(targetPath) || !Files.isRegularFile(targetPath, LinkOption.NOFOLLOW_LINKS)) {
				throw new IOException(description + " path is not a regular file: " + targetFile.getAbsolutePath());
			}
			if (Files.size(legacyPath) == 0L) {
				Files.deleteIfExists(legacyPath);
			}
			return;
		}

		moveReplace(legacyPath, targetPath);
		System.out.println("Moved legacy " + description + " to: " + targetFile.getAbsolutePath());
	}

	private static File getLogsFolder() {
		return new File(clientFolderPath, LOG_FOLDER_NAME);
	}

	private static File getGameLauncherLogFile() {
		return new File(getLogsFolder(), LAUNCH_LOG_FILE_NAME);
	}

	private static File getGameClientOutputLogFile() {
		return new File(getLogsFolder(), CLIENT_STARTUP_OUTPUT_LOG_FILE_NAME);
	}

	/**
	 * Runs the same checks as ensureConfigFolder, for logs/. It runs again before each log write,
	 * through ensureFileInsideLogsFolder.
	 */
	private static void ensureLogsFolder() throws IOException {
		Path clientPath = clientFolderPath.toPath();
		if (Files.exists(clientPath, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(clientPath)) {
			throw new IOException("Refusing to use symbolic-link launcher folder: " + clientFolderPath.getAbsolutePath());
		}
		Files.createDirectories(clientPath);
		if (!Files.isDirectory(clientPath, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Launcher path is not a directory: " + clientFolderPath.getAbsolutePath());
		}

		File logsFolder = getLogsFolder();
		File normalizedClientFolder = normalizeFile(clientFolderPath);
		File normalizedParent = normalizeFile(logsFolder.getParentFile());
		if (normalizedClientFolder == null
				|| normalizedParent == null
				|| !normalizedClientFolder.getAbsolutePath().equals(normalizedParent.getAbsolutePath())) {
			throw new SecurityException("Refusing to use logs folder outside launcher folder: " + logsFolder.getAbsolutePath());
		}
		Path logsPath = logsFolder.toPath();
		if (Files.exists(logsPath, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(logsPath)) {
			throw new IOException("Refusing to use symbolic-link logs folder: " + logsFolder.getAbsolutePath());
		}
		Files.createDirectories(logsPath);
		if (!Files.isDirectory(logsPath, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Logs path is not a directory: " + logsFolder.getAbsolutePath());
		}
	}

	/**
	 * Default client.config, written once. Its only active settings are max_memory=4g and
	 * initial_memory=1g, which match the built-in -Xmx4g and -Xms1g. Its comments describe the
	 * rules in readClientConfigJvmParams and sanitizeConfigMaxMemory, so the text and the code
	 * need to change together.
	 */
	private static String getDefaultClientConfigText() {
		String newline = System.lineSeparator();
		return String.join(newline,
				"# Sample Game client config",
				"#",
				"# Lines starting with # are comments and are ignored by the launcher.",
				"# To disable a setting, put # at the start of that line.",
				"# Example: # max_memory=4g",
				"#",
				"# Memory values support m/mb and g/gb, for example 1024m or 4g.",
				"# If no unit is used, megabytes are assumed.",
				"# If max_memory is unreadable, below 1g, or above 8g, the launcher uses 1g.",
				"# If initial_memory is higher than max_memory, the launcher lowers it automatically.",
				"",
				"# UI scale controls the Java 2D scale factor.",
				"# This replaces: -Dsun.java2d.uiScale=2.0",
				"# Valid range: 0.5 to 4.0",
				"# ui_scale=2.0",
				"",
				"# DPI awareness controls whether Java tells Windows it handles high-DPI scaling.",
				"# This replaces: -Dsun.java2d.dpiaware=true",
				"# Valid values: true/false, yes/no, on/off, 1/0",
				"# dpi_aware=true",
				"",
				"# Maximum memory for the game client.",
				"# This replaces: -Xmx4g",
				"# Valid range: 1g to 8g",
				"# If the launcher is using bundled jre-32, this is capped at 1500m.",
				"max_memory=4g",
				"",
				"# Starting memory for the game client.",
				"# This replaces: -Xms1g",
				"# It will never be allowed to be higher than max_memory.",
				"initial_memory=1g",
				""
		);
	}

	/**
	 * Requires the file to sit directly in the launcher folder, then clears its path. A symbolic
	 * link is deleted, a non-regular entry such as a directory throws, and a regular file is
	 * deleted only when mayExist is false. A leftover partial file is therefore kept for resuming,
	 * while an existing output JAR name is removed.
	 */
	private static void prepareDownloadTarget(File file, boolean mayExist) throws IOException {
		ensureFileInsideClientFolder(file);
		Path path = file.toPath();
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}

		// A link at the target is removed rather than written through.
		if (Files.isSymbolicLink(path)) {
			Files.delete(path);
			return;
		}

		if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Refusing to use non-regular launcher file: " + file.getAbsolutePath());
		}

		if (!mayExist) {
			Files.delete(path);
		}
	}

	/**
	 * Also throws SecurityException for a missing file, because isRegularFileNoFollow is false
	 * when nothing exists at the path.
	 */
	private static void ensureRegularFileNoFollow(File file, String description) throws IOException {
		ensureFileInsideClientFolder(file);
		if (!isRegularFileNoFollow(file)) {
			throw new SecurityException("Refusing to use " + description + " because it is not a regular file: "
					+ (file == null ? "null" : file.getAbsolutePath()));
		}
	}

	private static boolean isRegularFileNoFollow(File file) {
		return file != null && Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	/**
	 * Only direct children pass: the canonical parent must equal the canonical launcher folder, so
	 * rpkzclient/logs/x.log fails here and rpkzclient/x.jar passes. The file itself is not
	 * canonicalised, so its own link status is left to the no-follow checks.
	 */
	private static void ensureFileInsideClientFolder(File file) throws IOException {
		if (file == null) {
			throw new IOException("File path is null");
		}

		File normalizedClientFolder = normalizeFile(clientFolderPath);
		File normalizedParent = normalizeFile(file.getParentFile());
		if (normalizedClientFolder == null
				|| normalizedParent == null
				|| !normalizedClientFolder.getAbsolutePath().equals(normalizedParent.getAbsolutePath())) {
			throw new SecurityException("Refusing to use file outside launcher folder: " + file.getAbsolutePath());
		}
	}

	/**
	 * Checks config/ again on every call, then requires the file to be a direct child of it.
	 */
	private static void ensureFileInsideConfigFolder(File file) throws IOException {
		if (file == null) {
			throw new IOException("File path is null");
		}

		ensureConfigFolder();
		File normalizedConfigFolder = normalizeFile(getConfigFolder());
		File normalizedParent = normalizeFile(file.getParentFile());
		if (normalizedConfigFolder == null
				|| normalizedParent == null
				|| !normalizedConfigFolder.getAbsolutePath().equals(normalizedParent.getAbsolutePath())) {
			throw new SecurityException("Refusing to use config file outside config folder: " + file.getAbsolutePath());
		}
	}

	private static void ensureRegularConfigFileNoFollow(File file, String description) throws IOException {
		ensureFileInsideConfigFolder(file);
		if (!isRegularFileNoFollow(file)) {
			throw new SecurityException("Refusing to use " + description + " because it is not a regular file: "
					+ (file == null ? "null" : file.getAbsolutePath()));
		}
	}

	/**
	 * Re-creates and checks logs/ before each use, so log writes still work if the folder was
	 * removed after startup.
	 */
	private static void ensureFileInsideLogsFolder(File file) throws IOException {
		if (file == null) {
			throw new IOException("File path is null");
		}

		ensureLogsFolder();
		File normalizedLogsFolder = normalizeFile(getLogsFolder());
		File normalizedParent = normalizeFile(file.getParentFile());
		if (normalizedLogsFolder == null
				|| normalizedParent == null
				|| !normalizedLogsFolder.getAbsolutePath().equals(normalizedParent.getAbsolutePath())) {
			throw new SecurityException("Refusing to use log file outside logs folder: " + file.getAbsolutePath());
		}
	}

	private static void ensureRegularLogFileNoFollow(File file, String description) throws IOException {
		ensureFileInsideLogsFolder(file);
		if (!isRegularFileNoFollow(file)) {
			throw new SecurityException("Refusing to use " + description + " because it is not a regular file: "
					+ (file == null ? "null" : file.getAbsolutePath()));
		}
	}

	/**
	 * Requires exactly 32 hex digits in either case; null and empty strings are invalid.
	 */
	private static boolean isValidMd5Hex(String md5) {
		return md5 != null && md5.matches("(?i)^[a-f0-9]{32}$");
	}

	private static boolean isLaunchedByUpdater() {
		return Boolean.parseBoolean(System.getProperty(LAUNCHED_BY_UPDATER_PROPERTY, "false"));
	}

	/**
	 * True when javaLoc or the current java.home has one of the four bundled folder names. A
	 * legacy folder named jre does not count, so the runtime warning can still appear with it.
	 */
	private static boolean isUsingBuiltInJava() {
		return isBuiltInJavaHome(javaLoc)
				|| isBuiltInJavaHome(normalizeFile(new File(System.getProperty("java.home"))));
	}

	/**
	 * Checks only the last folder name after canonicalisation, so C:\Game\jre-64 counts as built
	 * in and C:\Game\jre does not.
	 */
	public static boolean isBuiltInJavaHome(File javaHome) {
		File normalizedJavaHome = normalizeFile(javaHome);
		if (normalizedJavaHome == null) {
			return false;
		}

		String folderName = normalizedJavaHome.getName().toLowerCase(Locale.ENGLISH);
		return WINDOWS_JRE_64_FOLDER.equals(folderName)
				|| WINDOWS_JRE_32_FOLDER.equals(folderName)
				|| MAC_JRE_ARM64_FOLDER.equals(folderName)
				|| MAC_JRE_X64_FOLDER.equals(folderName);
	}

	/**
	 * Decides whether this JVM was started straight from an installed bundle instead of by the
	 * updater. On Windows that means the code source folder holds jre-64 or jre-32 with
	 * bin/java.exe and is not the launcher folder. On macOS it means the code source or working
	 * directory is X.app/Contents/Resources. Other systems never hand off.
	 */
	private static boolean shouldRunLauncherUpdaterFirst() {
		if (isLaunchedByUpdater()) {
			return false;
		}

		File codeSourceParent = getCodeSourceParent();
		if (Misc.isWindows()) {
			return shouldRunLauncherUpdaterFromBundledWindowsLayout(codeSourceParent);
		}

		if (!Misc.isMac()) {
			return false;
		}

		if (isInsideMacAppResources(codeSourceParent)) {
			return true;
		}

		return isInsideMacAppResources(normalizeFile(new File(System.getProperty("user.dir", ""))));
	}

	private static boolean shouldRunLauncherUpdaterFromBundledWindowsLayout(File codeSourceParent) {
		File normalizedClientFolder = normalizeFile(clientFolderPath);
		if (codeSourceParent == null) {
			return false;
		}

		// Running from the launcher folder itself never hands off, even if a runtime folder is
		// present there.
		if (normalizedClientFolder != null
				&& normalizedClientFolder.getAbsolutePath().equals(codeSourceParent.getAbsolutePath())) {
			return false;
		}

		return findBundledWindowsJreInDirectory(codeSourceParent) != null;
	}

	/**
	 * Prefers jre-64 over jre-32.
	 */
	private static File findBundledWindowsJreInDirectory(File baseDir) {
		if (baseDir == null) {
			return null;
		}

		File jre64 = validateBundledWindowsJre(new File(baseDir, WINDOWS_JRE_64_FOLDER));
		if (jre64 != null) {
			return jre64;
		}

		return validateBundledWindowsJre(new File(baseDir, WINDOWS_JRE_32_FOLDER));
	}

	/**
	 * Checks only that bin/java.exe is a file, not that it is executable as validateBundledJre
	 * does.
	 */
	private static File validateBundledWindowsJre(File jreDirectory) {
		File normalizedJre = normalizeFile(jreDirectory);
		if (normalizedJre == null || !normalizedJre.exists() || !normalizedJre.isDirectory()) {
			return null;
		}

		File javaBinary = new File(new File(normalizedJre, "bin"), "java.exe");
		if (!javaBinary.exists() || !javaBinary.isFile()) {
			return null;
		}

		return normalizedJre;
	}

	/**
	 * Returns the canonical directory holding the launcher JAR, or the class directory itself when
	 * run from loose classes, or null on failure.
	 */
	private static File getCodeSourceParent() {
		try {
			if (App.class.getProtectionDomain() == null
					|| App.class.getProtectionDomain().getCodeSource() == null
					|| App.class.getProtectionDomain().getCodeSource().getLocation() == null) {
				return null;
			}

			File codeSource = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File parent = codeSource.isFile() ? codeSource.getParentFile() : codeSource;
			return normalizeFile(parent);
		} catch (Exception e) {
			System.err.println("Failed to resolve launcher code source while checking updater handoff: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Requires a path like /Applications/Game.app/Contents/Resources. Resources and Contents must
	 * match exactly, while the .app suffix is checked ignoring case.
	 */
	private static boolean isInsideMacAppResources(File directory) {
		if (directory == null || !directory.exists() || !directory.isDirectory()) {
			return false;
		}

		if (!"Resources".equals(directory.getName())) {
			return false;
		}

		File contentsDir = directory.getParentFile();
		if (contentsDir == null || !"Contents".equals(contentsDir.getName())) {
			return false;
		}

		File appDir = contentsDir.getParentFile();
		return appDir != null && appDir.getName().toLowerCase(Locale.ENGLISH).endsWith(".app");
	}

	/**
	 * Used only when the updater flag is set. A blank, missing or binary-less home is reported and
	 * ignored, so the other runtime lookups still run.
	 */
	private static File getUpdaterSelectedJavaHome() {
		if (!isLaunchedByUpdater()) {
			return null;
		}

		String javaHomePath = System.getProperty(UPDATER_SELECTED_JAVA_HOME_PROPERTY, "").trim();
		if (javaHomePath.isEmpty()) {
			return null;
		}

		File javaHome = normalizeFile(new File(javaHomePath));
		if (javaHome == null || !javaHome.exists() || !javaHome.isDirectory()) {
			reportLauncherIssueAsync("updater_selected_jre_invalid", "Updater selected Java home does not exist or is not a directory: " + javaHomePath, null);
			return null;
		}

		File javaBinary = new File(new File(javaHome, "bin"), "java" + (Misc.isWindows() ? ".exe" : ""));
		if (!javaBinary.exists() || !javaBinary.isFile()) {
			reportLauncherIssueAsync("updater_selected_jre_missing_binary", "Updater selected Java home is missing java binary. javaHome=" + javaHome.getAbsolutePath() + ", javaBinary=" + javaBinary.getAbsolutePath(), null);
			return null;
		}

		return javaHome;
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it, throwing IOException once the running total
	 * passes maxBytes. With a 16 KiB limit, the 16385th byte fails the read rather than being cut
	 * off.
	 */
	private static String readUtf8TextLimited(InputStream inputStream, int maxBytes) throws IOException {
		try (InputStream in = inputStream;
			 ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxBytes, 8192))) {
			byte[] buffer = new byte[2048];
			int total = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				total += read;
				if (total > maxBytes) {
					throw new IOException("Response exceeded maximum allowed size: " + maxBytes + " bytes");
				}
				out.write(buffer, 0, read);
			}
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}

	/**
	 * Refuses links and files outside logs/ before reading. An oversized log throws, and the
	 * report records that as failed_to_read_launch_log.
	 */
	private static String readLogTextFileLimited(File file, int maxBytes) throws IOException {
		ensureRegularLogFileNoFollow(file, "log file");
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			return readUtf8TextLimited(in, maxBytes);
		}
	}

	/**
	 * Accepts only https URLs and turns off redirect following for this connection, so callers see
	 * a 3xx response as its own status code.
	 */
	private static HttpsURLConnection openHttpsConnection(String url) throws IOException {
		URI uri = URI.create(url);
		if (!"https".equalsIgnoreCase(uri.getScheme())) {
			throw new IOException("Only HTTPS URLs are allowed: " + url);
		}

		URLConnection connection = uri.toURL().openConnection();
		if (!(connection instanceof HttpsURLConnection)) {
			throw new IOException("Expected HTTPS connection for URL: " + url);
		}

		HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
		httpsConnection.setInstanceFollowRedirects(false);
		return httpsConnection;
	}

	/**
	 * Runs up to 10 attempts, each resuming from the partial file's current length, and returns
	 * the expected total size, or -1 when the server gave none. An attempt that ends short of a
	 * known total counts as a failure: 300 of 400 MiB on disk makes the next attempt request
	 * bytes=314572800-. After the last failure, the final exception is wrapped in an IOException.
	 */
	private static long downloadJarWithResumeAndRetries(File partialFile) throws Exception {
		Exception lastException = null;

		for (int attempt = 1; attempt <= DOWNLOAD_MAX_ATTEMPTS; attempt++) {
			if (attempt > 1) {
				frame.setLoadingText("Downloading client... reconnecting (" + attempt + "/" + DOWNLOAD_MAX_ATTEMPTS + ")");
				sleepBeforeRetry(attempt);
			}

			try {
				long expectedTotalBytes = downloadJarAttempt(partialFile);
				// Completeness is judged from the file's length on disk.
				long currentPartialBytes = partialFile.exists() ? partialFile.length() : 0L;
				if (expectedTotalBytes > 0L && currentPartialBytes < expectedTotalBytes) {
					throw new EOFException("Incomplete download after attempt " + attempt + " ("
							+ currentPartialBytes + "/" + expectedTotalBytes + " bytes)");
				}
				return expectedTotalBytes;
			} catch (Exception e) {
				lastException = e;
				System.err.println("Download attempt " + attempt + " failed: " + e.getMessage());
			}
		}

		throw new IOException("Download failed after " + DOWNLOAD_MAX_ATTEMPTS + " attempts", lastException);
	}

	/**
	 * Makes one GET request, with a Range header when partial bytes exist, and appends the body to
	 * the partial file. A 416 with a total no larger than the partial file means the file is
	 * already complete. Other 416s, and 200 replies to a range request, restart from zero. A
	 * resume needs 206 and a fresh start needs 200, and size limits are enforced before and during
	 * the write.
	 */
	private static long downloadJarAttempt(File partialFile) throws IOException {
		prepareDownloadTarget(partialFile, true);
		long bytesAlreadyDownloaded = partialFile.exists() ? partialFile.length() : 0L;
		// A partial file already over the cap is deleted before failing, so the next attempt
		// starts from zero.
		if (bytesAlreadyDownloaded > MAX_CLIENT_JAR_BYTES) {
			resetPartialDownload(partialFile);
			throw new IOException("Existing partial client download exceeds maximum allowed size: " + bytesAlreadyDownloaded);
		}

		HttpsURLConnection connection = null;
		try {
			connection = openHttpsConnection(CLIENT_DOWNLOAD_JAR_URL);
			connection.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(DOWNLOAD_READ_TIMEOUT_MS);
			// Identity encoding keeps the byte offsets in Range and Content-Range in line with the
			// bytes written to disk.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Connection", "close");
			connection.setUseCaches(false);
			if (bytesAlreadyDownloaded > 0L) {
				connection.setRequestProperty("Range", "bytes=" + bytesAlreadyDownloaded + "-");
			}

			int responseCode = connection.getResponseCode();
			if (bytesAlreadyDownloaded > 0L && responseCode == 416) {
				long totalFromRange = parseTotalBytesFromContentRange(connection.getHeaderField("Content-Range"));
				if (totalFromRange > 0L && bytesAlreadyDownloaded >= totalFromRange) {
					if (totalFromRange > MAX_CLIENT_JAR_BYTES) {
						resetPartialDownload(partialFile);
						throw new IOException("Remote client size exceeds maximum allowed size: " + totalFromRange);
					}
					return totalFromRange;
				}
				// Otherwise the partial data cannot be resumed, so it is deleted and this attempt
				// fails; the next attempt starts from zero.
				resetPartialDownload(partialFile);
				throw new IOException("Resume range is no longer valid (HTTP 416), restarting download");
			}

			// The server ignored the Range header and sent the whole file, so the partial data is
			// discarded and writing restarts at offset 0.
			if (bytesAlreadyDownloaded > 0L && responseCode == HttpURLConnection.HTTP_OK) {
				resetPartialDownload(partialFile);
				bytesAlreadyDownloaded = 0L;
			} else if (bytesAlreadyDownloaded > 0L && responseCode != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("Resume download failed: expected 206 but got " + responseCode);
			} else if (bytesAlreadyDownloaded == 0L && responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Unexpected HTTP response: " + responseCode + " " + connection.getResponseMessage());
			}

			// The size is checked before writing, so an oversized file is refused without being
			// downloaded.
			long expectedTotalBytes = resolveExpectedTotalBytes(connection, responseCode, bytesAlreadyDownloaded);
			if (expectedTotalBytes > MAX_CLIENT_JAR_BYTES) {
				resetPartialDownload(partialFile);
				throw new IOException("Remote client size exceeds maximum allowed size: " + expectedTotalBytes);
			}
			appendResponseToPartialFile(connection, partialFile, bytesAlreadyDownloaded, expectedTotalBytes);
			return expectedTotalBytes;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Writes the body starting at offset bytesAlreadyDownloaded and updates the status text as it
	 * goes. Read timeouts are absorbed until no data has arrived for 8 s, then an IOException ends
	 * the attempt; going past 512 MiB also throws. Data already written stays on disk for the next
	 * attempt.
	 */
	private static void appendResponseToPartialFile(
			HttpsURLConnection connection,
			File partialFile,
			long bytesAlreadyDownloaded,
			long expectedTotalBytes
	) throws IOException {
		try (InputStream is = new BufferedInputStream(connection.getInputStream());
			 RandomAccessFile partialOutput = new RandomAccessFile(partialFile, "rw")) {
			// Seeking to the old length appends without truncating. After a restart the offset is
			// 0, on a new empty file.
			partialOutput.seek(bytesAlreadyDownloaded);
			byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
			long totalBytesDownloaded = bytesAlreadyDownloaded;
			long lastProgressAtMs = System.currentTimeMillis();
			long lastSpeedSampleAtMs = lastProgressAtMs;
			long lastSpeedSampleBytes = totalBytesDownloaded;
			double speedMbPerSecond = 0.0;
			long lastUiUpdate = 0L;
			int lastProgress = -1;

			while (true) {
				int readBytes;
				try {
					readBytes = is.read(buffer);
				} catch (SocketTimeoutException timeout) {
					long stalledForMs = System.currentTimeMillis() - lastProgressAtMs;
					if (expectedTotalBytes > 0L) {
						// The status is refreshed with speed 0 during a stall; 50 of 200 MiB shows
						// 25%.
						int progress = (int) Math.min(100L, (totalBytesDownloaded * 100L) / expectedTotalBytes);
						frame.setLoadingText(buildDownloadProgressText(progress, totalBytesDownloaded, expectedTotalBytes, 0.0));
					} else {
						frame.setLoadingText(buildDownloadProgressTextUnknownTotal(totalBytesDownloaded, 0.0));
					}
					if (stalledForMs >= DOWNLOAD_STALL_BEFORE_RETRY_MS) {
						throw new IOException("Download stalled for " + stalledForMs + "ms", timeout);
					}
					continue;
				}

				if (readBytes == -1) {
					break;
				}

				partialOutput.write(buffer, 0, readBytes);
				totalBytesDownloaded += readBytes;
				if (totalBytesDownloaded > MAX_CLIENT_JAR_BYTES) {
					throw new IOException("Client download exceeded maximum allowed size: " + totalBytesDownloaded);
				}
				long now = System.currentTimeMillis();
				lastProgressAtMs = now;

				long sampleElapsedMs = Math.max(1L, now - lastSpeedSampleAtMs);
				long sampleBytes = totalBytesDownloaded - lastSpeedSampleBytes;
				// Instant speed over the sample window: 1 MiB in 500 ms is 2.0 MiB/s. The elapsed
				// time is at least 1 ms so the division never uses zero.
				double instantSpeed = (sampleBytes / (1024d * 1024d)) / (sampleElapsedMs / 1000d);
				// Exponential smoothing that gives the new sample a weight of 0.35, so a speed of
				// 4.0 followed by 6.0 gives 4.7.
				speedMbPerSecond = speedMbPerSecond <= 0.0
						? instantSpeed
						: (speedMbPerSecond * 0.65d) + (instantSpeed * 0.35d);
				// The sample window restarts after 400 ms or 128 KiB, so the instant speed
				// reflects recent throughput rather than the whole download.
				if (sampleElapsedMs >= 400L || sampleBytes >= 128L * 1024L) {
					lastSpeedSampleAtMs = now;
					lastSpeedSampleBytes = totalBytesDownloaded;
				}

				if (expectedTotalBytes > 0L) {
					int progress = (int) Math.min(100L, (totalBytesDownloaded * 100L) / expectedTotalBytes);
					// The UI updates when the percentage changes or every 250 ms, and every 500 ms
					// when the total is unknown.
					if (progress != lastProgress || now - lastUiUpdate >= 250L) {
						frame.setLoadingText(buildDownloadProgressText(progress, totalBytesDownloaded, expectedTotalBytes, speedMbPerSecond));
						lastUiUpdate = now;
						lastProgress = progress;
					}
				} else {
					if (now - lastUiUpdate >= 500L) {
						frame.setLoadingText(buildDownloadProgressTextUnknownTotal(totalBytesDownloaded, speedMbPerSecond));
						lastUiUpdate = now;
					}
				}
			}
		}
	}

	/**
	 * 52428800 of 209715200 bytes at 4.7 gives Downloading client... (25%) (50/200MB - 4.7mb/s).
	 */
	private static String buildDownloadProgressText(int progress, long downloadedBytes, long totalBytes, double speedMbPerSecond) {
		double downloadedMb = downloadedBytes / (1024d * 1024d);
		double totalMb = totalBytes / (1024d * 1024d);
		return "Downloading client... ("
				+ progress
				+ "%) ("
				+ formatMb(downloadedMb)
				+ "/"
				+ formatMb(totalMb)
				+ "MB"
				+ " - "
				+ formatMbPerSecond(speedMbPerSecond)
				+ "mb/s)";
	}

	private static String buildDownloadProgressTextUnknownTotal(long downloadedBytes, double speedMbPerSecond) {
		double downloadedMb = downloadedBytes / (1024d * 1024d);
		return "Downloading client... ("
				+ formatMb(downloadedMb)
				+ "MB"
				+ " - "
				+ formatMbPerSecond(speedMbPerSecond)
				+ "mb/s)";
	}

	/**
	 * Values of 10 or more print without decimals and smaller ones with one decimal, so 9.96
	 * prints as 10.0 and 12.4 as 12.
	 */
	private static String formatMb(double valueMb) {
		if (valueMb >= 10d) {
			return String.format(Locale.ENGLISH, "%.0f", valueMb);
		}
		return String.format(Locale.ENGLISH, "%.1f", valueMb);
	}

	/**
	 * Negative speeds print as 0.0.
	 */
	private static String formatMbPerSecond(double speedMbPerSecond) {
		double safeSpeed = Math.max(0d, speedMbPerSecond);
		if (safeSpeed >= 10d) {
			return String.format(Locale.ENGLISH, "%.0f", safeSpeed);
		}
		return String.format(Locale.ENGLISH, "%.1f", safeSpeed);
	}

	/**
	 * For 206, prefers the total after the slash in Content-Range; otherwise it adds
	 * Content-Length to the partial length, so 1000 on disk plus 4000 returned gives 5000. For 200
	 * it uses Content-Length. It returns -1 when nothing usable is present.
	 */
	private static long resolveExpectedTotalBytes(HttpsURLConnection connection, int responseCode, long bytesAlreadyDownloaded) {
		long contentLength = connection.getContentLengthLong();

		if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
			String contentRange = connection.getHeaderField("Content-Range");
			long totalFromRange = parseTotalBytesFromContentRange(contentRange);
			if (totalFromRange > 0L) {
				return totalFromRange;
			}
			if (contentLength > 0L) {
				return bytesAlreadyDownloaded + contentLength;
			}
			return -1L;
		}

		return contentLength > 0L ? contentLength : -1L;
	}

	private static long parseTotalBytesFromContentRange(String contentRange) {
		if (contentRange == null || contentRange.trim().isEmpty()) {
			return -1L;
		}

		int slashIndex = contentRange.lastIndexOf('/');
		if (slashIndex < 0 || slashIndex + 1 >= contentRange.length()) {
			return -1L;
		}

		String totalPart = contentRange.substring(slashIndex + 1).trim();
		if ("*".equals(totalPart)) {
			return -1L;
		}

		try {
			return Long.parseLong(totalPart);
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	/**
	 * Tries an atomic move that replaces the target, and falls back to a plain replacing move when
	 * the file system cannot move atomically.
	 */
	private static void moveReplace(Path source, Path target) throws IOException {
		try {
			Files.move(source, target,
					StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Checks the partial file again, clears the target name, then moves the verified partial file
	 * into place as the new client JAR.
	 */
	private static void promotePartialDownload(File partialFile, File outputFile) throws IOException {
		ensureRegularFileNoFollow(partialFile, "partial client download");
		prepareDownloadTarget(outputFile, false);
		if (!partialFile.exists()) {
			throw new FileNotFoundException("Partial download file not found: " + partialFile.getAbsolutePath());
		}

		moveReplace(partialFile.toPath(), outputFile.toPath());
	}

	/**
	 * Marks the file hidden through the DOS attribute view where the file system has one.
	 * Otherwise, on macOS, it runs chflags hidden and waits at most 2 s. Links and missing files
	 * are skipped, and any failure is ignored.
	 */
	private static void hideFileBestEffort(File file) {
		if (file == null) {
			return;
		}

		Path path = file.toPath();
		try {
			if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) {
				return;
			}
		} catch (Exception ignored) {
			return;
		}

		try {
			DosFileAttributeView dosView = Files.getFileAttributeView(path, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
			// A null view means the file system has no DOS attributes, so the macOS route is tried
			// next.
			if (dosView != null) {
				dosView.setHidden(true);
				return;
			}
		} catch (Exception e) {
			System.err.println("Failed to set hidden file attribute for " + file.getAbsolutePath() + ": " + e.getMessage());
		}

		if (!Misc.isMac()) {
			return;
		}

		try {
			ProcessBuilder processBuilder = new ProcessBuilder("chflags", "hidden", file.getAbsolutePath());
			processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
			Process process = processBuilder.start();
			if (!process.waitFor(2, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception ignored) {
			// Best effort only. Hiding is not required for launching.
		}
	}

	/**
	 * Deletes the partial file and throws only if it still exists after the delete attempt.
	 */
	private static void resetPartialDownload(File partialFile) throws IOException {
		if (partialFile == null) {
			return;
		}

		if (!Files.deleteIfExists(partialFile.toPath()) && partialFile.exists()) {
			throw new IOException("Failed to reset partial file: " + partialFile.getAbsolutePath());
		}
	}

	/**
	 * Deletes the file and reports either deleted_untrusted_client or
	 * delete_untrusted_client_failed, with the reason. A missing file is skipped without a report.
	 */
	private static void deleteUntrustedClient(File clientFile, String reason) {
		if (clientFile == null) {
			return;
		}

		if (!clientFile.exists()) {
			return;
		}

		if (!clientFile.delete() && clientFile.exists()) {
			reportLauncherIssueAsync(
					"delete_untrusted_client_failed",
					"Failed to delete untrusted client. reason=" + reason + ", path=" + clientFile.getAbsolutePath(),
					null
			);
			return;
		}

		reportLauncherIssueAsync(
				"deleted_untrusted_client",
				"Deleted untrusted local client. reason=" + reason + ", path=" + clientFile.getAbsolutePath(),
				null
		);
	}

	/**
	 * Waits 1500 ms times 2^(attempt-1), with the exponent capped at 4: attempt 2 waits 3 s,
	 * attempt 3 waits 6 s, attempt 4 waits 12 s, and attempt 5 onward waits 24 s. An interrupt
	 * ends the wait early and keeps the flag set.
	 */
	private static void sleepBeforeRetry(int attempt) {
		long delay = DOWNLOAD_RETRY_BASE_DELAY_MS * (1L << Math.min(attempt - 1, 4));
		try {
			Thread.sleep(delay);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Shows the message and ends the JVM, so any return statement a caller places after this call
	 * is never reached.
	 */
	private static void showFatalMessageAndExit(String message, int exitCode) {
		Misc.sendMessage(message);
		System.exit(exitCode);
	}

	/**
	 * Uploads every uncaught exception. Once a default handler is set, uncaught exceptions come
	 * here instead of the thread group's default stack-trace printing, and this handler does not
	 * print them.
	 */
	private static void installGlobalErrorReporting() {
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			String threadName = thread == null ? "unknown" : thread.getName();
			reportLauncherIssueAsync("uncaught_exception", "Uncaught exception on thread: " + threadName, throwable);
		});
	}

	/**
	 * Builds the report on the calling thread, so it captures the launch log as it is now, then
	 * uploads it on a daemon thread so the caller never waits on the network. Daemon threads do
	 * not keep the JVM alive, so a report started just before System.exit may not finish. A blank
	 * key becomes unknown_issue.
	 */
	public static void reportLauncherIssueAsync(String issueKey, String details, Throwable throwable) {
		String resolvedIssueKey = issueKey == null || issueKey.trim().isEmpty() ? "unknown_issue" : issueKey.trim();
		String payloadText = buildLauncherErrorReportText(resolvedIssueKey, details, throwable);
		Thread uploader = new Thread(
				() -> uploadLauncherErrorReport(resolvedIssueKey, payloadText),
				"launcher-error-report-upload"
		);
		uploader.setDaemon(true);
		uploader.start();
	}

	/**
	 * Builds a plain key=value report with environment details, the given details, the throwable's
	 * text and up to 16 KiB of the latest launch log. Control characters other than CR, LF and tab
	 * are removed, and the result is cut to 64 KiB of UTF-8.
	 */
	private static String buildLauncherErrorReportText(String issueKey, String details, Throwable throwable) {
		StringBuilder sb = new StringBuilder();
		sb.append("issue_key=").append(issueKey).append('\n');
		sb.append("timestamp=").append(ZonedDateTime.now().format(LAUNCH_LOG_TIME_FORMAT)).append('\n');
		sb.append("launcherVersion=").append(VERSION).append('\n');
		sb.append("osName=").append(System.getProperty("os.name")).append('\n');
		sb.append("osVersion=").append(System.getProperty("os.version")).append('\n');
		sb.append("osArch=").append(System.getProperty("os.arch")).append('\n');
		sb.append("javaVersion=").append(System.getProperty("java.version")).append('\n');
		sb.append("javaVendor=").append(System.getProperty("java.vendor")).append('\n');
		sb.append("javaHome=").append(System.getProperty("java.home")).append('\n');
		sb.append("userDir=").append(System.getProperty("user.dir")).append('\n');
		sb.append("bundledJavaHome=").append(javaLoc == null ? "n/a" : javaLoc.getAbsolutePath()).append('\n');
		sb.append("javaBinary=").append(Misc.getJavaBinaryLocation()).append('\n');
		sb.append("clientFolder=").append(clientFolderPath.getAbsolutePath()).append('\n');
		sb.append("details=").append(details == null ? "n/a" : details).append('\n');
		sb.append('\n');

		if (throwable != null) {
			sb.append("throwable:\n");
			sb.append(Misc.getExceptionString(throwable)).append('\n');
		}

		File launchLogFile = getGameLauncherLogFile();
		sb.append("latest_launch_log_path=").append(launchLogFile.getAbsolutePath()).append('\n');
		if (Files.isRegularFile(launchLogFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			try {
				sb.append("latest_launch_log:\n");
				sb.append(readLogTextFileLimited(launchLogFile, MAX_LAUNCH_LOG_READ_BYTES));
			} catch (Exception e) {
				sb.append("failed_to_read_launch_log=").append(e.getMessage()).append('\n');
			}
		} else {
			sb.append("latest_launch_log_missing=true").append('\n');
		}

		String sanitized = sanitizeErrorReportText(sb.toString());
		return trimUtf8ToMaxBytes(sanitized, ERROR_REPORT_MAX_ERROR_TEXT_BYTES);
	}

	/**
	 * POSTs the report as the single form field error_text, with a fixed body length. Success
	 * needs HTTP 200 and a body of ok in any case. Failures and exceptions only go to stderr, so a
	 * failed upload never triggers another report.
	 */
	private static void uploadLauncherErrorReport(String issueKey, String payloadText) {
		HttpsURLConnection connection = null;
		try {
			String encodedBody = "error_text=" + URLEncoder.encode(payloadText, StandardCharsets.UTF_8.toString());
			byte[] bodyBytes = encodedBody.getBytes(StandardCharsets.UTF_8);

			connection = openHttpsConnection(ERROR_REPORT_URL);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(ERROR_REPORT_CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(ERROR_REPORT_READ_TIMEOUT_MS);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestProperty("Accept", "text/plain");
			connection.setRequestProperty("Connection", "close");
			// Fixed-length streaming sends the body without buffering and sets Content-Length from
			// the encoded byte count.
			connection.setFixedLengthStreamingMode(bodyBytes.length);

			try (OutputStream os = connection.getOutputStream()) {
				os.write(bodyBytes);
			}

			int responseCode = connection.getResponseCode();
			String responseBody = readConnectionResponseBody(connection);
			boolean ok = responseCode == HttpURLConnection.HTTP_OK && "ok".equalsIgnoreCase(responseBody.trim());
			if (!ok) {
				System.err.println("Launcher error report upload failed. issueKey=" + issueKey
						+ ", url=" + ERROR_REPORT_URL
						+ ", requestBytes=" + bodyBytes.length
						+ ", responseCode=" + responseCode
						+ ", responsePreview=" + previewForLog(responseBody, ERROR_REPORT_RESPONSE_PREVIEW_CHARS));
			}
		} catch (Exception e) {
			System.err.println("Launcher error report upload exception. issueKey=" + issueKey
					+ ", url=" + ERROR_REPORT_URL
					+ ", error=" + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Removes control characters except CR, LF and tab, so a NUL or ESC character disappears while
	 * line breaks stay.
	 */
	private static String sanitizeErrorReportText(String value) {
		if (value == null) {
			return "";
		}
		return value.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "");
	}

	/**
	 * Keeps whole code points until the next one would go past maxBytes, so no UTF-8 sequence or
	 * surrogate pair is split. With maxBytes 4, aé€ (1+2+3 bytes) becomes aé.
	 */
	private static String trimUtf8ToMaxBytes(String value, int maxBytes) {
		if (value == null) {
			return "";
		}

		byte[] full = value.getBytes(StandardCharsets.UTF_8);
		if (full.length <= maxBytes) {
			return value;
		}

		StringBuilder out = new StringBuilder();
		int used = 0;
		for (int i = 0; i < value.length(); ) {
			int codePoint = value.codePointAt(i);
			String cpString = new String(Character.toChars(codePoint));
			int cpBytes = cpString.getBytes(StandardCharsets.UTF_8).length;
			if (used + cpBytes > maxBytes) {
				break;
			}
			out.append(cpString);
			used += cpBytes;
			i += Character.charCount(codePoint);
		}
		return out.toString();
	}

	/**
	 * Reads at most 4 KiB, from the error stream for 4xx/5xx and from the input stream otherwise.
	 * Any failure, or a missing stream, gives an empty string.
	 */
	private static String readConnectionResponseBody(HttpsURLConnection connection) {
		if (connection == null) {
			return "";
		}

		InputStream responseStream = null;
		try {
			int responseCode = connection.getResponseCode();
			responseStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		} catch (Exception ignored) {
		}

		if (responseStream == null) {
			return "";
		}

		try {
			return readUtf8TextLimited(responseStream, MAX_CONNECTION_RESPONSE_BYTES);
		} catch (Exception ignored) {
			return "";
		}
	}

	/**
	 * Turns line breaks into spaces, trims, and cuts to maxChars followed by ...; a 100-character
	 * value with a limit of 80 keeps its first 80 characters.
	 */
	private static String previewForLog(String value, int maxChars) {
		if (value == null) {
			return "null";
		}

		String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
		if (normalized.length() <= maxChars) {
			return normalized;
		}

		return normalized.substring(0, Math.max(0, maxChars)) + "...";
	}

	/**
	 * Launch-log form without exit code or output, used for a successful start and for exceptions.
	 */
	private static void writeLatestLaunchLog(File localClient, String[] launchParameters, Exception launchError) {
		writeLatestLaunchLog(localClient, launchParameters, launchError, null, null);
	}

	/**
	 * Overwrites logs/game-launcher.log with one launch's status, paths and parameters, plus the
	 * exit code, error and startup output when given. A non-regular entry at that path is refused.
	 * Failures are printed and reported, never thrown, and buildLauncherErrorReportText later
	 * attaches this file to reports.
	 */
	private static void writeLatestLaunchLog(File localClient, String[] launchParameters, Exception launchError, Integer processExitCode, String startupOutput) {
		File launchLogFile = getGameLauncherLogFile();
		try {
			ensureFileInsideLogsFolder(launchLogFile);
			Path logPath = launchLogFile.toPath();
			if (Files.exists(logPath, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(logPath, LinkOption.NOFOLLOW_LINKS)) {
				throw new IOException("Refusing to write non-regular launch log: " + launchLogFile.getAbsolutePath());
			}

			try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
					Files.newOutputStream(logPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE),
					StandardCharsets.UTF_8
			))) {
				writer.println("timestamp=" + ZonedDateTime.now().format(LAUNCH_LOG_TIME_FORMAT));
				// status is failed whenever launchError is non-null, including a non-zero client
				// exit wrapped in an IOException.
				writer.println("status=" + (launchError == null ? "started" : "failed"));
				writer.println("clientJar=" + (localClient == null ? "n/a" : localClient.getAbsolutePath()));
				writer.println("bundledJavaHome=" + (javaLoc == null ? "n/a" : javaLoc.getAbsolutePath()));
				writer.println("javaBinary=" + Misc.getJavaBinaryLocation());
				writer.println("os=" + System.getProperty("os.name"));
				writer.println("arch=" + System.getProperty("os.arch"));
				writer.println("launchParams=" + Arrays.toString(launchParameters));
				if (processExitCode != null) {
					writer.println("processExitCode=" + processExitCode);
				}
				if (launchError != null) {
					writer.println();
					writer.println("error:");
					writer.println(Misc.getExceptionString(launchError));
				}
				if (startupOutput != null && !startupOutput.trim().isEmpty()) {
					writer.println();
					writer.println("client_startup_output:");
					writer.println(startupOutput);
				}
			}
		} catch (Exception e) {
			System.err.println("Failed to write launch log: " + launchLogFile.getAbsolutePath());
			e.printStackTrace();
			reportLauncherIssueAsync("launch_log_write_failed", "Failed to write launch log: " + launchLogFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Drains the child's merged output on a daemon thread, keeping the first 32 KiB and counting
	 * lines over every byte read. append, getObservedLineCount and getOutput synchronise on the
	 * instance, so the waiting thread sees consistent values while the reader writes.
	 */
	private static final class ClientStartupOutputCapture {
		private final ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(MAX_CLIENT_STARTUP_OUTPUT_BYTES, 8192));
		private final Thread readerThread;
		/**
		 * Set once any bytes are dropped because of the 32 KiB limit; getOutput then adds a
		 * marker.
		 */
		private volatile boolean truncated;
		/**
		 * The line-tracking fields below are only touched inside the synchronized append and
		 * getObservedLineCount.
		 */
		private int observedLineCount;
		private boolean hasBytesSinceLastLineBreak;
		private boolean lastByteWasCarriageReturn;

		private ClientStartupOutputCapture(InputStream inputStream) {
			this.readerThread = new Thread(() -> readBounded(inputStream), "client-startup-output-capture");
			this.readerThread.setDaemon(true);
		}

		/**
		 * Starts the reader before returning, so the pipe is drained from the moment the watch
		 * begins.
		 */
		private static ClientStartupOutputCapture start(InputStream inputStream) {
			ClientStartupOutputCapture capture = new ClientStartupOutputCapture(inputStream);
			capture.readerThread.start();
			return capture;
		}

		/**
		 * Reads until end of stream, which comes when the child closes its output. An IOException
		 * ends reading and keeps what was captured.
		 */
		private void readBounded(InputStream inputStream) {
			if (inputStream == null) {
				return;
			}

			byte[] buffer = new byte[2048];
			try (InputStream in = inputStream) {
				int read;
				while ((read = in.read(buffer)) != -1) {
					append(buffer, read);
				}
			} catch (IOException ignored) {
				// Best effort: whatever was read before the error is kept.
			}
		}

		/**
		 * Lines are counted before the size check, so the 250-line threshold keeps working after
		 * the byte limit is reached. With 100 bytes of room left, a 300-byte chunk stores 100
		 * bytes and sets truncated.
		 */
		private synchronized void append(byte[] buffer, int read) {
			observeLines(buffer, read);
			int remaining = MAX_CLIENT_STARTUP_OUTPUT_BYTES - output.size();
			if (remaining <= 0) {
				truncated = true;
				return;
			}

			int bytesToWrite = Math.min(remaining, read);
			output.write(buffer, 0, bytesToWrite);
			if (bytesToWrite < read) {
				truncated = true;
			}
		}

		/**
		 * hasBytesSinceLastLineBreak tracks an unfinished line. A \r counts a line immediately and
		 * a following \n is not counted again, so \r\n, \r and \n each end exactly one line.
		 */
		private void observeLines(byte[] buffer, int read) {
			for (int i = 0; i < read; i++) {
				byte value = buffer[i];
				if (value == '\n') {
					if (!lastByteWasCarriageReturn) {
						observedLineCount++;
					}
					hasBytesSinceLastLineBreak = false;
					lastByteWasCarriageReturn = false;
				} else if (value == '\r') {
					observedLineCount++;
					hasBytesSinceLastLineBreak = false;
					lastByteWasCarriageReturn = true;
				} else {
					hasBytesSinceLastLineBreak = true;
					lastByteWasCarriageReturn = false;
				}
			}
		}

		/**
		 * Counts an unfinished trailing line, so output abc with no newline already reports one
		 * line and closes the launcher window.
		 */
		private synchronized int getObservedLineCount() {
			return observedLineCount + (hasBytesSinceLastLineBreak ? 1 : 0);
		}

		/**
		 * Waits at most timeoutMs for the reader thread; the only caller passes 1000.
		 */
		private void awaitFinished(long timeoutMs) throws InterruptedException {
			readerThread.join(Math.max(0L, timeoutMs));
		}

		/**
		 * Decodes the kept bytes as UTF-8, limits them to 250 lines and adds a truncation marker
		 * when bytes were dropped. A multi-byte character cut at the 32 KiB boundary decodes as a
		 * replacement character.
		 */
		private synchronized String getOutput() {
			String text = App.trimToMaxLines(
					new String(output.toByteArray(), StandardCharsets.UTF_8),
					App.CLIENT_STARTUP_EXIT_LOG_LINES);
			if (truncated) {
				text += System.lineSeparator() + "... output truncated ...";
			}
			return text;
		}
	}

	/**
	 * Immutable result of the startup watch: exitCode is -1 unless exited is true, and output is
	 * never null.
	 */
	private static final class ClientStartupResult {
		private final boolean exited;
		private final int exitCode;
		private final String output;

		private ClientStartupResult(boolean exited, int exitCode, String output) {
			this.exited = exited;
			this.exitCode = exitCode;
			this.output = output == null ? "" : output;
		}
	}
	
	/**
	 * Creates and shows the frame on the EDT and blocks until that is done, so frame is assigned
	 * before main continues.
	 */
	private static void initializeAndShowLauncherGui() {
		runOnEdtAndWait(() -> {
			frame = new LauncherGui();
			frame.setVisible(true);
			frame.setResizable(false);
			frame.repaint();
		});
	}
	
	/**
	 * Returns the index of the chosen button, 0 or 1, or JOptionPane.CLOSED_OPTION (-1) when the
	 * dialog is closed. The one-element array carries the result out of the lambda.
	 */
	private static int showCorrettoWarningDialog() {
		final Object[] options = {"Download Java 11 Corretto", "Run Anyway"};
		final int[] result = new int[1];
		
		runOnEdtAndWait(() -> {
			result[0] = JOptionPane.showOptionDialog(
				frame,
				"Java 11 Corretto is recommended while running Sample Game JAR.\n\nWithout it, unexpected problems may arise, or the client may not run at all.",
				"Java Version Warning",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				options,
				options[0]
			);
		});
		
		return result[0];
	}
	
	/**
	 * Runs the task on the EDT and waits for it. An interruption, or a failure inside the task, is
	 * rethrown as a RuntimeException whose cause is the task's own exception.
	 */
	private static void runOnEdtAndWait(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted while waiting for EDT", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			throw new RuntimeException("EDT task failed", cause);
		}
	}
}
