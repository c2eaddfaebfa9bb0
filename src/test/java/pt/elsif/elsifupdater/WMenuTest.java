/*
 * Robolectric tests of WMenu, the activity that fetches an APK through DownloadManager into the
 * app's external Downloads folder and then opens the installer. Started with version, apk and
 * description extras it enqueues the download at once; started alone it shows its own name and
 * version and waits for Atualizar. The tests drive the shadow request through its statuses and
 * idle the main looper so that WMenu reacts. setUp allows package installs by default and empties
 * FileProvider's static cache, so a provider setup cached in an earlier test's application is not
 * reused.
 */
package pt.elsif.elsifupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WMenuTest {

    /**
     * Every download URI is this base plus the apk name.
     */
    private static final String URL = "https://downloads.example/pda/android/";

    @Before
    public void setUp() {
        // Only the install-permission test turns this off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static WMenu start(String apk) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WMenu.class)
                .putExtra("version", "2.0").putExtra("apk", apk).putExtra("description", "Dashboard");
        // setup() runs create, start and resume, so anything WMenu does on start has already
        // happened.
        return Robolectric.buildActivity(WMenu.class, intent).setup().get();
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static ShadowDownloadManager.ShadowRequest lastRequest() {
        // The newest request is at index count - 1.
        return shadowOf(downloads().getRequest(downloads().getRequestCount() - 1));
    }

    /** The request ends with the given status; with content, the file is first put at its destination. */
    private static void complete(int status, String content) throws Exception {
        ShadowDownloadManager.ShadowRequest request = lastRequest();
        // The file is written before the status changes, because on success WMenu needs the file
        // at the destination.
        if (content != null) Files.write(new File(request.getDestination().getPath()).toPath(), content.getBytes());
        request.setStatus(status);
        // One second of main-looper time lets WMenu act on the new status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(WMenu wmenu, int id) {
        return ((TextView) wmenu.findViewById(id)).getText().toString();
    }

    @Test
    public void startedAloneUpdatesItselfOnAtualizar() {
        WMenu wmenu = Robolectric.buildActivity(WMenu.class).setup().get();
        assertEquals("Atualização aplicação pt.elsif.elsifupdater (AppUpdater)   v1.5", text(wmenu, R.id.tvInfo));
        assertEquals("", text(wmenu, R.id.progressText));
        assertEquals("000100000005", MainMod.AppVersion);
        // Without extras nothing is downloaded until the button is tapped.
        assertEquals(0, downloads().getRequestCount());

        wmenu.findViewById(R.id.butAtualizar).performClick();
        // Its own update is AppUpdater.apk at the same base URL.
        assertEquals(URL + "AppUpdater.apk", lastRequest().getUri().toString());
    }

    @Test
    public void extrasEnqueueTheDownloadAtOnce() {
        WMenu wmenu = start("Dashboard.apk");
        // With extras the line names the target app and has no version suffix.
        assertEquals("Atualização aplicação pt.elsif.pa.dashb (Dashboard)", text(wmenu, R.id.tvInfo));
        ShadowDownloadManager.ShadowRequest request = lastRequest();
        assertEquals(URL + "Dashboard.apk", request.getUri().toString());
        assertEquals("Atualização Dashboard", request.getTitle().toString());
        File expected = new File(wmenu.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Dashboard.apk");
        // The destination is the app-specific external Downloads folder, named after the apk
        // extra.
        assertEquals(expected.getPath(), request.getDestination().getPath());
    }

    @Test
    public void showsProgressThenInstallsAndFinishes() throws Exception {
        WMenu wmenu = start("Dashboard.apk");
        lastRequest().setTotalSize(200);
        lastRequest().setBytesSoFar(50);
        complete(DownloadManager.STATUS_RUNNING, null);
        // Progress is bytesSoFar over totalSize: 50 of 200 is 25, shown as text and on the bar.
        assertEquals("Descarregando... 25%", text(wmenu, R.id.progressText));
        assertEquals(25, ((ProgressBar) wmenu.findViewById(R.id.progressBar)).getProgress());

        complete(DownloadManager.STATUS_SUCCESSFUL, "apk");
        assertEquals("Download concluído. Instalando...", text(wmenu, R.id.progressText));
        Intent install = shadowOf(wmenu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the app's FileProvider, not a file path.
        assertEquals("content://pt.elsif.elsifupdater.provider/downloads/Dashboard.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Once the installer has been started WMenu finishes.
        assertTrue(wmenu.isFinishing());
    }

    @Test
    public void asksForInstallPermissionThenInstalls() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        WMenu wmenu = start("Dashboard.apk");
        complete(DownloadManager.STATUS_SUCCESSFUL, "apk");
        ShadowActivity.IntentForResult settings = shadowOf(wmenu).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:pt.elsif.elsifupdater", settings.intent.getDataString());
        // With installs not allowed, WMenu opens this app's unknown-sources settings for result
        // with request code 101.
        assertEquals(101, settings.requestCode);

        shadowOf(wmenu.getPackageManager()).setCanRequestPackageInstalls(true);
        // Result code 0 is RESULT_CANCELED, yet the install still starts, so what matters is the
        // permission state once the user comes back.
        shadowOf(wmenu).receiveResult(settings.intent, 0, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(wmenu).getNextStartedActivity().getAction());
    }

    @Test
    public void belowAndroid10AsksForStorageBeforeDownloading() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by all tests, hence the finally below that puts the
        // real value back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            WMenu wmenu = start("Dashboard.apk");
            ShadowActivity.PermissionsRequest asked = shadowOf(wmenu).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            assertEquals(100, asked.requestCode);
            // Below Android 10 WMenu asks for WRITE_EXTERNAL_STORAGE with request code 100 and
            // enqueues nothing yet.
            assertEquals(0, downloads().getRequestCount());

            wmenu.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            // A denial leaves it with no download; only a grant enqueues it.
            assertEquals(0, downloads().getRequestCount());
            wmenu.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(URL + "Dashboard.apk", lastRequest().getUri().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void errorsToastAndFinish() throws Exception {
        WMenu outside = start("../x.apk");
        assertEquals("Nome de ficheiro inválido para a atualização", ShadowToast.getTextOfLatestToast());
        assertTrue(outside.isFinishing());
        // An apk name with ".." is refused before any download: a toast and finish.
        assertEquals(0, downloads().getRequestCount());

        WMenu failed = start("Dashboard.apk");
        complete(DownloadManager.STATUS_FAILED, null);
        // A failed status gives a toast with the reason code, 0 here, and ends the activity.
        assertEquals("Download falhou (code: 0)", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());

        File stale = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Dashboard.apk");
        Files.write(stale.toPath(), "apk anterior".getBytes()); // deixada por uma atualização anterior
        WMenu missing = start("Dashboard.apk");
        complete(DownloadManager.STATUS_SUCCESSFUL, null);
        assertEquals("A APK para atualização não foi encontrada", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
        // A file left at the destination by an earlier run does not count as the download: success
        // with no new file gives the not-found toast and no installer.
        assertNull(shadowOf(missing).getNextStartedActivity());
    }

    @Test
    public void openAppLaunchesOrSendsToTheStore() {
        WMenu wmenu = Robolectric.buildActivity(WMenu.class).setup().get();
        wmenu.openApp("pt.elsif.elsifupdater");
        Intent launch = shadowOf(wmenu).getNextStartedActivity();
        assertEquals(WMenu.class.getName(), launch.getComponent().getClassName());
        // An installed package is launched with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        wmenu.openApp("pt.elsif.none");
        assertEquals("Não foi possível abrir a aplicação", ShadowToast.getTextOfLatestToast());
        // An unknown package gives a toast and then a market details link for that id.
        assertEquals("market://details?id=pt.elsif.none", shadowOf(wmenu).getNextStartedActivity().getDataString());
    }
}
