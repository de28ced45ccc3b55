// Stand-in for the Flutter embedding's FlutterActivity, which no registry serves: an Activity that
// makes an engine in onCreate and hands it to configureFlutterEngine. It draws no Flutter UI.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  /**
   * Empty here, whereas Flutter's FlutterActivity registers the generated plugins by default, so a
   * subclass calling super gains nothing.
   */
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
  }
}
