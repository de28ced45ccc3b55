// Stand-in for Flutter's BinaryMessenger. It hands Java objects, not encoded bytes, between the
// app's channels and the Dart side, which the start example and the tests play: that side calls
// a method with invokeMethod and reads what the app sent on a channel with messages.
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class here, not Flutter's interface, holding one handler per channel name.
 */
public class BinaryMessenger {

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

  private final Map<String, List<Object>> sent = new ConcurrentHashMap<>();

  /**
   * A later handler replaces an earlier one for the same channel; a null handler throws from
   * ConcurrentHashMap, whereas in Flutter null clears the handler.
   */
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  void send(String channel, Object message) {
    messages(channel).add(message);
  }

  /** The Dart side calls a method; a channel with no handler answers notImplemented. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    }
  }

  /** Every message the app has sent on the channel, oldest first. */
  public List<Object> messages(String channel) {
    return sent.computeIfAbsent(channel, name -> new CopyOnWriteArrayList<>());
  }
}
