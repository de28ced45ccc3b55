// Stand-in for the Flutter engine, which no registry serves: it runs no Dart code and only holds
// the DartExecutor whose messenger joins the app's channels to the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

  private final DartExecutor dartExecutor = new DartExecutor();

  /**
   * The context is ignored and no native engine is started, unlike Flutter's.
   */
  public FlutterEngine(Context context) {
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
