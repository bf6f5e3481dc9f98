/*
 * Bootstraps a desktop launcher. It creates a client folder under the user's home, resets an
 * updater log there, and picks a Java binary, preferring a bundled JRE. It then fetches a small
 * JSON manifest over HTTPS that names a launcher JAR URL and its SHA-256. If the local JAR already
 * matches that hash it is started in a child JVM; otherwise the JAR is downloaded to a temp file,
 * checked for size, hash and a signer whose public-key hash equals a pinned value, and moved into
 * place before launch. When no manifest can be had, the existing JAR is still launched after its
 * signature check. Each fatal path shows a blocking dialog, starts a background upload of the log
 * text, and exits with its own code from 2 to 5.
 */
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;

/**
 * All members are static and every field is a constant, so each step recomputes its paths from
 * system properties such as user.home rather than sharing mutable state.
 */
public class LauncherUpdater {
    /**
     * Fetched with redirects disabled in openHttpsConnection, so the endpoint must answer 200
     * directly; any other status makes fetchManifest return null and the local launcher is used
     * instead.
     */
    private static final String MANIFEST_URL = "https://launcher-update.example/launcher_update/manifest.json";
    private static final String DOWNLOAD_HELP_URL = "https://downloads.example/download/";
    /**
     * Receives a form POST with a single error_text field; only an HTTP 200 whose body trims to
     * ok, in any letter case, counts as delivered.
     */
    private static final String STARTUP_FAILURE_LOG_UPLOAD_URL = "https://log-upload.example/launcher_logs.php";

    /**
     * getClientFolder places this under user.home; the launcher JAR, its .download temp file and
     * the logs folder must all sit directly inside it, which the ensure* checks enforce by
     * comparing canonical parent paths.
     */
    private static final String LOCAL_CLIENT_FOLDER_NAME = "rpkzclient";
    private static final String LOCAL_LAUNCHER_FILE_NAME = "RoatPkzLauncher.jar";
    private static final String LOG_FOLDER_NAME = "logs";
    private static final String UPDATER_LOG_FILE_NAME = "launcher-updater.log";
    /**
     * Both properties are passed to the child JVM as -D flags; the Java-home one is added only
     * when deriveJavaHomeFromBinary yields a path rather than n/a.
     */
    private static final String LAUNCHED_BY_UPDATER_PROPERTY = "roatpkz.launcher.launched_by_updater";
    private static final String UPDATER_SELECTED_JAVA_HOME_PROPERTY = "roatpkz.launcher.updater_selected_java_home";

