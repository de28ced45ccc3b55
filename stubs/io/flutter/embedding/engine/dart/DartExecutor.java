// Stand-in for Flutter's DartExecutor: it only hands out the messenger of the engine.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Unlike Flutter's DartExecutor, it does not implement BinaryMessenger itself.
 */
public class DartExecutor {

  private final BinaryMessenger binaryMessenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }
}
