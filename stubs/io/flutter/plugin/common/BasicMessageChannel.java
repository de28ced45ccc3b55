// Stand-in for Flutter's BasicMessageChannel: send hands the message to the messenger as it is.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {

  private final BinaryMessenger messenger;

  private final String name;

  /**
   * The codec is ignored, whereas Flutter's channel encodes each message with it.
   */
  public BasicMessageChannel(BinaryMessenger messenger, String name, StandardMessageCodec codec) {
    this.messenger = messenger;
    this.name = name;
  }

  public void send(T message) {
    messenger.send(name, message);
  }
}