    /**
     * The manifest request and the JAR download share these limits; a URLConnection read timeout
     * bounds each blocking read, not the whole transfer, so a slow but steady download is not cut
     * off.
     */
    private static final int NETWORK_CONNECT_TIMEOUT_MS = 3000;
    private static final int NETWORK_READ_TIMEOUT_MS = 3000;
    /**
     * The log upload gets longer limits than the manifest and download requests.
     */
    private static final int LOG_UPLOAD_CONNECT_TIMEOUT_MS = 5000;
    private static final int LOG_UPLOAD_READ_TIMEOUT_MS = 8000;
    /**
     * Limits the UTF-8 size of the error text before URL encoding; the encoded POST body can be
     * larger, since each non-ASCII byte becomes a three-character percent escape.
     */
    private static final int LOG_UPLOAD_MAX_ERROR_TEXT_LEN_BYTES = 65536;
    private static final int LOG_UPLOAD_RESPONSE_PREVIEW_CHARS = 200;
    /**
     * Exceeding any of these caps raises IOException rather than truncating: a log file over 64 KB
     * is left out of the upload entirely, and an upload response over 4 KB reads as an empty body.
     */
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;
    private static final int MAX_LOG_READ_BYTES = 64 * 1024;
    private static final int MAX_RESPONSE_BODY_BYTES = 4 * 1024;
    /**
     * 128 MiB, or 134,217,728 bytes, computed in long arithmetic; it is checked against both the
     * declared Content-Length and the bytes actually read.
     */
    private static final long MAX_LAUNCHER_JAR_BYTES = 128L * 1024L * 1024L;
    /**
     * The zone name plus Locale.ENGLISH keeps timestamps in the log and the upload text the same
     * whatever the user's locale.
     */
    private static final DateTimeFormatter LOG_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH);

    // Bundled JRE folder names: jre-64/jre-32 beside the updater on Windows,
    // jre-arm64/jre-x64 on macOS, and jre as a legacy fallback.
    private static final String WINDOWS_JRE_64_FOLDER = "jre-64";
    private static final String WINDOWS_JRE_32_FOLDER = "jre-32";
    /**
     * getPreferredMacJreFolderName picks one of these two from os.arch, and findBundledMacJre
     * tries the other only after every search root has been checked for the preferred one.
     */
    private static final String MAC_JRE_ARM64_FOLDER = "jre-arm64";
    private static final String MAC_JRE_X64_FOLDER = "jre-x64";
    private static final String LEGACY_BUNDLED_JRE_FOLDER = "jre";

    /**
     * Lowercase hex SHA-256 of a signer certificate's DER-encoded public key;
     * containsTrustedLauncherSigner compares it, ignoring case, with the first certificate of each
     * signer's path.
     */
    private static final String TRUSTED_LAUNCHER_SIGNER_PUBLIC_KEY_SHA256 =
            "d53887ec2e09d794cd9641e3ec5b928005ce7c7694136593a1728d9d65533886";

    /**
     * Sets the macOS application name and appearance before any AWT use so they are in place when
     * AWT initialises; any Throwable from the run, Errors included, is logged and ends in exit
     * code 3 after the dialog.
     */
    public static void main(String[] args) {
        System.setProperty("apple.awt.application.name", "Roat Pkz");
        System.setProperty("apple.awt.application.appearance", "system");

        try {
            runUpdater(args);
        } catch (Throwable t) {
            logFailure("LauncherUpdater crashed during startup/execution", t);
            showBlockingMessageWithBackgroundUploadAndExit(
                    "Launcher Updater Error",
                    "Failed to run launcher updater.\n\n"
                            + "Please download the latest client at:\n"
                            + DOWNLOAD_HELP_URL,
                    3,
                    "unhandled_updater_exception"
            );
        }
    }

    /**
     * Three paths launch the local JAR: manifest unavailable, hash already matching, or an update
     * whose installed file re-hashes to the manifest value. The launch step re-checks the
     * signature each time, and the only failure handled here without an exception exits with code
     * 2.
     */
    private static void runUpdater(String[] launcherArgs) throws Exception {
        // The folder must exist before the log is reset; the reset must precede every log() call,
        // because log() appends to the same file and earlier lines would be wiped by the
        // truncation.
        File clientFolder = prepareClientFolder();
        initializeUpdaterLogForRun(clientFolder);

        // Resolving the Java binary can itself log JRE choices and warnings, which is why it comes
        // after the log reset.
        String javaBinary = resolveLauncherJavaBinary();
        File localLauncherJar = new File(clientFolder, LOCAL_LAUNCHER_FILE_NAME);

        logStartupDiagnostics(clientFolder, localLauncherJar, javaBinary, launcherArgs);

        // A null manifest covers every failure: network errors, non-200 status, a body over 16 KB,
        // and any parse or validation failure.
        ManifestData manifest = fetchManifest();

        if (manifest == null) {
            log("Manifest unavailable (network/server issue). Using local launcher.");
            launchLocalLauncherOrFail(localLauncherJar, launcherArgs, javaBinary);
            return;
        }

        // A missing file, a symbolic link or any read error counts as invalid here and leads to a
        // download attempt.
        if (isValidLocalLauncher(localLauncherJar, manifest.sha256)) {
            log("Local launcher is up to date.");
            launchLocalLauncherOrFail(localLauncherJar, launcherArgs, javaBinary);
            return;
        }

        log("Local launcher is missing or outdated. Attempting update...");

        boolean updateSucceeded = downloadAndInstallLauncher(manifest, localLauncherJar);
        // The installed file is hashed again rather than relying on the boolean alone, since the
        // move into place happens after the temp file was checked.
        if (updateSucceeded && isValidLocalLauncher(localLauncherJar, manifest.sha256)) {
            log("Launcher update successful.");
            launchLocalLauncherOrFail(localLauncherJar, launcherArgs, javaBinary);
            return;
        }

        log("Launcher update failed or SHA-256 mismatch after update.");
        showBlockingMessageWithBackgroundUploadAndExit(
                "Launcher Update Required",
                "Launcher SHA-256 does not match and update failed.\n\n"
                        + "Please download the latest client at:\n"
                        + DOWNLOAD_HELP_URL,
                2,
                "launcher_update_failed_or_sha_mismatch"
        );
    }

    /**
     * Returns null instead of throwing on any failure so runUpdater can fall back to the local
     * JAR; the connection is disconnected in finally on every path. Redirects are off, so a 301 or
     * 302 is treated like any other non-200 status.
     */
    private static ManifestData fetchManifest() {
        HttpsURLConnection connection = null;
        try {
            connection = openHttpsConnection(MANIFEST_URL);
            connection.setConnectTimeout(NETWORK_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setUseCaches(false);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                log("Manifest request failed: "
                        + "url=" + MANIFEST_URL
                        + ", httpStatus=" + responseCode
                        + ", responseMessage=" + connection.getResponseMessage()
                        + ", contentType=" + connection.getContentType()
                        + ", contentLength=" + connection.getContentLengthLong());
                return null;
            }

            // The size is checked on raw bytes before UTF-8 decoding: a 16,384-byte body is read,
            // and a 16,385-byte one throws into the catch below.
            String manifestJson = readAllLimited(connection.getInputStream(), MAX_MANIFEST_BYTES);
            ManifestData manifest = parseManifest(manifestJson);
            if (manifest == null) {
                log("Manifest parsing returned null. manifestBytes=" + manifestJson.getBytes(StandardCharsets.UTF_8).length
                        + ", preview=" + previewForLog(manifestJson, 240));
            }
            return manifest;
        } catch (Exception e) {
            logFailure("Failed to fetch manifest from " + MANIFEST_URL
                    + " (connectTimeoutMs=" + NETWORK_CONNECT_TIMEOUT_MS
                    + ", readTimeoutMs=" + NETWORK_READ_TIMEOUT_MS + ")", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Pulls two string fields out with a regex rather than a full JSON parser, so the quoted key
     * followed by a colon and a string counts wherever it appears, and a second occurrence rejects
     * the manifest. It then accepts only a 64-character hex hash and an https launcher URL,
     * returning null with a log line for each rejection.
     */
    private static ManifestData parseManifest(String json) {
        if (json == null || json.trim().isEmpty()) {
            log("Manifest parse failed: empty response body.");
            return null;
        }

        final String launcherUrl;
        final String sha256;
        try {
            launcherUrl = extractJsonStringField(json, "launcher_url");
            sha256 = extractJsonStringField(json, "sha256");
        } catch (IllegalArgumentException e) {
            logFailure("Manifest parse failed", e);
            return null;
        }

        if (launcherUrl == null || sha256 == null) {
            log("Manifest parse failed: required fields missing. launcher_url=" + launcherUrl
                    + ", sha256=" + sha256);
            return null;
        }

        // Normalising before the regex means an uppercase hash with surrounding spaces is accepted
        // and stored lowercase, while 63 or 65 hex digits, or a 0x prefix, fail.
        String normalizedSha = sha256.trim().toLowerCase(Locale.ENGLISH);
        if (!normalizedSha.matches("^[a-f0-9]{64}$")) {
            log("Manifest parse failed: sha256 field has invalid format: " + sha256);
            return null;
        }

        URI launcherUri;
        try {
            // URI.create throws IllegalArgumentException on bad syntax; a relative URL parses but
            // has a null scheme, so it fails the https test below.
            launcherUri = URI.create(launcherUrl.trim());
        } catch (IllegalArgumentException e) {
            logFailure("Manifest parse failed: launcher_url is not a valid URI", e);
            return null;
        }

        if (!"https".equalsIgnoreCase(launcherUri.getScheme())) {
            log("Manifest parse failed: launcher_url must be https: " + launcherUrl);
            return null;
        }

        // The URL is kept as the parsed URI's string form; openHttpsConnection parses it again and
        // checks the scheme once more.
        return new ManifestData(launcherUri.toString(), normalizedSha);
    }

    /**
     * The regular-file test does not follow links, so a symbolic link at the launcher path counts
     * as missing. Both hashes are lowercase hex, but the comparison ignores case anyway.
     */
    private static boolean isValidLocalLauncher(File launcherJar, String expectedSha256) {
        if (launcherJar == null || !isRegularFileNoFollow(launcherJar)) {
            return false;
        }

        try {
            String localSha = sha256OfFile(launcherJar);
            return expectedSha256.equalsIgnoreCase(localSha);
        } catch (Exception e) {
            logFailure("Failed to calculate local launcher SHA-256 for " + safePath(launcherJar), e);
            return false;
        }
    }

    /**
     * Streams the JAR into a sibling .download file, which must be fully written, hash-matched and
     * signature-verified before it replaces the launcher. On any failure the method returns false
     * and the existing launcher is left in place, except that a symbolic link at the launcher path
     * has already been removed by prepareLauncherFileTarget.
     */
    private static boolean downloadAndInstallLauncher(ManifestData manifest, File localLauncherJar) {
        File tempDownload = new File(localLauncherJar.getParentFile(), localLauncherJar.getName() + ".download");
        HttpsURLConnection connection = null;
        try {
            // A stale temp file is removed first because the output stream below opens it with
            // CREATE_NEW, which fails if the file already exists.
            prepareLauncherFileTarget(tempDownload, false);
            // mayExist is true, so an existing regular launcher file is kept until the atomic move
            // replaces it, and a failed download leaves it untouched.
            prepareLauncherFileTarget(localLauncherJar, true);

            connection = openHttpsConnection(manifest.launcherUrl);
            connection.setConnectTimeout(NETWORK_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            // Asks the server to close the connection after this single response rather than
            // keeping it open for reuse.
            connection.setRequestProperty("Connection", "close");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Launcher download failed: HTTP "
                        + responseCode + " " + connection.getResponseMessage());
            }

            // getContentLengthLong returns -1 when the server sends no length, which passes this
            // check; the read loop then enforces the cap on the bytes actually received.
            long contentLength = connection.getContentLengthLong();
            if (contentLength > MAX_LAUNCHER_JAR_BYTES) {
                throw new IOException("Launcher download is too large: " + contentLength + " bytes");
            }

            log("Downloading launcher update from " + manifest.launcherUrl
                    + ", expectedSha256=" + manifest.sha256
                    + ", contentLength=" + contentLength);

            long downloadedBytes = 0L;
            try (InputStream is = new BufferedInputStream(connection.getInputStream());
                 OutputStream os = new BufferedOutputStream(Files.newOutputStream(
                         tempDownload.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {

                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                    downloadedBytes += read;
                    // The check runs after each write, so at most one 32 KB buffer beyond the cap
                    // reaches disk before the throw; the finally block then deletes the temp file.
                    if (downloadedBytes > MAX_LAUNCHER_JAR_BYTES) {
                        throw new IOException("Launcher download exceeded maximum allowed size: "
                                + downloadedBytes + " bytes");
                    }
                }
            }

            log("Downloaded launcher bytes=" + downloadedBytes + " to temp file " + tempDownload.getAbsolutePath());

            // A hash mismatch alone rejects the download before the JAR is even opened for
            // signature checks.
            String downloadedSha = sha256OfFile(tempDownload);
            if (!manifest.sha256.equalsIgnoreCase(downloadedSha)) {
                throw new IOException("Downloaded launcher SHA-256 mismatch. expected="
                        + manifest.sha256 + " got=" + downloadedSha);
            }

            // Beyond the hash, every content entry must also be signed by the pinned key, so a
            // file matching a wrong manifest hash still cannot be installed unsigned.
            verifyJarSignedAndUntampered(tempDownload);

            // Both paths are in the client folder, so the rename stays on one file system and is
            // normally atomic.
            moveReplace(tempDownload.toPath(), localLauncherJar.toPath());
            hideFileBestEffort(localLauncherJar);

            log("Launcher update install completed. localLauncher=" + localLauncherJar.getAbsolutePath()
                    + ", localSizeBytes=" + localLauncherJar.length());
            return true;
        } catch (Exception e) {
            logFailure("Launcher update download/install failed. "
                    + "launcherUrl=" + manifest.launcherUrl
                    + ", expectedSha256=" + manifest.sha256
                    + ", localLauncher=" + safePath(localLauncherJar)
                    + ", tempDownload=" + safePath(tempDownload), e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful install the temp file has been moved away and exists() is false;
            // on every failure path it is deleted here, with problems only logged.
            if (tempDownload.exists() && !tempDownload.getName().equals(localLauncherJar.getName())) {
                try {
                    boolean deleted = Files.deleteIfExists(tempDownload.toPath());
                    if (!deleted && tempDownload.exists()) {
                        log("Failed to clean up temp file: " + tempDownload.getAbsolutePath());
                    }
                } catch (IOException cleanupError) {
                    logFailure("Failed to clean up temp file: " + tempDownload.getAbsolutePath(), cleanupError);
                }
            }
        }
    }

    /**
     * Builds a java -jar command for the local launcher and starts it as a separate process,
     * returning as soon as it has started without waiting for it. A missing file or a failed
     * signature check ends the updater through a dialog and System.exit with code 4 or 5.
     */
    private static void launchLocalLauncherOrFail(File localLauncherJar, String[] launcherArgs, String javaBinary) throws Exception {
        log("Preparing to launch local launcher. localLauncher=" + describeFile(localLauncherJar)
                + ", javaBinary=" + javaBinary
                + ", argsCount=" + (launcherArgs == null ? 0 : launcherArgs.length));

        if (localLauncherJar == null || !isRegularFileNoFollow(localLauncherJar)) {
            File parent = localLauncherJar == null ? null : localLauncherJar.getParentFile();
            log("Launcher file missing at launch time. Parent folder listing: "
                    + describeFolderContents(parent, 20));
            showBlockingMessageWithBackgroundUploadAndExit(
                    "Launcher Missing",
                    "Local launcher was not found at:\n"
                            + (localLauncherJar == null ? "n/a" : localLauncherJar.getAbsolutePath())
                            + "\n\nPlease download the latest client at:\n"
                            + DOWNLOAD_HELP_URL,
                    4,
                    "local_launcher_missing"
            );
            return;
        }

        // The signature is checked on every launch, including the offline path where no manifest
        // hash was available to compare.
        if (!isJarSignedAndValid(localLauncherJar)) {
            showBlockingMessageWithBackgroundUploadAndExit(
                    "Launcher Signature Error",
                    "Launcher signature is missing or invalid.\n\n"
                            + "Please re-download the latest client at:\n"
                            + DOWNLOAD_HELP_URL,
                    5,
                    "local_launcher_signature_invalid"
            );
            return;
        }

        hideFileBestEffort(localLauncherJar);

        // The resulting command looks like: java, -Droatpkz.launcher.launched_by_updater=true,
        // -Droatpkz.launcher.updater_selected_java_home=<home>, -jar, <client
        // folder>/RoatPkzLauncher.jar, followed by the updater's own arguments.
        ArrayList<String> command = new ArrayList<>();
        command.add(javaBinary);
        command.add("-D" + LAUNCHED_BY_UPDATER_PROPERTY + "=true");
        String selectedJavaHome = deriveJavaHomeFromBinary(javaBinary);
        if (!"n/a".equals(selectedJavaHome)) {
            command.add("-D" + UPDATER_SELECTED_JAVA_HOME_PROPERTY + "=" + selectedJavaHome);
        }
        command.add("-jar");
        command.add(localLauncherJar.getAbsolutePath());

        // The updater's arguments are appended after the JAR path so they reach the launcher's
        // main method rather than being read as JVM options.
        if (launcherArgs != null) {
            Collections.addAll(command, launcherArgs);
        }

        log("Launching local launcher: " + localLauncherJar.getAbsolutePath());

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // The child shares this process's standard input, output and error instead of pipes that
        // would need draining.
        processBuilder.inheritIO();
        processBuilder.start();
    }

    /**
     * Turns any verification failure, whether IOException, SecurityException or other, into false
     * after logging it, so the caller needs only one check.
     */
    private static boolean isJarSignedAndValid(File launcherJar) {
        try {
            verifyJarSignedAndUntampered(launcherJar);
            return true;
        } catch (Exception e) {
            logFailure("Launcher signature verification failed for " + safePath(launcherJar), e);
            return false;
        }
    }

    /**
     * Opens the JAR with verification on and reads each file entry to its end so JarFile checks
     * that entry's digest against the signature files; a mismatch throws SecurityException during
     * the read. Every entry except signature metadata must then carry a signer whose key matches
     * the pinned hash. Duplicate names are rejected, and a JAR with no signed content entry at all
     * fails.
     */
    private static void verifyJarSignedAndUntampered(File jarFile) throws Exception {
        // Requires a regular file directly inside the client folder, which both the installed
        // launcher and its .download temp file are.
        ensureRegularFileNoFollow(jarFile, "launcher JAR");

        boolean sawSignedContentEntry = false;
        HashSet<String> seenEntryNames = new HashSet<>();
        byte[] buffer = new byte[8192];
        try (JarFile jar = new JarFile(jarFile, true)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // HashSet.add returns false for a name already seen, so the second entry with the
                // same name aborts verification.
                if (!seenEntryNames.add(entry.getName())) {
                    throw new SecurityException("Duplicate launcher JAR entry: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    continue;
                }

                // Reading to the end must come before getCodeSigners, which returns null for an
                // entry until its stream has been fully read and verified.
                try (InputStream is = jar.getInputStream(entry)) {
                    while (is.read(buffer) != -1) {
                        // JarVerifier verifies digests when content is fully read.
                    }
                }

                // The read above still runs for metadata entries so that the digest of every file
                // is checked, even though their signers are not examined.
                if (isJarSignatureMetadataEntry(entry.getName())) {
                    // signature metadata itself is not signed content
                    continue;
                }

                // An entry with no signers, such as a file added after signing that is absent from
                // the manifest, fails here.
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || signers.length == 0) {
                    throw new SecurityException("Unsigned launcher content entry: " + entry.getName());
                }

                if (!containsTrustedLauncherSigner(signers)) {
                    throw new SecurityException("Launcher content entry not signed by trusted launcher key. "
                            + "entry=" + entry.getName()
                            + ", trustedPublicKeySha256=" + TRUSTED_LAUNCHER_SIGNER_PUBLIC_KEY_SHA256
                            + ", observedSigners=" + describeSigners(signers));
                }

                sawSignedContentEntry = true;
            }
        }

        if (!sawSignedContentEntry) {
            throw new SecurityException("Launcher JAR has no signed content entries.");
        }
    }

    /**
     * Only the first certificate of each signer's path, the signer's own certificate, is compared;
     * a matching key elsewhere in the chain does not count. Null signers and empty paths are
     * skipped, and false results when none match.
     */
    private static boolean containsTrustedLauncherSigner(CodeSigner[] signers) throws Exception {
        for (CodeSigner signer : signers) {
            if (signer == null || signer.getSignerCertPath() == null || signer.getSignerCertPath().getCertificates().isEmpty()) {
                continue;
            }
            Certificate certificate = signer.getSignerCertPath().getCertificates().get(0);
            if (certificate instanceof X509Certificate) {
                X509Certificate x509 = (X509Certificate) certificate;
                String publicKeySha256 = sha256Hex(x509.getPublicKey().getEncoded());
                if (TRUSTED_LAUNCHER_SIGNER_PUBLIC_KEY_SHA256.equalsIgnoreCase(publicKeySha256)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Formats each byte as two lowercase hex digits; %02x prints a negative byte as its unsigned
     * value, for example -1 as ff, so a SHA-256 result is always 64 characters.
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
     * Names are uppercased first, so case does not matter. META-INF/MANIFEST.MF and top-level
     * files like META-INF/CERT.SF or META-INF/CERT.RSA match; META-INF/sub/X.RSA or
     * META-INF/services/foo do not, and those must be signed like any other content.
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
                || (!metaInfName.contains("/") && (metaInfName.endsWith(".SF")
                || metaInfName.endsWith(".DSA")
                || metaInfName.endsWith(".RSA")
                || metaInfName.endsWith(".EC")));
    }

    /**
     * Hashes the file in 32 KB chunks so a 128 MB launcher is never held in memory, producing the
     * same lowercase hex as sha256Hex.
     */
    private static String sha256OfFile(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }

        byte[] hash = digest.digest();
        StringBuilder result = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            result.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return result.toString();
    }

    /**
     * Rejects any non-https scheme before connecting and turns off redirects, so a 3xx status
     * reaches the caller as-is instead of being followed; the manifest fetch, the JAR download and
     * the log upload all open connections here.
     */
    private static HttpsURLConnection openHttpsConnection(String url) throws IOException {
        // URI.create throws IllegalArgumentException rather than IOException on a malformed
        // string; every caller catches Exception, so both end up in the same failure handling.
        URI uri = URI.create(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("Only HTTPS URLs are allowed: " + url);
        }

        URLConnection connection = uri.toURL().openConnection();
        // This cast check keeps the method's return type honest even if the installed URL handler
        // hands back some other connection class.
        if (!(connection instanceof HttpsURLConnection)) {
            throw new IOException("Expected HTTPS connection for URL: " + url);
        }

        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
        httpsConnection.setInstanceFollowRedirects(false);
        return httpsConnection;
    }

    /**
     * Closes the given stream itself through try-with-resources. The limit counts raw bytes and
     * allows exactly maxBytes: with 16,384 a body of that size is returned, while one byte more
     * throws before it is buffered.
     */
    private static String readAllLimited(InputStream inputStream, int maxBytes) throws IOException {
        try (InputStream in = inputStream;
             ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxBytes, 8192))) {
            byte[] buffer = new byte[2048];
            int read;
            int total = 0;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException("Input exceeded maximum allowed size: " + maxBytes + " bytes");
                }
                out.write(buffer, 0, read);
            }
            // Bytes that are not valid UTF-8 become replacement characters rather than raising an
            // error.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Checks that the path is a regular file directly inside the logs folder before opening it,
     * then applies the same byte cap as network reads.
     */
    private static String readUpdaterLogFileLimited(File file, int maxBytes) throws IOException {
        ensureRegularUpdaterLogFileNoFollow(file, "log file");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return readAllLimited(in, maxBytes);
        }
    }

    /**
     * Prefers an atomic rename so the launcher path never holds a partial file; only when the file
     * system cannot rename atomically does it fall back to an ordinary replacing move.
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
     * Leaves missing files and symbolic links alone. Where a DOS attribute view is available it
     * sets the hidden bit and returns; if there is none or setting it throws, on macOS only it
     * runs chflags hidden with output discarded, waiting at most 2 seconds before killing it. No
     * failure propagates to the caller.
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
            if (dosView != null) {
                dosView.setHidden(true);
                return;
            }
        } catch (Exception e) {
            logWarning("Failed to set hidden file attribute for " + file.getAbsolutePath() + ": " + e.getMessage());
        }

        if (!isMac()) {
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
            // Restores the interrupt flag that waitFor cleared, so code further up can still see
            // it.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // best effort only
        }
    }

    /**
     * Refuses a symbolic link at the folder path itself, creates the folder if needed, and then
     * confirms without following links that a real directory is what gets returned.
     */
    private static File prepareClientFolder() throws IOException {
        File clientFolder = getClientFolder();
        Path folderPath = clientFolder.toPath();

        if (Files.exists(folderPath, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(folderPath)) {
            throw new IOException("Refusing to use symbolic-link client folder: " + clientFolder.getAbsolutePath());
        }

        Files.createDirectories(folderPath);

        if (!Files.isDirectory(folderPath, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Client path is not a directory: " + clientFolder.getAbsolutePath());
        }

        return clientFolder;
    }

    /**
     * Prepares a path inside the client folder: absence is fine, a symbolic link is always
     * deleted, a directory or other non-regular entry aborts, and a regular file is deleted only
     * when mayExist is false. It is called with false for the temp file and true for the installed
     * launcher.
     */
    private static void prepareLauncherFileTarget(File file, boolean mayExist) throws IOException {
        ensureFileInsideClientFolder(file);
        Path path = file.toPath();
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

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

    private static void ensureRegularFileNoFollow(File file, String description) throws IOException {
        ensureFileInsideClientFolder(file);
        if (!isRegularFileNoFollow(file)) {
            throw new SecurityException("Refusing to use " + description
                    + " because it is not a regular file: "
                    + (file == null ? "null" : file.getAbsolutePath()));
        }
    }

    private static boolean isRegularFileNoFollow(File file) {
        return file != null && Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Compares the canonical client folder with the canonical parent of the file, so the file must
     * sit directly in the folder: something under the logs subfolder fails, and so does a bare
     * name with no parent.
     */
    private static void ensureFileInsideClientFolder(File file) throws IOException {
        if (file == null) {
            throw new IOException("File path is null");
        }
        File clientFolder = normalizeFile(getClientFolder());
        File parent = normalizeFile(file.getParentFile());
        if (clientFolder == null
                || parent == null
                || !clientFolder.getAbsolutePath().equals(parent.getAbsolutePath())) {
            throw new SecurityException("Refusing to use file outside launcher folder: "
                    + file.getAbsolutePath());
        }
    }

    /**
     * Repeats the client-folder checks because log lines can be written before prepareClientFolder
     * has run or after it failed, then requires the logs folder to be a direct, non-link child
     * directory, creating it when absent.
     */
    private static void ensureUpdaterLogsFolder() throws IOException {
        File clientFolder = getClientFolder();
        Path clientPath = clientFolder.toPath();
        if (Files.exists(clientPath, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(clientPath)) {
            throw new IOException("Refusing to use symbolic-link client folder: " + clientFolder.getAbsolutePath());
        }
        Files.createDirectories(clientPath);
        if (!Files.isDirectory(clientPath, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Client path is not a directory: " + clientFolder.getAbsolutePath());
        }

        File logsFolder = getUpdaterLogsFolder();
        File normalizedClientFolder = normalizeFile(clientFolder);
        File normalizedParent = normalizeFile(logsFolder.getParentFile());
        if (normalizedClientFolder == null
                || normalizedParent == null
                || !normalizedClientFolder.getAbsolutePath().equals(normalizedParent.getAbsolutePath())) {
            throw new SecurityException("Refusing to use logs folder outside launcher folder: "
                    + logsFolder.getAbsolutePath());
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
     * Because ensureUpdaterLogsFolder runs on each call, every appended log line re-checks both
     * folders and recreates them if they were removed mid-run.
     */
    private static void ensureFileInsideUpdaterLogsFolder(File file) throws IOException {
        if (file == null) {
            throw new IOException("File path is null");
        }
        ensureUpdaterLogsFolder();
        File logsFolder = normalizeFile(getUpdaterLogsFolder());
        File parent = normalizeFile(file.getParentFile());
        if (logsFolder == null
                || parent == null
                || !logsFolder.getAbsolutePath().equals(parent.getAbsolutePath())) {
            throw new SecurityException("Refusing to use log file outside logs folder: "
                    + file.getAbsolutePath());
        }
    }

    private static void ensureRegularUpdaterLogFileNoFollow(File file, String description) throws IOException {
        ensureFileInsideUpdaterLogsFolder(file);
        if (!isRegularFileNoFollow(file)) {
            throw new SecurityException("Refusing to use " + description
                    + " because it is not a regular file: "
                    + (file == null ? "null" : file.getAbsolutePath()));
        }
    }

    /**
     * The pattern matches the quoted key, optional whitespace, a colon and a quoted value made of
     * escape pairs or characters other than a quote or backslash, so an escaped quote does not end
     * the value. Returns null when the key is absent; a second match throws
     * IllegalArgumentException, which parseManifest turns into null. Numbers, booleans and null
     * values do not match.
     */
    private static String extractJsonStringField(String json, String fieldName) {
        Pattern fieldPattern = Pattern.compile("\"" + Pattern.quote(fieldName) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
        Matcher matcher = fieldPattern.matcher(json);
        String value = null;
        while (matcher.find()) {
            if (value != null) {
                throw new IllegalArgumentException("Duplicate manifest field: " + fieldName);
            }
            value = unescapeJsonString(matcher.group(1));
        }
        return value;
    }

    /**
     * Decodes the JSON escapes allowed in a string; any other character after a backslash, or a
     * backslash at the very end, throws IllegalArgumentException.
     */
    private static String unescapeJsonString(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }

            if (i + 1 >= value.length()) {
                throw new IllegalArgumentException("Invalid trailing JSON escape");
            }

            char escaped = value.charAt(++i);
            switch (escaped) {
                case '"':
                case '\\':
                case '/':
                    out.append(escaped);
                    break;
                case 'b':
                    out.append('\b');
                    break;
                case 'f':
                    out.append('\f');
                    break;
                case 'n':
                    out.append('\n');
                    break;
                case 'r':
                    out.append('\r');
                    break;
                case 't':
                    out.append('\t');
                    break;
                case 'u':
                    if (i + 4 >= value.length()) {
                        throw new IllegalArgumentException("Invalid JSON unicode escape");
                    }
                    String hex = value.substring(i + 1, i + 5);
                    try {
                        out.append((char) Integer.parseInt(hex, 16));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid JSON unicode escape: " + hex, e);
                    }
                    i += 4;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid JSON escape: \\" + escaped);
            }
        }
        return out.toString();
    }

    private static boolean isWindows() {
        // The empty default keeps a missing os.name from throwing; it simply matches neither
        // platform.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        return os.contains("win");
    }

    private static boolean isMac() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        return os.contains("mac");
    }

    /**
     * Uses bin/java, plus .exe on Windows, under the chosen home when it is a file; otherwise it
     * falls back to the running JVM's java.home without checking that this binary exists.
     */
    private static String resolveLauncherJavaBinary() {
        File javaHome = resolveLauncherJavaHome();
        File javaBinary = new File(new File(javaHome, "bin"), "java" + (isWindows() ? ".exe" : ""));
        if (javaBinary.exists() && javaBinary.isFile()) {
            return javaBinary.getAbsolutePath();
        }

        logWarning("Resolved Java home does not contain java binary; falling back to system Java. missingBinary="
                + javaBinary.getAbsolutePath());
        File fallbackHome = new File(System.getProperty("java.home"));
        return new File(new File(fallbackHome, "bin"), "java" + (isWindows() ? ".exe" : "")).getAbsolutePath();
    }

    /**
     * Windows tries jre-64 then jre-32 beside the updater JAR, and otherwise uses the running
     * JVM's home, never the legacy folder. macOS tries the arch-matched folder, then the other
     * arch, then the legacy jre folder; other systems try only the legacy folder. Each path ends
     * at java.home when nothing fits.
     */
    private static File resolveLauncherJavaHome() {
        if (isWindows()) {
            File bundledWindowsJre = findBundledWindowsJreBesideUpdaterJar();
            if (bundledWindowsJre != null) {
                log("Using bundled Windows JRE: " + bundledWindowsJre.getAbsolutePath());
                return bundledWindowsJre;
            }

            logWarning("Bundled Windows JRE not found beside updater jar; checked jre-64 then jre-32.");
            return new File(System.getProperty("java.home"));
        }

        if (isMac()) {
            File bundledMacJre = findBundledMacJre(collectBundledJreSearchRoots());
            if (bundledMacJre != null) {
                log("Using bundled macOS JRE: " + bundledMacJre.getAbsolutePath());
                return bundledMacJre;
            }

            logWarning("Bundled macOS JRE not found; falling back to system Java.");
        }

        File legacyBundledJre = findBundledJreFolder(collectBundledJreSearchRoots(), LEGACY_BUNDLED_JRE_FOLDER);
        if (legacyBundledJre != null) {
            log("Using legacy bundled JRE: " + legacyBundledJre.getAbsolutePath());
            return legacyBundledJre;
        }

        return new File(System.getProperty("java.home"));
    }

    private static File findBundledWindowsJreBesideUpdaterJar() {
        // The code source is a JAR file when running packaged and a classes directory otherwise;
        // both resolve to the directory that should hold the jre folders.
        File updaterJarDirectory = getUpdaterJarDirectory();
        if (updaterJarDirectory == null) {
            return null;
        }

        File jre64 = validateWindowsBundledJre(new File(updaterJarDirectory, WINDOWS_JRE_64_FOLDER));
        if (jre64 != null) {
            return jre64;
        }

        return validateWindowsBundledJre(new File(updaterJarDirectory, WINDOWS_JRE_32_FOLDER));
    }

    /**
     * A folder counts as a Windows JRE only when it is a directory containing bin/java.exe; an
     * empty or partial folder is skipped with a warning so jre-32 can still be tried.
     */
    private static File validateWindowsBundledJre(File jreDirectory) {
        File normalizedJre = normalizeFile(jreDirectory);
        if (normalizedJre == null || !normalizedJre.exists() || !normalizedJre.isDirectory()) {
            return null;
        }

        File javaBinary = new File(new File(normalizedJre, "bin"), "java.exe");
        if (javaBinary.exists() && javaBinary.isFile()) {
            return normalizedJre;
        }

        logWarning("Ignoring bundled Windows JRE without java.exe: " + normalizedJre.getAbsolutePath());
        return null;
    }

    /**
     * Returns null instead of throwing when the protection domain, code source or location is
     * unavailable, or when the location cannot be turned into a file, so the caller falls back to
     * the system Java.
     */
    private static File getUpdaterJarDirectory() {
        try {
            if (LauncherUpdater.class.getProtectionDomain() == null
                    || LauncherUpdater.class.getProtectionDomain().getCodeSource() == null
                    || LauncherUpdater.class.getProtectionDomain().getCodeSource().getLocation() == null) {
                return null;
            }

            File codeSource = new File(LauncherUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File directory = codeSource.isFile() ? codeSource.getParentFile() : codeSource;
            return normalizeFile(directory);
        } catch (Exception e) {
            logFailure("Failed to resolve updater jar directory while searching bundled Windows JRE", e);
            return null;
        }
    }

    /**
     * Every search root is checked for the preferred architecture before any root is checked for
     * the other, so a preferred JRE in a later root beats a fallback JRE in the first root.
     */
    private static File findBundledMacJre(ArrayList<File> searchRoots) {
        String preferredFolder = getPreferredMacJreFolderName();

        for (File searchRoot : searchRoots) {
            File preferredJre = findBundledJreFromAncestors(searchRoot, preferredFolder);
            if (preferredJre != null) {
                return preferredJre;
            }
        }

        // Fall back to the other architecture's bundled JRE.
        String fallbackFolder = MAC_JRE_ARM64_FOLDER.equals(preferredFolder)
                ? MAC_JRE_X64_FOLDER
                : MAC_JRE_ARM64_FOLDER;
        for (File searchRoot : searchRoots) {
            File fallbackJre = findBundledJreFromAncestors(searchRoot, fallbackFolder);
            if (fallbackJre != null) {
                log("Preferred bundled JRE not found for os.arch=" + System.getProperty("os.arch") + ", using " + fallbackFolder);
                return fallbackJre;
            }
        }

        return null;
    }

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
     * Apple silicon JVMs report aarch64 and Intel ones x86_64, so anything without aarch64 or
     * arm64 in os.arch selects the x64 folder.
     */
    private static String getPreferredMacJreFolderName() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
        boolean isArm64 = arch.contains("aarch64") || arch.contains("arm64");
        return isArm64 ? MAC_JRE_ARM64_FOLDER : MAC_JRE_X64_FOLDER;
    }

    /**
     * Checks the start directory and then up to 15 ancestors, 16 levels in all, stopping at the
     * file-system root; for example, starting at an app's Contents/Java it also tries Contents,
     * the .app folder, and so on upward.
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
     * Tries five layouts in a fixed order under each base; for example, a base of
     * X.app/Contents/Java turns ../Resources/jre-arm64 into X.app/Contents/Resources/jre-arm64
     * once normalised.
     */
    private static File resolveBundledJreInBase(File baseDir, String jreFolderName) {
        File[] candidates = new File[]{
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
     * Requires bin/java to exist as a file and be executable; a copy that has lost its execute bit
     * is rejected, since the child process could not be started with it.
     */
    private static File validateBundledJre(File jreDirectory) {
        File normalizedJre = normalizeFile(jreDirectory);
        if (normalizedJre == null || !normalizedJre.exists() || !normalizedJre.isDirectory()) {
            return null;
        }

        File javaBinary = new File(new File(normalizedJre, "bin"), "java");
        if (javaBinary.exists() && javaBinary.isFile()) {
            if (!javaBinary.canExecute()) {
                logWarning("Ignoring bundled macOS JRE because bin/java is not executable: "
                        + javaBinary.getAbsolutePath());
                return null;
            }
            return normalizedJre;
        }

        logWarning("Ignoring bundled macOS JRE without bin/java: " + normalizedJre.getAbsolutePath());
        return null;
    }

    /**
     * Search order is the working directory's Resources folder, then the code-source location and
     * its parent; roots that do not exist are dropped and duplicates are removed.
     */
    private static ArrayList<File> collectBundledJreSearchRoots() {
        ArrayList<File> roots = new ArrayList<>();
        addSearchRootIfValid(roots, new File(System.getProperty("user.dir"), "Resources"));
        addCodeSourceSearchRoots(roots);
        return roots;
    }

    private static void addCodeSourceSearchRoots(ArrayList<File> roots) {
        try {
            if (LauncherUpdater.class.getProtectionDomain() == null
                    || LauncherUpdater.class.getProtectionDomain().getCodeSource() == null
                    || LauncherUpdater.class.getProtectionDomain().getCodeSource().getLocation() == null) {
                return;
            }

            File codeSource = new File(LauncherUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            addSearchRootIfValid(roots, codeSource);
            if (codeSource.isFile()) {
                addSearchRootIfValid(roots, codeSource.getParentFile());
            }
        } catch (Exception e) {
            logFailure("Failed to resolve code source while searching bundled JRE", e);
        }
    }

    /**
     * A file candidate is replaced by its parent directory, so adding the updater JAR and then its
     * parent yields a single root after the canonical-path comparison.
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
     * Canonicalisation resolves links and dot segments; if it fails with an IOException the
     * absolute path is used as is, so null is returned only for null input.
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
     * On macOS the AppleScript dialog comes first, falling back to Swing if it fails; in a
     * headless environment nothing is shown and the call returns at once, so the exit that follows
     * is immediate.
     */
    private static void showBlockingMessage(String title, String message) {
        log("BLOCKING MESSAGE [" + title + "]: " + message);

        if (isMac()) {
            if (showMacOsDialog(title, message)) {
                return;
            }
            logWarning("macOS AppleScript dialog failed; falling back to Swing dialog.");
        }

        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(
                    null,
                    message,
                    title,
                    JOptionPane.ERROR_MESSAGE
            );
        } else {
            logWarning("Cannot show blocking message because environment is headless.");
        }
    }

    /**
     * Runs osascript with a display dialog script and blocks until the user presses OK. Any
     * non-zero exit, or any exception such as osascript being absent, returns false after logging
     * the merged output so the Swing fallback runs.
     */
    private static boolean showMacOsDialog(String title, String message) {
        try {
            String safeTitle = escapeAppleScriptString(title);
            String safeMessage = escapeAppleScriptString(message);

            String script = "display dialog \"" + safeMessage + "\" "
                    + "buttons {\"OK\"} default button \"OK\" with title \"" + safeTitle + "\" with icon stop";

            Process process = new ProcessBuilder(
                    "osascript",
                    "-e",
                    script
            ).redirectErrorStream(true).start();

            int exitCode = process.waitFor();
            if (exitCode == 0) {
                return true;
            }

            String output;
            try (InputStream inputStream = process.getInputStream()) {
                output = readAllLimited(inputStream, 4096);
            }
            log("osascript dialog failed. exitCode=" + exitCode + ", output=" + output);
            return false;
        } catch (Throwable t) {
            logFailure("Failed to show macOS AppleScript dialog", t);
            return false;
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped so the backslashes added for quotes are
     * not doubled again; for example, a"b becomes a\"b. CR is dropped and LF becomes the two
     * characters \n for the AppleScript literal.
     */
    private static String escapeAppleScriptString(String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "")
                .replace("\n", "\\n");
    }

    /**
     * The upload thread starts before the dialog so it runs while the user reads the message; as a
     * daemon it is not waited for, and System.exit ends it, so it finishes only if the dialog
     * stays open long enough.
     */
    private static void showBlockingMessageWithBackgroundUploadAndExit(String title, String message,
                                                                       int exitCode, String failureReason) {
        startFailureLogUploadInBackground(failureReason);
        log("About to show blocking message dialog.");
        showBlockingMessage(title, message);
        log("Blocking message dialog closed. Exiting with code " + exitCode);
        System.exit(exitCode);
    }

    private static void startFailureLogUploadInBackground(String failureReason) {
        Thread uploader = new Thread(() -> {
            try {
                attemptUploadStartupFailureLog(failureReason);
            } catch (Throwable t) {
                logFailure("Unexpected error in background startup failure log uploader", t);
            }
        }, "launcher-updater-log-upload");
        uploader.setDaemon(true);
        uploader.start();
    }

    /**
     * Sends the full text first; if that fails and the text contains characters outside printable
     * ASCII, tab, CR and LF, it retries once with those characters replaced by question marks,
     * then logs the last status and response.
     */
    private static void attemptUploadStartupFailureLog(String failureReason) {
        String payloadText = buildUploadErrorText(failureReason);
        UploadAttemptResult firstAttempt = tryUploadLogPayload(payloadText, 1, "full_utf8");
        if (firstAttempt.success) {
            return;
        }

        String asciiFallback = toAsciiOnly(payloadText);
        int attemptsMade = 1;
        UploadAttemptResult finalAttempt = firstAttempt;

        // When the ASCII version equals the original there is nothing different to send, so the
        // second attempt is skipped and one attempt is reported.
        if (!asciiFallback.equals(payloadText)) {
            UploadAttemptResult secondAttempt = tryUploadLogPayload(asciiFallback, 2, "ascii_fallback");
            attemptsMade = 2;
            finalAttempt = secondAttempt;
            if (secondAttempt.success) {
                return;
            }
        }

        log("Startup failure log upload failed after attempts="
                + attemptsMade
                + ", finalStatusCode=" + finalAttempt.responseCode
                + ", finalResponsePreview=" + previewForLog(finalAttempt.responseBody, LOG_UPLOAD_RESPONSE_PREVIEW_CHARS));
    }

    /**
     * Posts the text as a single URL-encoded form field with a fixed-length body and reports
     * status and body. Exceptions are caught and returned as a result with code -1 and the
     * exception message, so the caller never sees a throw.
     */
    private static UploadAttemptResult tryUploadLogPayload(String payloadText, int attempt, String mode) {
        HttpsURLConnection connection = null;
        try {
            String body = "error_text="
                    + URLEncoder.encode(payloadText, StandardCharsets.UTF_8.toString());
            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);

            connection = openHttpsConnection(STARTUP_FAILURE_LOG_UPLOAD_URL);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(LOG_UPLOAD_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(LOG_UPLOAD_READ_TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "text/plain");
            connection.setRequestProperty("Connection", "close");
            // Fixed-length streaming sends the body with a Content-Length header instead of
            // buffering it in the connection.
            connection.setFixedLengthStreamingMode(bodyBytes.length);

            try (OutputStream os = connection.getOutputStream()) {
                os.write(bodyBytes);
            }

            int responseCode = connection.getResponseCode();
            String responseBody = readConnectionResponseBody(connection);
            boolean ok = responseCode == HttpsURLConnection.HTTP_OK
                    && "ok".equalsIgnoreCase(responseBody.trim());

            if (ok) {
                log("Uploaded startup failure log successfully. attempt=" + attempt
                        + ", mode=" + mode
                        + ", url=" + STARTUP_FAILURE_LOG_UPLOAD_URL
                        + ", requestBytes=" + bodyBytes.length
                        + ", responseCode=" + responseCode);
                return new UploadAttemptResult(true, responseCode, responseBody);
            }

            log("Startup failure log upload did not succeed. attempt=" + attempt
                    + ", mode=" + mode
                    + ", url=" + STARTUP_FAILURE_LOG_UPLOAD_URL
                    + ", requestBytes=" + bodyBytes.length
                    + ", responseCode=" + responseCode
                    + ", responsePreview=" + previewForLog(responseBody, LOG_UPLOAD_RESPONSE_PREVIEW_CHARS));
            return new UploadAttemptResult(false, responseCode, responseBody);
        } catch (Exception e) {
            logFailure("Failed to upload startup failure log to "
                            + STARTUP_FAILURE_LOG_UPLOAD_URL
                            + " (attempt=" + attempt + ", mode=" + mode + ")",
                    e);
            return new UploadAttemptResult(false, -1, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds header lines (reason, time, OS, arch, Java version) followed by the whole updater
     * log. A log over 64 KB makes readAllLimited throw, so the text carries a
     * failed_to_read_log_file line instead; the result is then cleaned of control characters and
     * cut to 65,536 UTF-8 bytes.
     */
    private static String buildUploadErrorText(String failureReason) {
        StringBuilder sb = new StringBuilder();
        sb.append("failure_reason=").append(failureReason == null ? "unknown" : failureReason).append('\n');
        sb.append("timestamp=").append(ZonedDateTime.now().format(LOG_TIME_FORMAT)).append('\n');
        sb.append("os=").append(System.getProperty("os.name")).append('\n');
        sb.append("arch=").append(System.getProperty("os.arch")).append('\n');
        sb.append("javaVersion=").append(System.getProperty("java.version")).append('\n');
        sb.append('\n');
        sb.append("launcher_updater_log:\n");

        File logFile = getUpdaterLogFile();
        if (Files.isRegularFile(logFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            try {
                sb.append(readUpdaterLogFileLimited(logFile, MAX_LOG_READ_BYTES));
            } catch (Exception e) {
                sb.append("failed_to_read_log_file=").append(e.getMessage()).append('\n');
            }
        } else {
            sb.append("log_file_missing_at=").append(safePath(logFile)).append('\n');
        }

        String sanitized = sanitizeForLogUpload(sb.toString());
        return trimUtf8ToMaxBytes(sanitized, LOG_UPLOAD_MAX_ERROR_TEXT_LEN_BYTES);
    }

    private static String sanitizeForLogUpload(String value) {
        if (value == null) {
            return "";
        }
        // Removes control characters other than CR, LF and tab.
        return value.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "");
    }

    /**
     * Works per UTF-16 char, so a character outside the Basic Multilingual Plane, stored as a
     * surrogate pair, becomes two question marks.
     */
    private static String toAsciiOnly(String value) {
        if (value == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t' || (c >= 0x20 && c <= 0x7E)) {
                sb.append(c);
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /**
     * Cuts only at code-point boundaries so no UTF-8 sequence is split; with a 5-byte limit, a, é
     * and € take 1, 2 and 3 bytes, so the result is a followed by é, 3 bytes, because adding €
     * would make 6.
     */
    private static String trimUtf8ToMaxBytes(String value, int maxBytes) {
        if (value == null) {
            return "";
        }

        byte[] all = value.getBytes(StandardCharsets.UTF_8);
        if (all.length <= maxBytes) {
            return value;
        }

        StringBuilder out = new StringBuilder();
        int used = 0;
        for (int offset = 0; offset < value.length(); ) {
            int codePoint = value.codePointAt(offset);
            String codePointString = new String(Character.toChars(codePoint));
            int size = codePointString.getBytes(StandardCharsets.UTF_8).length;
            if (used + size > maxBytes) {
                break;
            }
            out.append(codePointString);
            used += size;
            offset += Character.charCount(codePoint);
        }
        return out.toString();
    }

    /**
     * Reads the error stream for statuses of 400 and above, since the input stream would throw
     * there; it never throws, returning an empty string when no stream is available, reading
     * fails, or the body exceeds 4 KB.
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
            return "";
        }

        if (responseStream == null) {
            return "";
        }

        try {
            return readAllLimited(responseStream, MAX_RESPONSE_BODY_BYTES);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Every line gets a timestamp and goes to stdout as well as the log file, so messages still
     * appear on the console when file writes are skipped.
     */
    private static void log(String message) {
        String line = "[" + ZonedDateTime.now().format(LOG_TIME_FORMAT) + "] " + message;
        System.out.println(line);
        appendToUpdaterLog(line);
    }

    private static void logWarning(String message) {
        log("WARNING: " + message);
    }

    /**
     * The summary line carries the exception type and message; each line of the stack trace is
     * then logged on its own with its own timestamp.
     */
    private static void logFailure(String context, Throwable throwable) {
        if (throwable == null) {
            log("ERROR: " + context + " (no throwable)");
            return;
        }

        log("ERROR: " + context
                + " | type=" + throwable.getClass().getName()
                + " | message=" + throwable.getMessage());
        logStackTrace(throwable);
    }

    private static void logStackTrace(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
        }
        // \R splits on any line-break sequence, so traces with CRLF endings on Windows do not
        // leave stray CR characters in the log.
        String[] lines = sw.toString().split("\\R");
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                log(line);
            }
        }
    }

    /**
     * Opens, appends and closes the file for each line, so nothing needs closing at exit. A log
     * path that exists but is not a regular file, such as a directory or link, is skipped, and all
     * errors are swallowed so logging cannot fail the caller.
     */
    private static void appendToUpdaterLog(String line) {
        if (line == null) {
            return;
        }

        try {
            File logFile = getUpdaterLogFile();
            ensureFileInsideUpdaterLogsFolder(logFile);

            Path logPath = logFile.toPath();
            if (Files.exists(logPath, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isRegularFile(logPath, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }

            byte[] entry = (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
            Files.write(
                    logPath,
                    entry,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (Exception ignored) {
            // best effort only
        }
    }

    /**
     * Truncates the log to zero bytes so each run's log, and hence each upload, starts fresh. It
     * refuses a client folder other than the one getClientFolder resolves and any non-regular log
     * path, and reports problems on stderr only rather than through log().
     */
    private static void initializeUpdaterLogForRun(File clientFolder) {
        try {
            if (clientFolder != null) {
                File normalizedExpectedClientFolder = normalizeFile(getClientFolder());
                File normalizedClientFolder = normalizeFile(clientFolder);
                if (normalizedExpectedClientFolder == null
                        || normalizedClientFolder == null
                        || !normalizedExpectedClientFolder.getAbsolutePath()
                        .equals(normalizedClientFolder.getAbsolutePath())) {
                    throw new IOException("Unexpected client folder for updater log: "
                            + clientFolder.getAbsolutePath());
                }
            }

            File logFile = getUpdaterLogFile();
            ensureFileInsideUpdaterLogsFolder(logFile);
            Path logPath = logFile.toPath();
            if (Files.exists(logPath, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isRegularFile(logPath, LinkOption.NOFOLLOW_LINKS)) {
                System.err.println("Refusing to initialize non-regular " + UPDATER_LOG_FILE_NAME + ": "
                        + logFile.getAbsolutePath());
                return;
            }
            Files.write(
                    logPath,
                    new byte[0],
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        } catch (Exception e) {
            System.err.println("Failed to initialize " + UPDATER_LOG_FILE_NAME + ": " + e.getMessage());
        }
    }

    private static void logStartupDiagnostics(File clientFolder, File localLauncherJar, String javaBinary, String[] launcherArgs) {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        long maxMemory = runtime.maxMemory();
        // Estimates headroom up to the heap limit: with max 4096 MB, total 256 MB and free 200 MB,
        // used is 56 MB and presumable free is 4040 MB.
        long presumableFreeMemory = maxMemory - usedMemory;

        log("========== LauncherUpdater Startup ==========");
        log("Specs: osName=" + System.getProperty("os.name")
                + ", osVersion=" + System.getProperty("os.version")
                + ", osArch=" + System.getProperty("os.arch")
                + ", cpuCores=" + runtime.availableProcessors()
                + ", user=" + System.getProperty("user.name"));
        log("JVM: javaVersion=" + System.getProperty("java.version")
                + ", javaVendor=" + System.getProperty("java.vendor")
                + ", javaHome=" + System.getProperty("java.home")
                + ", userDir=" + System.getProperty("user.dir"));
        log("Memory: max=" + formatBytes(maxMemory)
                + ", total=" + formatBytes(totalMemory)
                + ", used=" + formatBytes(usedMemory)
                + ", freeWithinTotal=" + formatBytes(freeMemory)
                + ", presumableFreeUntilXmx=" + formatBytes(presumableFreeMemory));
        log("Paths: clientFolder=" + safePath(clientFolder)
                + ", localLauncher=" + describeFile(localLauncherJar)
                + ", selectedJavaBinary=" + javaBinary
                + ", selectedJavaHome=" + deriveJavaHomeFromBinary(javaBinary)
                + ", logFile=" + safePath(getUpdaterLogFile())
                + ", updaterArgsCount=" + (launcherArgs == null ? 0 : launcherArgs.length));

        // Hashes the existing JAR just for the log; runUpdater hashes it again in
        // isValidLocalLauncher once the manifest is known.
        if (localLauncherJar != null && localLauncherJar.exists() && localLauncherJar.isFile()) {
            try {
                log("Local launcher SHA-256=" + sha256OfFile(localLauncherJar));
            } catch (Exception e) {
                logFailure("Failed to calculate startup local launcher SHA-256 for " + safePath(localLauncherJar), e);
            }
        }
    }

    /**
     * Lists every X.509 certificate in each signer's path with subject, issuer, hex serial and
     * public-key hash, so a log shows which key signed a rejected entry; non-X.509 certificates
     * are skipped and a key that cannot be hashed shows n/a.
     */
    private static String describeSigners(CodeSigner[] signers) {
        if (signers == null || signers.length == 0) {
            return "none";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < signers.length; i++) {
            CodeSigner signer = signers[i];
            if (i > 0) {
                sb.append(" | ");
            }
            if (signer == null || signer.getSignerCertPath() == null) {
                sb.append("signer[").append(i).append("]=null");
                continue;
            }

            int certIndex = 0;
            for (Certificate certificate : signer.getSignerCertPath().getCertificates()) {
                if (!(certificate instanceof X509Certificate)) {
                    continue;
                }
                X509Certificate x509 = (X509Certificate) certificate;
                String publicKeySha = "n/a";
                try {
                    publicKeySha = sha256Hex(x509.getPublicKey().getEncoded());
                } catch (Exception ignored) {
                }
                if (certIndex > 0) {
                    sb.append(", ");
                }
                sb.append("cert[").append(certIndex).append("]{")
                        .append("subject=").append(x509.getSubjectX500Principal().getName())
                        .append(", issuer=").append(x509.getIssuerX500Principal().getName())
                        .append(", serial=").append(x509.getSerialNumber().toString(16))
                        .append(", publicKeySha256=").append(publicKeySha)
                        .append("}");
                certIndex++;
            }
        }
        return sb.toString();
    }

    private static String describeFile(File file) {
        if (file == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("path=").append(file.getAbsolutePath());
        sb.append(", exists=").append(file.exists());
        sb.append(", isFile=").append(file.isFile());
        if (file.exists() && file.isFile()) {
            sb.append(", sizeBytes=").append(file.length());
            sb.append(", lastModifiedEpochMs=").append(file.lastModified());
        }
        return sb.toString();
    }

    /**
     * Names appear in the order File.list returns; with 25 entries and a limit of 20, the first 20
     * are listed and then an ellipsis, while the count still reports 25.
     */
    private static String describeFolderContents(File folder, int maxEntries) {
        if (folder == null) {
            return "null-folder";
        }
        if (!folder.exists() || !folder.isDirectory()) {
            return "not-a-directory:" + folder.getAbsolutePath();
        }

        String[] list = folder.list();
        if (list == null) {
            return "unreadable-directory:" + folder.getAbsolutePath();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("folder=").append(folder.getAbsolutePath())
                .append(", count=").append(list.length)
                .append(", entries=[");

        int limit = Math.min(maxEntries, list.length);
        for (int i = 0; i < limit; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(list[i]);
        }
        if (list.length > limit) {
            sb.append(", ...");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Goes two levels up from the binary: a binary at /opt/jre/bin/java gives /opt/jre, while a
     * bare java with no parent directory gives n/a, which launchLocalLauncherOrFail uses to skip
     * the Java-home property.
     */
    private static String deriveJavaHomeFromBinary(String javaBinary) {
        if (javaBinary == null || javaBinary.trim().isEmpty()) {
            return "n/a";
        }

        File binary = new File(javaBinary);
        File binDir = binary.getParentFile();
        File home = binDir == null ? null : binDir.getParentFile();
        return home == null ? "n/a" : home.getAbsolutePath();
    }

    private static String safePath(File file) {
        return file == null ? "null" : file.getAbsolutePath();
    }

    /**
     * Flattens line breaks to spaces and trims before measuring, so a 300-character body previewed
     * at 240 comes back as 240 characters plus an ellipsis, 243 in all.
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
     * Divides by 1024 until the value is below 1024 or the largest unit is reached: 1536 gives
     * 1.50 KB (1536 B), and 1048576 gives 1.00 MB (1048576 B).
     */
    private static String formatBytes(long bytes) {
        if (bytes < 0) {
            return bytes + " B";
        }
        if (bytes < 1024L) {
            return bytes + " B";
        }

        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unitIndex = -1;
        while (value >= 1024.0 && unitIndex < units.length - 1) {
            value /= 1024.0;
            unitIndex++;
        }

        return String.format(Locale.ENGLISH, "%.2f %s (%d B)", value, units[unitIndex], bytes);
    }

    /**
     * Resolves to the logs subfolder of the client folder; the path is rebuilt from user.home on
     * every call rather than cached.
     */
    private static File getUpdaterLogFile() {
        return new File(getUpdaterLogsFolder(), UPDATER_LOG_FILE_NAME);
    }

    private static File getUpdaterLogsFolder() {
        return new File(getClientFolder(), LOG_FOLDER_NAME);
    }

    private static File getClientFolder() {
        return new File(System.getProperty("user.home"), LOCAL_CLIENT_FOLDER_NAME);
    }

    /**
     * Holds a manifest that passed parseManifest: an https URL string and a lowercase 64-character
     * hex SHA-256.
     */
    private static final class ManifestData {
        private final String launcherUrl;
        private final String sha256;

        private ManifestData(String launcherUrl, String sha256) {
            this.launcherUrl = launcherUrl;
            this.sha256 = sha256;
        }
    }

    /**
     * Outcome of one upload attempt: responseCode is -1 when the request threw, and the body is
     * never null, so previewForLog and equals calls need no null checks.
     */
    private static final class UploadAttemptResult {
        private final boolean success;
        private final int responseCode;
        private final String responseBody;

        private UploadAttemptResult(boolean success, int responseCode, String responseBody) {
            this.success = success;
            this.responseCode = responseCode;
            this.responseBody = responseBody == null ? "" : responseBody;
        }
    }
}
