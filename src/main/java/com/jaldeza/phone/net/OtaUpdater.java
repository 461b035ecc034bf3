/*
 * Runs an over-the-air app update on a background thread. It reads the backend URL, device token
 * and device id from stored config, resolves a manifest URL, fetches the manifest, and skips the
 * update when its version code is not newer than the installed one unless forced. It then
 * downloads the APK, checks its optional SHA-256 and size, and opens the system installer.
 * Progress goes to a Listener as stage names, and every return in execute is preceded by a stage
 * with terminal true. The token is attached only to requests whose URL shares scheme, host and
 * port with the backend URL.
 */
package com.jaldeza.phone.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.jaldeza.phone.BuildConfig;
import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;
import com.jaldeza.phone.model.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class OtaUpdater {
    private static final String TAG = "OtaUpdater";

    /**
     * Called from the worker thread, not the caller's thread, so implementations that touch UI
     * must switch threads themselves.
     */
    public interface Listener {
        void onStage(String stage, String detail, boolean terminal);
    }

    private final Context appContext;
    /**
     * One client per updater, used for both the manifest and the APK requests.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().build();
    private final AppConfigStore configStore;

    public OtaUpdater(Context context) {
        this.appContext = context.getApplicationContext();
        this.configStore = new AppConfigStore(this.appContext);
    }

    /**
     * Returns at once; execute runs on a daemon thread named ota-updater, so an update in progress
     * does not keep the process alive.
     */
    public void run(String args, Listener listener) {
        Thread worker = new Thread(() -> execute(args, listener), "ota-updater");
        worker.setDaemon(true);
        worker.start();
    }

    private void execute(String args, Listener listener) {
        AppConfig cfg = configStore.load();
        // Null config values become empty strings so the blank checks below cover both cases.
        String base = cfg.backendBaseUrl() == null ? "" : cfg.backendBaseUrl().trim();
        String token = cfg.deviceToken() == null ? "" : cfg.deviceToken().trim();
        String deviceId = cfg.deviceId() == null ? "" : cfg.deviceId().trim();

        // args is a whitespace-separated list of key=value tokens, e.g. "manifest_url=<url>
        // force=yes".
        String manifestOverride = parseArg(args, "manifest_url");
        boolean force = parseBoolArg(args, "force");

        String manifestUrl = manifestOverride;
        // Without an override the URL is the backend base, the configured path stripped of leading
        // slashes, and the url-encoded device id; a base already ending in "/" gets no extra
        // separator.
        if (manifestUrl.isBlank()) {
            if (base.isBlank()) {
                notify(listener, "ERROR", "OTA manifest URL missing and backend URL is empty.", true);
                return;
            }
            String path = trimLeadingSlash(AppSettings.OTA_MANIFEST_PATH);
            String sep = base.endsWith("/") ? "" : "/";
            manifestUrl = base + sep + path + "?device_id=" + urlEncode(deviceId);
        }

        notify(listener, "STARTED", "Checking OTA manifest...", false);
        ManifestInfo manifest;
        try {
            // A manifest override on another origin, or any URL when the base is empty, is fetched
            // with no token.
            manifest = fetchManifest(manifestUrl, sameOrigin(manifestUrl, base) ? token : "");
        } catch (Exception ex) {
            Log.w(TAG, "Manifest fetch failed", ex);
            notify(listener, "ERROR", "OTA manifest fetch failed: " + ex.getMessage(), true);
            return;
        }

        if (manifest == null || manifest.apkUrl().isBlank()) {
            notify(listener, "ERROR", "OTA manifest invalid: missing apk_url.", true);
            return;
        }

        // Equal or lower version codes end the run unless force was passed; e.g. installed 12 and
        // manifest 12 reports SKIP.
        if (!force && manifest.versionCode() <= BuildConfig.VERSION_CODE) {
            notify(
                    listener,
                    "SKIP",
                    "No update needed. Installed vCode=" + BuildConfig.VERSION_CODE + ", manifest vCode=" + manifest.versionCode() + ".",
                    true
            );
            return;
        }

        notify(
                listener,
                "DOWNLOADING",
                "Downloading APK " + manifest.versionName() + " (" + manifest.versionCode() + ")...",
                false
        );
        File apkFile;
        try {
            // The APK URL gets its own origin check, so a backend manifest pointing to another
            // host is downloaded without the token.
            apkFile = downloadApk(manifest, sameOrigin(manifest.apkUrl(), base) ? token : "");
        } catch (Exception ex) {
            Log.w(TAG, "APK download failed", ex);
            notify(listener, "ERROR", "OTA download failed: " + ex.getMessage(), true);
            return;
        }
        // Catches a zero-length response body, which downloadApk still writes out as an empty
        // file.
        if (apkFile == null || !apkFile.exists() || apkFile.length() <= 0L) {
            notify(listener, "ERROR", "Downloaded APK file is empty.", true);
            return;
        }

        // A blank sha256 skips the hash check; the comparison ignores case because sha256()
        // returns lowercase hex.
        if (!manifest.sha256().isBlank()) {
            try {
                String expected = manifest.sha256();
                String actual = sha256(apkFile);
                if (!expected.equalsIgnoreCase(actual)) {
                    notify(listener, "ERROR", "SHA256 mismatch. expected=" + expected + " got=" + actual, true);
                    return;
                }
            } catch (Exception ex) {
                notify(listener, "ERROR", "SHA256 verification failed: " + ex.getMessage(), true);
                return;
            }
        }
        // Size is compared only when the manifest gives a positive size_bytes; 0 or an absent
        // field means no check.
        if (manifest.sizeBytes() > 0L && apkFile.length() != manifest.sizeBytes()) {
            notify(
                    listener,
                    "ERROR",
                    "APK size mismatch. expected=" + manifest.sizeBytes() + " got=" + apkFile.length(),
                    true
            );
            return;
        }

        try {
            // Without the install-unknown-apps permission the settings screen opens and the run
            // ends with ACTION_REQUIRED; the user must start the update again after granting it.
            boolean allowed = appContext.getPackageManager().canRequestPackageInstalls();
            if (!allowed) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settings.setData(Uri.parse("package:" + appContext.getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(settings);
                notify(listener, "ACTION_REQUIRED", "Allow install unknown apps for Tornado Andur, then run /fleet update again.", true);
                return;
            }

            // The file is shared through the app's FileProvider under the package name plus
            // ".fileprovider", whose paths must cover the ota directory; getUriForFile throws
            // otherwise and the catch below reports it.
            Uri apkUri = FileProvider.getUriForFile(
                    appContext,
                    appContext.getPackageName() + ".fileprovider",
                    apkFile
            );
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK is required because the activity is started from the application context;
            // the read grant lets the installer open the content URI.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            appContext.startActivity(install);
            notify(
                    listener,
                    "INSTALL_PROMPTED",
                    "Update ready: install prompt opened for " + apkFile.getName() + ".",
                    true
            );
        } catch (Exception ex) {
            Log.w(TAG, "Install prompt failed", ex);
            notify(listener, "ERROR", "Failed to open installer: " + ex.getMessage(), true);
        }
    }

    /**
     * Accepts either a top-level object or one nested under "manifest"; missing fields fall back
     * to 0, empty strings or false, so an absent apk_url reaches execute as an empty string.
     * Non-2xx responses throw "HTTP <code>".
     */
    private ManifestInfo fetchManifest(String url, String token) throws Exception {
        Request.Builder request = new Request.Builder().url(url).get();
        addOtaAuthHeaders(request, token);
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            String body = response.body() == null ? "{}" : response.body().string();
            JSONObject root = new JSONObject(body);
            JSONObject manifest = root.optJSONObject("manifest");
            if (manifest == null) {
                manifest = root;
            }
            int versionCode = manifest.optInt("version_code", 0);
            String versionName = manifest.optString("version_name", "");
            String apkUrl = manifest.optString("apk_url", "");
            String sha256 = manifest.optString("sha256", "");
            long sizeBytes = manifest.optLong("size_bytes", 0L);
            boolean force = manifest.optBoolean("force", false);
            return new ManifestInfo(versionCode, versionName, apkUrl, sha256, sizeBytes, force);
        }
    }

    /**
     * Stores the file in an ota folder under the external downloads directory, or under internal
     * files when that is unavailable; the name depends only on versionCode, so downloading the
     * same version again overwrites the earlier file.
     */
    private File downloadApk(ManifestInfo manifest, String token) throws Exception {
        File baseDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (baseDir == null) {
            baseDir = appContext.getFilesDir();
        }
        File otaDir = new File(baseDir, "ota");
        if (!otaDir.exists() && !otaDir.mkdirs()) {
            throw new IllegalStateException("Cannot create OTA directory");
        }
        String name = "Tornado-Andur-v" + manifest.versionCode() + ".apk";
        File apkFile = new File(otaDir, name);

        Request.Builder request = new Request.Builder().url(manifest.apkUrl()).get();
        addOtaAuthHeaders(request, token);
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            InputStream in = response.body() == null ? null : response.body().byteStream();
            if (in == null) {
                throw new IllegalStateException("Empty APK response body");
            }
            try (FileOutputStream out = new FileOutputStream(apkFile, false)) {
                byte[] buffer = new byte[32 * 1024];
                int n;
                // read returns -1 only at end of stream; a zero-length read writes nothing and
                // loops again.
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            }
        }
        return apkFile;
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex characters,
     * two per digest byte.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, n);
            }
        }
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * A null listener makes progress silent; a null stage or detail is passed on as an empty
     * string.
     */
    private static void notify(Listener listener, String stage, String detail, boolean terminal) {
        if (listener != null) {
            listener.onStage(stage == null ? "" : stage, detail == null ? "" : detail, terminal);
        }
    }

    /**
     * A blank token adds no header. A token with a dot after its first character goes as a Bearer
     * Authorization header, anything else as X-Device-Token; e.g. "ab.cd" is sent as Bearer, while
     * ".abcd" and "abcd" go as X-Device-Token.
     */
    private static void addOtaAuthHeaders(Request.Builder builder, String token) {
        String normalized = token == null ? "" : token.trim();
        if (normalized.isBlank()) {
            return;
        }
        if (normalized.indexOf('.') > 0) {
            builder.header("Authorization", "Bearer " + normalized);
        } else {
            builder.header("X-Device-Token", normalized);
        }
    }

    /** The device token goes only to the configured backend's scheme, host and port. */
    private static boolean sameOrigin(String url, String base) {
        // A URL that fails to parse, including an empty base, counts as a different origin;
        // HttpUrl reports default ports, so an explicit :443 and an implicit https port compare
        // equal.
        HttpUrl target = HttpUrl.parse(url);
        HttpUrl backend = HttpUrl.parse(base);
        return target != null && backend != null
                && target.scheme().equals(backend.scheme())
                && target.host().equals(backend.host())
                && target.port() == backend.port();
    }

    /**
     * The key match ignores case but the value keeps it; the first token with a non-empty value
     * after "key=" wins, and a bare "key=" is skipped. Values cannot contain spaces because tokens
     * are split on whitespace.
     */
    private static String parseArg(String args, String key) {
        if (args == null || args.isBlank() || key == null || key.isBlank()) {
            return "";
        }
        String needle = key.trim().toLowerCase(Locale.US) + "=";
        String[] tokens = args.trim().split("\\s+");
        for (String token : tokens) {
            if (token == null || token.isBlank()) {
                continue;
            }
            String t = token.trim();
            if (t.toLowerCase(Locale.US).startsWith(needle) && t.length() > needle.length()) {
                return t.substring(needle.length());
            }
        }
        return "";
    }

    /**
     * Only 1, true, yes or on (case ignored) mean true; anything else, including a missing key,
     * means false.
     */
    private static boolean parseBoolArg(String args, String key) {
        String raw = parseArg(args, key);
        if (raw.isBlank()) {
            return false;
        }
        String value = raw.trim().toLowerCase(Locale.US);
        return value.equals("1")
                || value.equals("true")
                || value.equals("yes")
                || value.equals("on");
    }

    private static String trimLeadingSlash(String path) {
        if (path == null) {
            return "";
        }
        String p = path.trim();
        // Strips every leading slash so the joined URL has exactly one separator after the base.
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    /**
     * Uses form encoding, so a space becomes "+"; if encoding throws, the value is returned
     * unencoded.
     */
    private static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ex) {
            return value;
        }
    }

    /**
     * Manifest fields with defaults already applied by the opt calls, so the strings are non-null
     * and the numbers default to 0.
     */
    private record ManifestInfo(
            int versionCode,
            String versionName,
            String apkUrl,
            String sha256,
            long sizeBytes,
            boolean force
    ) {}
}
