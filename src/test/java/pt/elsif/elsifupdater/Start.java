package pt.elsif.elsifupdater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Start: the README's launcher, not a test. Robolectric stands in for the Android device: this starts WMenu
 * as the launcher does, with the extras version, apk and description given as -D properties, and prints the
 * screen and the download it enqueued. Robolectric's DownloadManager fetches nothing: with -Dfile=PATH this
 * plays the device (and the user) for that download: it taps Atualizar on the self-update screen, puts the
 * file at the request's destination, marks it successful, and allows installs when WMenu opens the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WMenu.class);
        for (String extra : new String[]{"version", "apk", "description"}) {
            if (System.getProperty(extra) != null) intent.putExtra(extra, System.getProperty(extra));
        }
        WMenu wmenu = Robolectric.buildActivity(WMenu.class, intent).setup().get();
        print("tvInfo", ((TextView) wmenu.findViewById(R.id.tvInfo)).getText());
        print("progressText", ((TextView) wmenu.findViewById(R.id.progressText)).getText());
        print("button", ((TextView) wmenu.findViewById(R.id.butAtualizar)).getText());

        String file = System.getProperty("file");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) wmenu.getSystemService(Context.DOWNLOAD_SERVICE));
        if (file != null && downloads.getRequestCount() == 0) {
            print("tap", "Atualizar");
            wmenu.findViewById(R.id.butAtualizar).performClick();
        }
        if (downloads.getRequestCount() == 0) return;
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        print("download", request.getUri() + " -> " + request.getDestination());
        if (file == null) return;

        long size = Files.size(Files.copy(new File(file).toPath(),
                new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING));
        request.setTotalSize(size);
        request.setBytesSoFar(size);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("progressText", ((TextView) wmenu.findViewById(R.id.progressText)).getText());

        ShadowActivity screen = shadowOf(wmenu);
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        if (settings != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(settings.intent.getAction())) {
            print("started", settings.intent + " " + settings.intent.getData() + " (request code " + settings.requestCode + ")");
            shadowOf(wmenu.getPackageManager()).setCanRequestPackageInstalls(true);
            screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        }
        Intent install = screen.getNextStartedActivity();
        if (install != null) print("started", install + " " + install.getData() + " " + install.getType());
        print("finishing", wmenu.isFinishing());
    }

    private static void print(String what, Object value) {
        System.out.println("[Start] " + what + ": " + value);
    }
}
