/*
 * Parses JSON text into an instance of the given class through one Gson instance that every call
 * shares.
 */
package tech.welridex.tuner.tuner.utils;

import com.google.gson.Gson;

/**
 * Reads the JSON that the Dart side sends, such as a metronome pattern.
 */
public final class JsonUtils {

  private static final Gson gson = new Gson();

  private JsonUtils() {
  }

  public static <T> T fromJson(String json, Class<T> type) {
    return gson.fromJson(json, type);
  }
}
