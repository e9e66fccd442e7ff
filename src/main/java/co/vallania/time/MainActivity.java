/*
 * Hosts the Capacitor web app, registers three native plugins and runs two startup tasks: a
 * version dialog shown once per build and a Google Play in-app update check. onNewIntent tells the
 * page that new shared content may be waiting. onResume restarts an immediate update that was
 * interrupted. appUpdateManager is created in onCreate, and each update method returns early while
 * it is null.
 */
package co.vallania.time;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.BridgeActivity;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class MainActivity extends BridgeActivity {
    private AppUpdateManager appUpdateManager;
    private static final int PLAY_UPDATE_REQUEST_CODE = 1401;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge from the
        // registered plugins.
        registerPlugin(ShareIntentPlugin.class);
        registerPlugin(DocumentScannerPlugin.class);
        registerPlugin(MeetingRecorderPlugin.class);
        super.onCreate(savedInstanceState);
        appUpdateManager = AppUpdateManagerFactory.create(this);
        showAppVersionDialogOnce();
        checkForPlayUpdate();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent instead of the launch
        // intent.
        setIntent(intent);
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Posting runs the script on the WebView's thread after its pending work, and the page
        // reacts to the window event it dispatches.
        getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(
            "window.dispatchEvent(new Event('orbix-native-share-pending'))",
            null
        ));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate.
        resumePlayUpdateIfNeeded();
    }

    private void checkForPlayUpdate() {
        if (appUpdateManager == null) return;
        appUpdateManager.getAppUpdateInfo()
            .addOnSuccessListener(this::startPlayUpdateIfAvailable)
            .addOnFailureListener(error -> {
                // Failing to query Play is ignored; the app keeps running.
            });
    }

    private void resumePlayUpdateIfNeeded() {
        if (appUpdateManager == null) return;
        appUpdateManager.getAppUpdateInfo()
            .addOnSuccessListener(info -> {
                // Only an immediate flow that was already started is resumed here; new updates are
                // offered only from onCreate.
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startImmediateUpdate(info);
                }
            });
    }

    private void startPlayUpdateIfAvailable(AppUpdateInfo info) {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return;
        // Immediate is preferred; flexible is used only when immediate is not allowed, and nothing
        // is started when neither is allowed.
        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            startImmediateUpdate(info);
        } else if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            startFlexibleUpdate(info);
        }
    }

    private void startImmediateUpdate(AppUpdateInfo info) {
        try {
            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, PLAY_UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException ignored) {
            // Native Play prompt is best-effort; launch errors are ignored.
        }
    }

    private void startFlexibleUpdate(AppUpdateInfo info) {
        try {
            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, this, PLAY_UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException ignored) {
            // Best-effort native update prompt only.
        }
    }

    private void showAppVersionDialogOnce() {
        // Called from onCreate, which already runs on the UI thread, so the block runs at once.
        runOnUiThread(() -> {
            String versionName = "unknown";
            long versionCode = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName == null ? "unknown" : packageInfo.versionName;
                // getLongVersionCode exists from API 28; older releases read the int field
                // instead.
                versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
                // Falls back to the default version values.
            }

            // Keyed by both name and code, so each installed build shows the dialog once. Version
            // 1.2 build 12 gives app_info_dialog_seen_1.2_12, and an unreadable package gives
            // app_info_dialog_seen_unknown_0.
            String prefKey = "app_info_dialog_seen_" + versionName + "_" + versionCode;
            SharedPreferences preferences = getSharedPreferences("orbix_time_native", MODE_PRIVATE);
            if (preferences.getBoolean(prefKey, false)) return;

            new AlertDialog.Builder(this)
                .setTitle("Orbix Time 앱 정보")
                .setMessage("설치 앱 버전: " + versionName + "\n설치 빌드: " + versionCode + "\n패키지 ID: " + getPackageName())
                .setPositiveButton("확인", (dialog, which) -> {
                    // The flag is saved only from the confirm button, so closing the dialog any
                    // other way shows it again on the next launch.
                    preferences.edit().putBoolean(prefKey, true).apply();
                    dialog.dismiss();
                })
                .show();
        });
    }
}
