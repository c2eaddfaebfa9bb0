/*
 * Downloads an APK with DownloadManager into this app's external downloads folder and then hands
 * it to the package installer through a FileProvider URI. Intent extras choose the file name and
 * description; without them the activity prepares to fetch the updater's own APK and waits for the
 * button. The flow is checkPermissionsAndDownload, startDownload, startPolling (once a second on a
 * Handler), installApk, startInstallationIntent. Storage permission is requested only below
 * Android Q, and the install-unknown-apps permission is checked from Android O.
 */
package pt.elsif.elsifupdater;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class WMenu extends Activity {

    private static final String TAG = "WMenu";

    /**
     * The file name is appended to this base to form the download address.
     */
    private String APK_URL = "https://downloads.example/pda/android/";

    /**
     * Comes from the "apk" extra and is joined to the downloads folder, so startDownload checks it
     * before use.
     */
    private String APK_FILE_NAME = "";

    private String APK_DESCRIPTION = "";

    /**
     * Taken from the "version" extra; in this class it is only stored.
     */
    private String actual_version = "";

    private String apppackage = "";

    private String appversion = "";

    private TextView tvInfo;
    private ProgressBar progressBar;
    private TextView progressText;
    private EButton butAtualizar;

    private DownloadManager downloadManager;
    /**
     * -1 means nothing has been enqueued, and the poller does nothing.
     */
    private long downloadId = -1;
    private Handler handler = new Handler();
    /**
     * Set on success, failure or destroy to stop the poller from rescheduling itself.
     */
    private boolean isFinished = false;

    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final int INSTALL_PERMISSION_REQUEST_CODE = 101;

    /**
     * Set by startDownload and read by installApk and startInstallationIntent.
     */
    private File apkFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Vamos obter as propriedades inseridas na Intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("version")) {
                actual_version = extras.getString("version");
            }
            if (extras.containsKey("apk")) {
                APK_FILE_NAME = extras.getString("apk");
            }
            if (extras.containsKey("description")) {
                APK_DESCRIPTION = extras.getString("description");
            }
        }

        try {
            appversion = WMenu.this.getPackageManager().getPackageInfo(WMenu.this.getPackageName(), 0).versionName;
            // The versionName is split at its first dot: "2.15" gives "2" and "15". A name with no
            // dot makes substring(0, -1) throw, and the catch leaves appversion empty.
            String v1 = appversion.substring(0, appversion.indexOf("."));
            String v2 = appversion.substring(appversion.indexOf(".") + 1);
            // Each part is passed to Funcoes.Zerar with 4 and joined around "0000".
            MainMod.AppVersion = Funcoes.Zerar(v1, 4) + "0000" + Funcoes.Zerar(v2, 4);
        } catch (Exception e) {
            appversion = "";
        }

        // The layout must be set before findViewById.
        setContentView(R.layout.frmwmenu);

        tvInfo = findViewById(R.id.tvInfo);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);

        butAtualizar = findViewById(R.id.butAtualizar);
        butAtualizar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Also lets the user retry after a refused storage permission.
                checkPermissionsAndDownload();

            }
        });

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // Sem dados de atualização, é atualizado o próprio updater.
        if ((APK_FILE_NAME.trim().length() == 0) || (APK_DESCRIPTION.trim().length() == 0)) {
            APK_FILE_NAME = "AppUpdater.apk";
            APK_DESCRIPTION = "Atualização AppUpdater";
            progressText.setText("");
            tvInfo.setText("Atualização aplicação pt.elsif.elsifupdater (AppUpdater)" + "   v" + appversion);
        } else {
            tvInfo.setText("Atualização aplicação pt.elsif.pa.dashb (Dashboard)");
            // With update data, the download starts at once without waiting for the button.
            checkPermissionsAndDownload();
        }

    }

    private void registerDownloadReceiver() {
    }

    private void checkPermissionsAndDownload() {
        // From Android Q, writing to the app-specific folder needs no storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startDownload();
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // The download then continues in onRequestPermissionsResult once the permission is
                // granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
            } else {
                startDownload();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the permission is refused nothing happens, and the button can be used to try again.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDownload();
        }
    }

    private void startDownload() {
        // Diretório de downloads específico da aplicação
        File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        apkFile = new File(downloadsDir, APK_FILE_NAME);

        // Rejects names that lead out of the folder, such as "../x.apk". If getExternalFilesDir
        // returns null, an empty File is used as the base for the check.
        if (!isInsideFolder(downloadsDir != null ? downloadsDir : new File(""), apkFile)) {
            Toast.makeText(this, "Nome de ficheiro inválido para a atualização", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_URL + APK_FILE_NAME));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle("Atualização " + APK_DESCRIPTION);
        request.setDescription("Descarregando a última versão...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Definir o destino como o ficheiro no diretório externo da aplicação, sem a APK de uma atualização anterior
        if (apkFile.exists()) apkFile.delete();
        // DownloadManager writes straight to this file, which is the one installApk later looks
        // for.
        request.setDestinationUri(Uri.fromFile(apkFile));
        request.setMimeType("application/vnd.android.package-archive");

        // The returned id is what the poller queries.
        downloadId = downloadManager.enqueue(request);
        startPolling(); // Acompanhar o progresso do download
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator keeps a sibling with the same prefix from matching:
            // "/a/Download/f.apk" is inside "/a/Download", but "/a/DownloadX/f.apk" is not. The
            // folder path itself is also rejected.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private void startPolling() {
        Runnable pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the thread that created handler. It stops rescheduling once isFinished
                // is set or no download was enqueued.
                if (!isFinished && downloadId != -1) {
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                    // try-with-resources closes the cursor on every path, including the early
                    // returns.
                    try (Cursor cursor = downloadManager.query(query)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                            int status = cursor.getInt(statusIndex);

                            // Atualizar progress
                            int bytesIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            int totalIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            long bytesDownloaded = cursor.getLong(bytesIndex);
                            long totalBytes = cursor.getLong(totalIndex);

                            // The total size is not positive until it is known, and this guard
                            // avoids dividing by it. For example, 512000 of 2048000 bytes gives
                            // 25.
                            if (totalBytes > 0) {
                                int progress = (int) ((bytesDownloaded * 100L) / totalBytes);
                                progressBar.setProgress(progress);
                                progressText.setText("Descarregando... " + progress + "%");
                            }

                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                isFinished = true;
                                progressBar.setProgress(100);
                                progressText.setText("Download concluído. Instalando...");
                                installApk();
                                // Returning before postDelayed ends the polling.
                                return;
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                isFinished = true;
                                int reasonIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
                                int reason = cursor.getInt(reasonIndex);
                                // The DownloadManager reason code is shown, and the activity
                                // closes.
                                Toast.makeText(WMenu.this, "Download falhou (code: " + reason + ")", Toast.LENGTH_LONG).show();
                                finish();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Ignorar erros de acesso ao cursor
                    }
                    handler.postDelayed(this, 1000); // Verificar a cada segundo
                }
            }
        };
        // The first check runs as soon as the handler gets to it.
        handler.post(pollRunnable);
    }

    private void installApk() {

        if (apkFile != null && apkFile.exists()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Verificar permissão ANTES da instalação
                if (!getPackageManager().canRequestPackageInstalls()) {
                    // Opens this package's settings screen for allowing installs; the answer comes
                    // back in onActivityResult.
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(permissionIntent, INSTALL_PERMISSION_REQUEST_CODE);
                } else {
                    // Permissão já concedida, prosseguir com instalação
                    startInstallationIntent();
                }
            } else {

                startInstallationIntent();
            }
        } else {

            // Reached if the file vanished after the download finished.
            Toast.makeText(this, "A APK para atualização não foi encontrada", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // O resultCode das definições nada diz: verifica-se de novo a permissão
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE && getPackageManager().canRequestPackageInstalls()) {
            // If the permission is still refused, nothing happens and the activity stays open.
            startInstallationIntent();
        }
    }

    private void startInstallationIntent() {

        try {

            // The authority must match a FileProvider declared for this package as packageName +
            // ".provider". If it does not, getUriForFile throws and the failure toast is shown.
            Uri apkUri = FileProvider.getUriForFile(WMenu.this, WMenu.this.getPackageName() + ".provider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);
            // The activity closes once the installer has been handed the file.
            finish();

        } catch (Exception e) {

            Toast.makeText(this, "Falhou ao instalar a APK", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Function to open Android App based on package name.
     *
     * @param packagename - pass package name of app that needs to be launched in this param
     */
    public void openApp(String packagename) {
        PackageManager packageManager = getPackageManager();
        // Returns null when the package has no launchable activity or is not installed.
        Intent i = packageManager.getLaunchIntentForPackage(packagename);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            Toast.makeText(this, "Não foi possível abrir a aplicação", Toast.LENGTH_LONG).show();
            // caso não tenha esta aplicação, enviamos para a store para a instalar.
            try {
                // If no app handles the market: scheme, the store's web page is opened instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
            } catch (Exception e) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packagename)));
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poller so it does not touch views after the activity is gone.
        isFinished = true;
        handler.removeCallbacksAndMessages(null);
    }
}
