/*
 * Shows a splash layout while it preloads two sound players and makes sure microphone access is
 * granted before opening MainActivity. onCreate keeps the screen on, loads the sounds, then runs
 * startSplashFlow, which suppresses the hidden-API warning and checks RECORD_AUDIO. A granted
 * permission, or an API level below M, leads through proceedToMain and skipSplash to
 * openMainActivity. A missing one shows a dialog whose OK button requests it, and the permission
 * result repeats the check, so the dialog returns until access is granted. The resumed flag, set
 * in onResume and cleared in onPause, opens MainActivity when a resume arrives without a pause in
 * between.
 */
package tech.welridex.tuner.tuner.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.sound.SoundPlayer;
import tech.welridex.tuner.tuner.MainActivity;
import tech.welridex.tuner.violintuner.R;

public class SplashActivity extends Activity implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so other permission results are ignored.
     */
    private static final int PERMISSIONS_MICROPHONE = 257;

    String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO
    };

    private LinearLayout picContainerLayout = null;
    private RelativeLayout pictureView = null;

    /**
     * True between onResume and the next onPause; a second onResume that finds it still true opens
     * MainActivity.
     */
    private boolean resumed = false;

    /**
     * Every granted path runs proceedToMain, then skipSplash, then openMainActivity, so the splash
     * is left as soon as permission is confirmed.
     */
    private void proceedToMain() {

        skipSplash();
    }

    private void checkMicrophonePermission() {

        // Below Android M, permissions are granted at install time, so the runtime check is
        // skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            onPermissionsGranted();

        } else {

            boolean hasPermission = true;

            // Stops at the first permission not granted; one missing entry is enough to show the
            // dialog.
            for (String permission : permissions) {

                if (ContextCompat.checkSelfPermission(SplashActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }

            if (!hasPermission) {
                showPermissionDialog();
            } else {
                onPermissionsGranted();
            }
        }
    }

    // disable Hidden API Warning
    private void disableHiddenApiWarning() {
        // Both blocks catch every exception, so on a platform lacking these classes or members the
        // step does nothing and startup continues.
        try {
            Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> constructor = clazz.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
        }

        // Gets the process's ActivityThread through its static currentActivityThread method, then
        // sets its mHiddenApiWarningShown field to true.
        try {
            Class<?> aClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = aClass.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
        }
    }

    /**
     * Finishing here takes the splash off the back stack, so Back from MainActivity does not
     * return to it.
     */
    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_keep);
        finish();
    }

    private void prepareSplash() {

    }

    /**
     * onResume calls this only while resumed is already true, so in practice this branch opens
     * MainActivity.
     */
    private void resumeOrOpenMain() {

        if (resumed) {

            openMainActivity();

        } else {

            resumed = true;
        }
    }

    private void onPermissionsGranted() {

        proceedToMain();
    }

    private void requestMicrophonePermission() {

        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_MICROPHONE);
    }

    private void skipSplash() {

        openMainActivity();
    }

    /**
     * The dialog cannot be cancelled, so OK, which starts the system permission request, is the
     * only way past it.
     */
    private void showPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.needMicrophonePermission));
        builder.setPositiveButton(getResources().getString(android.R.string.ok),
                (dialog, which) -> requestMicrophonePermission());
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * prepareSplash has an empty body; the permission check runs last because it may start
     * MainActivity from within onCreate.
     */
    private void startSplashFlow() {

        prepareSplash();

        disableHiddenApiWarning();

        checkMicrophonePermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK leaves the splash showing.
        if (resultCode == RESULT_OK) {

            openMainActivity();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.splashPictureView:

                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        FrameLayout root = findViewById(R.id.fl);

        // Keeps the display awake while the splash and permission dialog are up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        picContainerLayout = findViewById(R.id.splashPicContainerLayout);
        picContainerLayout.setVisibility(View.VISIBLE);

        pictureView = findViewById(R.id.splashPictureView);
        pictureView.setOnClickListener(this);

        // The application context is used so these singletons do not hold this activity, which
        // finishes soon after.
        SoundPlayer notePlayer = SoundPlayer.getInstance();
        notePlayer.loadSounds(getApplicationContext());

        // Fully qualified because the imported SoundPlayer from app.sound has the same simple
        // name.
        tech.welridex.tuner.tuner.sound.SoundPlayer correctSoundPlayer = tech.welridex.tuner.tuner.sound.SoundPlayer.getInstance();
        correctSoundPlayer.load(getApplicationContext());

        startSplashFlow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        // Returning true consumes Back, so the default handling that would finish the splash never
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // do nothing

            return true;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // grantResults are not read; the real permission state is checked again, so a denial
        // brings the dialog back.
        if (requestCode == PERMISSIONS_MICROPHONE) {

            checkMicrophonePermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume after onCreate the flag is still false, so only the flag is set.
        if (resumed) {

            resumeOrOpenMain();
        }

        resumed = true;
    }

}
