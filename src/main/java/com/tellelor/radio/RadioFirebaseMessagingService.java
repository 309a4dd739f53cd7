/*
 * Registers the device's push token with the station server so it can receive station event, new
 * music and request status notifications. A new token arrives through onNewToken and is screened
 * by registerToken before it is handed to a new thread. sendToken reads a listener id from shared
 * preferences, creating and saving one if none is stored. It then posts the platform, token,
 * listener id and topics as JSON, and records the token as registered only on a 2xx reply.
 */
package com.tellelor.radio;

import app.dispatch.ArgumentDispatchTask;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioFirebaseMessagingService extends FirebaseMessagingService {
  private static final String BASE_URL = "https://radio-station.example";

  public static void registerToken(Context context, String token) {
    // Null tokens, and tokens shorter than 20 characters after trimming, are dropped silently and
    // start no thread.
    if (context == null || token == null || token.trim().length() < 20) return;
    // The registration work runs on a new thread instead of the caller's thread.
    new Thread(new ArgumentDispatchTask(context, token, 6)).start();
  }

  public static void uploadToken(Context context, String token) {
    sendToken(context, token);
  }

  @Override
  public void onNewToken(String token) {
    registerToken(getApplicationContext(), token);
  }

  private static void sendToken(Context context, String token) {
    try {
      SharedPreferences prefs = context.getSharedPreferences("ssm_radio_app", Context.MODE_PRIVATE);
      String listenerId = prefs.getString("listener_id", "");
      // The id is created once and saved, so later registrations reuse it: "android_" followed by
      // a random UUID with its four dashes stripped, 40 characters in all.
      if (listenerId == null || listenerId.trim().isEmpty()) {
        listenerId = "android_" + UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString("listener_id", listenerId).apply();
      }

      JSONObject payload = new JSONObject();
      payload.put("platform", "android");
      payload.put("token", token);
      payload.put("listenerId", listenerId);
      JSONArray topics = new JSONArray();
      topics.put("station_event").put("new_music").put("request_status");
      payload.put("topics", topics);

      HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + "/api/radio/push-devices").openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setDoOutput(true);
      conn.setRequestProperty("content-type", "application/json");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = conn.getResponseCode();
      // Only codes 200–299 store the token under push_token_registered; any other code, and any
      // exception, leaves the stored value unchanged and is swallowed.
      if (status >= 200 && status < 300) {
        prefs.edit().putString("push_token_registered", token).apply();
      }
      conn.disconnect();
    } catch (Exception ignored) {
    }
  }
}
