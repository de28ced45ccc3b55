/*
 * Checks the start chain and the microphone gate. With RECORD_AUDIO granted, the launcher intent
 * leads from LaunchActivity to SplashActivity to MainActivity; the launch activity finishes itself
 * and the main window keeps the screen on. Without the permission, the splash shows a dialog,
 * starts nothing, swallows back, and moves on to MainActivity only after a granted permission
 * result.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tech.welridex.tuner.tuner.activity.LaunchActivity;
import tech.welridex.tuner.tuner.activity.SplashActivity;
import tech.welridex.tuner.violintuner.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  private Intent next(Activity activity) {
    // Returns null when the activity has started nothing.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void launchGoesThroughSplashToMainWithTheMicrophone() {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    // The manifest's launcher entry must be LaunchActivity.
    assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());

    LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
    Intent toSplash = next(launch);
    assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
    // The launch activity finishes once it has started the splash.
    assertTrue(launch.isFinishing());

    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
    Intent toMain = next(splash);
    assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

    MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
    assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }

  @Test
  public void withoutTheMicrophoneTheSplashAsksAndWaits() {
    // The permission is not granted here, so the splash finds the microphone missing.
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    TextView message = dialog.findViewById(android.R.id.message);
    assertEquals(splash.getString(R.string.needMicrophonePermission), message.getText().toString());
    // Nothing is started while the dialog waits.
    assertNull(next(splash));

    // Back is swallowed while the splash waits.
    assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertTrue(!splash.isFinishing());

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the work posted by the click run, including the permission request.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // The permission is granted to the application and then reported to the splash by hand, with
    // result 0, which is PackageManager.PERMISSION_GRANTED.
    splash.onRequestPermissionsResult(257, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
    assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
  }
}
