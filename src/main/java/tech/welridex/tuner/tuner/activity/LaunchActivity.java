/*
 * Passes straight through to SplashActivity, using the act_null animation for both sides of the
 * transition, and finishes at once so Back never returns here.
 */
package tech.welridex.tuner.tuner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tech.welridex.tuner.violintuner.R;

public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        startActivity(new Intent(this, SplashActivity.class));
        overridePendingTransition(R.anim.act_null, R.anim.act_null);
        finish();
    }
}
