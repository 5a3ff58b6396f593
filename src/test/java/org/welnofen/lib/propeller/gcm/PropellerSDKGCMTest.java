package org.welnofen.lib.propeller.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welnofen.example.ExampleGameActivity;
import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKUtil;
import org.welnofen.lib.propeller.SdkTestSupport;
import org.welnofen.stubs.StandInServer;

/**
 * Issue 7, push: the game starts the SDK against the stand-in server and sets up GCM; the test
 * plays Android's part by running the intent service that GCM starts. A second start in one test
 * is a restart of the game (fresh SDK statics, same device storage).
 */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKGCMTest {

  private ExampleGameActivity game;
  private StandInServer server;

  @After
  public void tearDown() {
    SdkTestSupport.stopServer();
  }

  private void startGame() {
    // A new server each time, so request counts start again at zero after a restart.
    server = SdkTestSupport.startServer("{}");
    game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    SdkTestSupport.settle(300);
    // The user record for this device is added only after start-up has settled, so only later
    // /api/user requests find user u1.
    server.setData("{\"users\": [{\"deviceId\": \"" + PropellerSDKUtil.getUID(game)
        + "\", \"id\": \"u1\", \"playerToken\": \"pt-1\"}]}");
  }

  /** Android's part: runs the service with the intent until it is done with it. */
  private void run(Intent intent) {
    final Service service = Robolectric.buildService(PropellerSDKGCMIntentService.class, intent)
        .create().startCommand(0, 1).get();
    // The wait ends when the service stops itself after handling the intent.
    SdkTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    // A short settle lets work posted back to the main looper finish.
    SdkTestSupport.settle(50);
  }

  private void runStartedServices() {
    Intent intent;
    // Drains the application's queue of started services, running each one until none are left.
    while ((intent = shadowOf(game.getApplication()).getNextStartedService()) != null) {
      assertEquals(PropellerSDKGCMIntentService.class.getName(),
          intent.getComponent().getClassName());
      run(intent);
    }
  }

  private static String token() throws Exception {
    // The SDK keeps the token in a private static field, so it is read by reflection.
    final Field field = PropellerSDK.class.getDeclaredField("sNotificationToken");
    field.setAccessible(true);
    return (String) field.get(null);
  }

  private List<Notification> notifications() {
    return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
  }

  private static Intent push(String payload, String customData) {
    // Built as a received GCM message, with the payload JSON and optional customData as string
    // extras.
    final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
    intent.putExtra("payload", payload);
    if (customData != null) {
      intent.putExtra("customData", customData);
    }
    return intent;
  }

  @Test
  public void registrationIdReachesTheSdkAndIsClearedOnUnregister() throws Exception {
    startGame();
    // Before onCreate there is no sender id, so register refuses.
    assertFalse(PropellerSDKGCM.register(game));
    // A blank sender id is rejected.
    assertFalse(PropellerSDKGCM.onCreate(game, "  "));
    assertTrue(PropellerSDKGCM.onCreate(game, "1234"));
    assertTrue(PropellerSDKGCM.register(game));
    // Running the started services completes the registration, so the registrar now holds a
    // registration id.
    runStartedServices();
    final String regId = GCMRegistrar.getRegistrationId(game);
    assertFalse(regId.isEmpty());
    SdkTestSupport.waitFor(() -> server.count("/api/user") == 1);
    assertEquals(regId, server.last("/api/user").params.get("token"));
    assertEquals(regId, token());

    // Restart: register hands the cached id on, without a new registration.
    startGame();
    assertTrue(PropellerSDKGCM.onCreate(game, "1234"));
    assertTrue(PropellerSDKGCM.register(game));
    // With an id already stored, register starts no service and just passes the cached id on.
    assertNull(shadowOf(game.getApplication()).getNextStartedService());
    assertEquals(regId, token());
    // The new server counts from zero, so one request shows the id was sent again after the
    // restart.
    SdkTestSupport.waitFor(() -> server.count("/api/user") == 1);
    assertEquals(regId, server.last("/api/user").params.get("token"));

    assertTrue(PropellerSDKGCM.unregister(game));
    // Unregister clears the SDK's token and the stored id at once, and running the service it
    // started leaves the token null.
    assertNull(token());
    assertEquals("", GCMRegistrar.getRegistrationId(game));
    runStartedServices();
    assertNull(token());
  }

  @Test
  public void pushMessageWithMarkerPostsANotification() {
    startGame();
    // getRunningAppProcesses now returns an empty list, so the game's process is not listed as
    // running.
    shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
    run(push("{\"welnofenId\": \"faddface\", \"aps\": {\"alert\": \"You moved up\"}}",
        "{\"title\": \"Spring Cup\"}"));
    // Only the two payloads with a welnofenId marker should post a notification; the unmarked
    // payload and the non-JSON one should not.
    run(push("{\"welnofenId\": \"faddface\", \"aps\": {\"alert\": \"Play now\"}}", null));
    run(push("{\"aps\": {\"alert\": \"No marker\"}}", null));
    run(push("not JSON", null));

    final List<Notification> posted = notifications();
    assertEquals(2, posted.size());
    String titles = "";
    // The notifications are joined into one string, so the checks below do not depend on the order
    // they were posted in.
    for (Notification notification : posted) {
      titles += notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
          + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "; ";
    }
    assertTrue(titles, titles.contains("Spring Cup: You moved up; "));
    // Without customData, the title is expected to fall back to the application label.
    assertTrue(titles, titles.contains(PropellerSDKUtil.getApplicationLabel(game) + ": Play now; "));
  }
}
