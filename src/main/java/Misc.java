/*
 * Static helpers for the launcher: OS detection, choosing the java executable, MD5 file checksums,
 * info dialogs with debug details, finding the newest local client jar, and reading a bounded list
 * of extra JVM options from a file. To choose java, getJavaBinaryLocation uses App.javaLoc when
 * App reports it as the built-in home. Otherwise it searches for a Java 11 Corretto install, first
 * through environment variables on Windows and then through well-known install folders. If none is
 * found, it falls back to App.javaLoc or the running JVM's home. A candidate counts as Corretto 11
 * when its release file, or failing that its path, names both Corretto and version 11.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Misc {
	/**
	 * Read once at class load; a missing property gives an empty string, which leaves all three
	 * flags false.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	private static final long MAX_EXTRA_JAVA_PARAMS_BYTES = 16_384L;
	private static final int MAX_EXTRA_JAVA_PARAMS = 64;
	private static final int MAX_EXTRA_JAVA_PARAM_LENGTH = 256;
	private static final long MAX_JAVA_RELEASE_FILE_BYTES = 16_384L;
	public static final boolean IS_WINDOWS = OS.contains("win");
	public static final boolean IS_MAC = OS.contains("mac");
	public static final boolean IS_UNIX = OS.contains("nix") || OS.contains("nux") || OS.contains("aix");

	public static int getUnixTime() {
		// Seconds since the epoch, narrowed to int.
		return (int) (System.currentTimeMillis() / 1000L);
	}
	
	public static boolean isWindows() {
		return IS_WINDOWS;
	}
	
	public static boolean isLinux() {
		return IS_UNIX;
	}
	
	public static boolean isMac() {
		return IS_MAC;
	}
	
	public static String getJavaBinaryLocation() {
		File javaHome;
		// A built-in home is used directly, and no Corretto search happens.
		if (App.isBuiltInJavaHome(App.javaLoc)) {
			javaHome = App.javaLoc;
		} else {
			// Prefer a real Amazon Corretto 11 install, regardless of Java's default JRE.
			String correttoPath = findCorretto11Path();
			if (correttoPath != null) {
				return correttoPath;
			}
			
			// Fallback order: App.javaLoc if set, otherwise the running JVM's java.home.
			javaHome = App.javaLoc != null ? App.javaLoc : new File(System.getProperty("java.home"));
		}
		// E.g. a home of C:\jre gives C:\jre\bin\java.exe on Windows; a home of /opt/jre gives
		// /opt/jre/bin/java elsewhere.
		return new File(new File(javaHome, "bin"), "java" + (isWindows() ? ".exe" : "")).getPath();
	}
	
	public static String findCorretto11Path() {
		// Returns the absolute path of a validated java executable, or null when none is found or
		// the OS is not recognized.
		if (isWindows()) {
			return findWindowsCorretto11Path();
		} else if (isMac()) {
			String[] possiblePaths = new String[]{
				System.getProperty("user.home") + "/Library/Java/JavaVirtualMachines/",
				"/Library/Java/JavaVirtualMachines/"
			};
			
			return findJavaInPossiblePaths(possiblePaths, "Contents/Home/bin/java",
				"corretto-11", "amazon-corretto-11", "jdk-11");
		} else if (isLinux()) {
			String[] possiblePaths = new String[]{
				"/usr/lib/jvm/",
				"/usr/java/"
			};
			
			return findJavaInPossiblePaths(possiblePaths, "bin/java",
				"java-11", "corretto-11", "jdk-11");
		}
		
		return null;
	}
	
	private static String findWindowsCorretto11Path() {
		// Variables are checked in the listed order, and the first that points at a valid install
		// wins.
		String javaFromEnvironment = findCorretto11FromJavaHomes(
			"CORRETTO_HOME",
			"AMAZON_CORRETTO_HOME",
			"JAVA_HOME",
			"JDK_HOME");
		if (javaFromEnvironment != null) {
			return javaFromEnvironment;
		}

		// Entries are null when their variable is unset; findJavaInPossiblePaths skips null and
		// blank entries.
		String[] possiblePaths = new String[]{
			appendPath(System.getenv("ProgramW6432"), "Amazon Corretto"),
			appendPath(System.getenv("ProgramFiles"), "Amazon Corretto"),
			appendPath(System.getenv("ProgramFiles(x86)"), "Amazon Corretto"),
			"C:\\Program Files\\Amazon Corretto\\",
			"C:\\Program Files (x86)\\Amazon Corretto\\",
			appendPath(System.getenv("LOCALAPPDATA"), "Programs\\Amazon Corretto"),
			appendPath(System.getProperty("user.home"), ".jdks")
		};

		return findJavaInPossiblePaths(possiblePaths, "bin/java.exe",
			"jdk11", "corretto-11", "amazon-corretto-11");
	}

	/**
	 * Each variable may name a Java home, its bin directory or the java binary itself.
	 */
	private static String findCorretto11FromJavaHomes(String... environmentVariableNames) {
		if (environmentVariableNames == null) {
			return null;
		}

		for (String variableName : environmentVariableNames) {
			String value = System.getenv(variableName);
			String javaPath = validateCorretto11JavaHomePath(value, isWindows() ? "bin/java.exe" : "bin/java");
			if (javaPath != null) {
				return javaPath;
			}
		}

		return null;
	}
	
	/**
	 * For each existing base folder, every child whose lowercased name starts with any prefix is
	 * probed at child/javaSuffix, and the first that passes validation is returned. listFiles
	 * gives no fixed order, so when several children match, which one wins is not fixed.
	 */
	private static String findJavaInPossiblePaths(String[] possiblePaths, String javaSuffix, String... versionPrefixes) {
		for (String path : possiblePaths) {
			if (path == null || path.trim().isEmpty()) {
				continue;
			}
			
			File file = new File(path);
			if (file.exists()) {
				File[] subFiles = file.listFiles();
				if (subFiles != null) {
					for (File subFile : subFiles) {
						String subFileName = subFile.getName().toLowerCase(Locale.ENGLISH);
						for (String versionPrefix : versionPrefixes) {
							if (subFileName.startsWith(versionPrefix.toLowerCase(Locale.ENGLISH))) {
								File javaLoc = new File(subFile, javaSuffix);
								String javaPath = validateCorretto11JavaBinary(javaLoc);
								if (javaPath != null) {
									return javaPath;
								}
							}
						}
					}
				}
			}
		}
		
		return null;
	}

	private static String validateCorretto11JavaHomePath(String javaHomePath, String javaSuffix) {
		if (javaHomePath == null || javaHomePath.trim().isEmpty()) {
			return null;
		}

		File candidate = new File(javaHomePath.trim());
		// A path to the binary itself is validated directly.
		if (candidate.isFile()) {
			return validateCorretto11JavaBinary(candidate);
		}

		// E.g. a value of C:\jdk\bin becomes C:\jdk, so the bin suffix is not doubled.
		if ("bin".equalsIgnoreCase(candidate.getName())) {
			candidate = candidate.getParentFile();
		}

		if (candidate == null) {
			return null;
		}

		return validateCorretto11JavaBinary(new File(candidate, javaSuffix));
	}

	private static String validateCorretto11JavaBinary(File javaBinary) {
		if (javaBinary == null || !javaBinary.exists() || !javaBinary.isFile()) {
			return null;
		}

		File binDir = javaBinary.getParentFile();
		// The Java home is taken as two levels above the binary (home/bin/java).
		File javaHome = binDir == null ? null : binDir.getParentFile();
		if (!isAmazonCorretto11JavaHome(javaHome)) {
			return null;
		}

		return javaBinary.getAbsolutePath();
	}

	private static boolean isAmazonCorretto11JavaHome(File javaHome) {
		if (javaHome == null || !javaHome.exists() || !javaHome.isDirectory()) {
			return false;
		}

		File releaseFile = new File(javaHome, "release");
		// The release file is read whole only when it is at most 16 KiB; if it is missing or
		// larger, the path check below decides.
		if (releaseFile.exists() && releaseFile.isFile() && releaseFile.length() <= MAX_JAVA_RELEASE_FILE_BYTES) {
			try {
				String releaseText = new String(Files.readAllBytes(releaseFile.toPath()), StandardCharsets.UTF_8)
					.toLowerCase(Locale.ENGLISH);
				// A readable release file gives the final answer; the path checks run only when
				// the file is absent, oversized or unreadable.
				return containsJava11Version(releaseText)
					&& (releaseText.contains("amazon") || releaseText.contains("corretto"));
			} catch (IOException ignored) {
				// Fall through to path checks.
			}
		}

		// Backslashes become slashes so the "/jdk-11"-style checks also match Windows paths; e.g.
		// "/opt/corretto-11" contains both "corretto" and "/corretto-11" and passes.
		String path = javaHome.getAbsolutePath().replace('\\', '/').toLowerCase(Locale.ENGLISH);
		boolean amazonCorrettoPath = path.contains("amazon corretto")
			|| path.contains("amazon-corretto")
			|| path.contains("corretto");
		boolean java11Path = path.contains("/jdk11")
			|| path.contains("/jdk-11")
			|| path.contains("/corretto-11")
			|| path.contains("/amazon-corretto-11");
		return amazonCorrettoPath && java11Path;
	}

	private static boolean containsJava11Version(String releaseText) {
		// Matches quoted and unquoted keys in the lowercased text, e.g. a line
		// JAVA_VERSION="11.0.1" becomes java_version="11.0.1" and matches the first test.
		return releaseText.contains("java_version=\"11")
			|| releaseText.contains("java_version=11")
			|| releaseText.contains("semantic_version=\"11")
			|| releaseText.contains("semantic_version=11");
	}

	private static String appendPath(String basePath, String childPath) {
		// A null result for a missing base is skipped later by findJavaInPossiblePaths.
		if (basePath == null || basePath.trim().isEmpty()) {
			return null;
		}
		return new File(basePath, childPath).getAbsolutePath();
	}
	
	private static byte[] createChecksum(String filename) throws Exception {
		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;
		
		// The file is read in 1 KiB chunks into the digest until read returns -1 at end of stream.
		try (InputStream fis = new FileInputStream(filename)) {
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
		}
		
		return complete.digest();
	}
	
	public static String getMD5Checksum(File file) throws Exception {
		byte[] b = createChecksum(file.getAbsolutePath());
		StringBuilder result = new StringBuilder();

		for (byte value : b) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so each
			// byte becomes two zero-padded lowercase hex digits: 0x0a gives 0x10a, then "10a",
			// then "0a".
			result.append(Integer.toString((value & 0xff) + 0x100, 16).substring(1));
		}

		return result.toString();
	}

	public static void sendMessage(String infoMessage) {
		// Reported before the dialog opens, because showing the dialog blocks this thread.
		App.reportLauncherIssueAsync("launcher_popup_message", infoMessage, null);

		Runnable showDialog = () -> JOptionPane.showMessageDialog(
			null,
			infoMessage + "\n" + getDebugMessage(),
			"Launcher Info (V:1.3)",
			JOptionPane.INFORMATION_MESSAGE
		);

		// invokeAndWait cannot be called from the event dispatch thread, so on that thread the
		// dialog runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			showDialog.run();
			return;
		}

		try {
			SwingUtilities.invokeAndWait(showDialog);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the dialog is still shown on the calling thread,
			// so the message is not lost.
			Thread.currentThread().interrupt();
			showDialog.run();
		} catch (InvocationTargetException e) {
			// The dialog itself threw on the event thread; it is tried once more on the calling
			// thread.
			showDialog.run();
		}
	}
	
	public static String getExceptionString(Throwable exception) {
		// Returns the full printed stack trace, or the text "null" for no exception.
		if (exception == null) {
			return "null";
		}
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		exception.printStackTrace(pw);
		return sw.toString();
	}

	public static String getDebugMessage() {
		// Built into every dialog, so a missing client folder yields "n/a" instead of an
		// exception.
		File localJar = getLatestLocalClientQuietly();
		String localJarPath = localJar == null ? "n/a" : localJar.getAbsolutePath();
		return "Java: " + System.getProperty("java.version") + " (" + System.getProperty("os.name") + ")"
			+ "\nClient: " + localJarPath
			+ "\nBinary: " + getJavaBinaryLocation()
			+ "\n\nIf this error persists, please contact the live chat on https://launcher-home.example/download/ or discord.gg/example-community";
	}

	private static File getLatestLocalClientQuietly() {
		// listFiles returns null when the folder is missing or cannot be listed.
		File[] filesInFolder = App.clientFolderPath.listFiles();
		if (filesInFolder == null) {
			return null;
		}

		File latestJarFile = null;
		long latestJarFileTime = Long.MIN_VALUE;

		for (File fileInFolder : filesInFolder) {
			String fileName = fileInFolder.getName().toLowerCase(Locale.ENGLISH);
			// Only jar files with the expected prefix count, compared case-insensitively.
			if (!fileName.startsWith("roat-rl-") || !fileName.endsWith(".jar")) {
				continue;
			}

			long candidateTime = fileInFolder.lastModified();
			int prefixLength = "roat-rl-".length();
			int suffixStart = fileName.length() - ".jar".length();
			// When the part between prefix and suffix parses as a long, it replaces the
			// modification time as the rank; e.g. a middle part of 1700 ranks the jar as 1700.
			if (suffixStart > prefixLength) {
				try {
					candidateTime = Long.parseLong(fileName.substring(prefixLength, suffixStart));
				} catch (NumberFormatException ignored) {
				}
			}

			// On equal ranks, the file listed earlier is kept.
			if (latestJarFile == null || candidateTime > latestJarFileTime) {
				latestJarFile = fileInFolder;
				latestJarFileTime = candidateTime;
			}
		}

		return latestJarFile;
	}
	
	public static ArrayList<String> readExtraJavaParams(File file) throws Exception {
		ArrayList<String> extraParams = new ArrayList<>();
		
		// A null or missing file gives an empty list, not an error.
		if (file != null && file.exists()) {
			// Symbolic links and non-regular files are rejected without following links, and the
			// oversize check below caps memory use.
			if (Files.isSymbolicLink(file.toPath()) || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
				throw new IOException("Refusing to read custom Java params from non-regular file: " + file.getAbsolutePath());
			}

			long fileSize = Files.size(file.toPath());
			if (fileSize > MAX_EXTRA_JAVA_PARAMS_BYTES) {
				throw new IOException("Custom Java params file is too large: " + fileSize + " bytes");
			}

			try (Scanner sc = new Scanner(file, StandardCharsets.UTF_8)) {
				while (sc.hasNextLine()) {
					String newLine = sc.nextLine().trim();
					// The cap is checked before adding, so at most 64 options are kept and later
					// lines are ignored.
					if (extraParams.size() >= MAX_EXTRA_JAVA_PARAMS) {
						break;
					}

					// Only allow JVM options from this file. Ignore any other content.
					if (newLine.startsWith("-") && newLine.length() <= MAX_EXTRA_JAVA_PARAM_LENGTH) {
						extraParams.add(newLine);
					}
				}
			}
		}

		return extraParams;
	}
}
