// Stand-in for Flutter's StandardMessageCodec: the messenger stand-in hands objects as they are,
// so the codec encodes nothing.
package io.flutter.plugin.common;

public class StandardMessageCodec {

  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
