/*
 * Robolectric tests that drive MainActivity and its NooriCall plugin through the same JavaScript
 * bridge the web app uses. They then check the shadowed notification, audio, power and activity
 * state. Each test starts the activity with an intent and posts plugin calls with call(). It
 * drains every looper with idle() and reads the last evaluated script to see what reached the web
 * layer. Notification actions are fired by sending their PendingIntents, and any recorded activity
 * start is fed back through newIntent. The controller field links start() to destroy(), so only
 * the controller from the last start() is torn down.
 */
package br.com.dorrilio.noorichat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NooriCallTest {
  /**
   * notifications is resolved once, when the test instance is built. It is read directly for
   * channels and through its shadow for posted notifications.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @After
  public void destroy() {
    // stickyRestartShowsGenericText never starts an activity, so controller can be null here.
    if (controller != null) controller.pause().stop().destroy();
  }

  private void start(Intent intent) {
    // setup() runs the activity through create, start, postCreate, resume and visible, so the
    // bridge and its plugins exist before any message is posted.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
  }

  private Intent incoming() {
    return new Intent(app, MainActivity.class).putExtra(NooriCallPlugin.EXTRA_INCOMING, true);
  }

  private static void idle() {
    // A second pass over all loopers runs work that one looper posted to another during the first
    // pass.
    for (int i = 0; i < 2; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
  }

  // Posts a message as the web app does and returns the last JavaScript the bridge evaluated.
  private String call(String method, String options) {
    // The callbackId reuses the method name. Both strings and options are spliced into the JSON
    // unescaped, so options must already be a valid JSON object literal.
    MessageHandler bridge = (MessageHandler)
      shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\"NooriCall\","
      + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // Draining first lets the plugin's reply be evaluated into the WebView before it is read back.
    idle();
    return lastScript();
  }

  private String lastScript() {
    return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  private String listen() {
    // Registers for callAction events. A decline queued before the page loaded shows up in the
    // returned script, and the result is null when nothing was evaluated.
    return call("addListener", "{\"eventName\":\"callAction\"}");
  }

  @Test
  public void startLoadsPluginAndAllowsAudioWithoutGesture() {
    start(new Intent(Intent.ACTION_MAIN));
    assertNotNull(activity.getBridge().getPlugin("NooriCall"));
    assertFalse(activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
  }

  @Test
  public void answerShowsOverLockAndReachesWebApp() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    listen();
    call("showIncoming", "{\"from\":\"201\"}");
    // In these tests actions[0] is the decline action and actions[1] is the answer action, as
    // their asserted titles show.
    Notification n = shadowOf(notifications).getNotification(NooriCallPlugin.INCOMING_ID);
    assertEquals("Atender", n.actions[1].title);
    // Robolectric records the activity start instead of performing it, so the test takes that
    // intent and delivers it with newIntent.
    n.actions[1].actionIntent.send();
    Intent answer = shadowOf(app).getNextStartedActivity();
    controller.newIntent(answer);
    idle();
    assertTrue(shadowOf(activity).getShowWhenLocked());
    assertTrue(shadowOf(activity).getTurnScreenOn());
    assertNull(shadowOf(notifications).getNotification(NooriCallPlugin.INCOMING_ID));
    assertTrue(lastScript().contains("\"action\":\"answer\""));
    // The check runs on the same intent object given to newIntent: after handling it no longer
    // carries either extra.
    assertFalse(answer.hasExtra(NooriCallPlugin.EXTRA_INCOMING) || answer.hasExtra(NooriCallPlugin.EXTRA_ACTION));
  }

  @Test
  public void bodyTapShowsOverLockWithoutActionAndOtherIntentTurnsItOff() {
    start(incoming());
    // Launching with only the incoming extra, as a tap on the notification body does, already
    // shows the activity over the lock screen.
    assertTrue(shadowOf(activity).getShowWhenLocked());
    // No action event is produced, so nothing has been evaluated and the last script stays null.
    assertNull(listen());
    // A plain launcher intent without the incoming extra switches show-when-locked back off.
    controller.newIntent(new Intent(Intent.ACTION_MAIN));
    assertFalse(shadowOf(activity).getShowWhenLocked());
  }

  @Test
  public void audioReleaseTakesActivityOffLockScreen() {
    start(incoming());
    call("audioMode", "{\"active\":false}");
    assertFalse(shadowOf(activity).getShowWhenLocked());
    assertFalse(shadowOf(activity).getTurnScreenOn());
  }

  @Test
  public void declineBeforeLoadIsEmittedOnLoadAndChannelsAreCreated() {
    // An explicit broadcast with no extras, sent before any activity exists, is expected to
    // surface later as a decline once a listener registers.
    app.sendBroadcast(new Intent(app, CallActionReceiver.class));
    idle();
    start(new Intent(Intent.ACTION_MAIN));
    assertTrue(listen().contains("\"action\":\"decline\""));
    // Both notification channels are expected to exist just from starting the activity, before any
    // notification is posted.
    NotificationChannel calls = notifications.getNotificationChannel(NooriCallPlugin.CHANNEL_CALLS);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
    assertNotNull(calls.getSound());
    assertTrue(calls.shouldVibrate());
    assertEquals(Notification.VISIBILITY_PUBLIC, calls.getLockscreenVisibility());
    assertNotNull(notifications.getNotificationChannel(NooriCallService.CHANNEL_SERVICE));
  }

  @Test
  public void ensurePermissionsAsksOnlyForMissingMicrophone() {
    // Only the notification permission is granted, so the request must contain the microphone
    // permission alone.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    start(new Intent(Intent.ACTION_MAIN));
    call("ensurePermissions", "{}");
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Robolectric never answers a permission request by itself. The test grants the permission and
    // then calls the result callback with the recorded request code.
    activity.onRequestPermissionsResult(
      request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
    idle();
    assertTrue(lastScript().contains("{\"notifications\":true,\"microphone\":true}"));
  }

  @Test
  public void ensurePermissionsResolvesWithoutAskingWhenAllGranted() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
    start(new Intent(Intent.ACTION_MAIN));
    assertTrue(call("ensurePermissions", "{}").contains("{\"notifications\":true,\"microphone\":true}"));
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void audioModeEntersAndLeavesCallAudio() {
    AudioManager audio = app.getSystemService(AudioManager.class);
    // The speaker instance is kept so that assertSame can prove this exact device was chosen over
    // the earpiece.
    AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
    shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
      AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), speaker));
    // The microphone starts out muted so the test can show that entering call audio unmutes it.
    audio.setMicrophoneMute(true);
    start(new Intent(Intent.ACTION_MAIN));
    call("audioMode", "{\"active\":true,\"speaker\":true}");
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    assertFalse(audio.isMicrophoneMute());
    assertTrue(audio.isSpeakerphoneOn());
    assertSame(speaker, audio.getCommunicationDevice());
    // Leaving call audio must restore MODE_NORMAL, turn the speakerphone off and clear the
    // communication device.
    call("audioMode", "{\"active\":false}");
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertFalse(audio.isSpeakerphoneOn());
    assertNull(audio.getCommunicationDevice());
  }

  @Test
  public void serviceShowsExtensionHoldsWakeLockAndReleasesItOnStop() {
    start(new Intent(Intent.ACTION_MAIN));
    call("startService", "{\"extension\":\"201\"}");
    Intent started = shadowOf(app).getNextStartedService();
    ServiceController<NooriCallService> service = Robolectric.buildService(NooriCallService.class, started).create();
    // onStartCommand is called directly, with start ids 1 and 2, so its return value can be
    // checked.
    assertEquals(Service.START_STICKY, service.get().onStartCommand(started, 0, 1));
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    // A repeated start must reuse the existing wake lock: the latest lock stays the same instance.
    service.get().onStartCommand(started, 0, 2);
    assertSame(lock, ShadowPowerManager.getLatestWakeLock());
    Notification shown = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Ramal 201 pronto para receber ligações", shown.extras.getString(Notification.EXTRA_TEXT));
    assertTrue(lock.isHeld());
    call("stopService", "{}");
    // stopService only records a stop request under Robolectric. destroy() then drives onDestroy,
    // which must release the lock.
    assertEquals(NooriCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertFalse(lock.isHeld());
  }

  @Test
  public void stickyRestartShowsGenericText() {
    ServiceController<NooriCallService> service = Robolectric.buildService(NooriCallService.class).create();
    // A null intent with START_FLAG_RETRY models a sticky restart, where no extension is available
    // and the generic text is shown.
    service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
    assertEquals("Pronto para receber ligações",
      shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void showIncomingPostsInsistentCallNotificationReplacingThePrevious() {
    start(new Intent(Intent.ACTION_MAIN));
    call("showIncoming", "{\"from\":\"201\"}");
    // A second showIncoming with no from replaces the first notification under the same id. The
    // caller falls back to the unknown-number text.
    assertTrue(call("showIncoming", "{}").contains("\"success\":true"));
    assertEquals(1, shadowOf(notifications).size());
    Notification n = shadowOf(notifications).getNotification(NooriCallPlugin.INCOMING_ID);
    assertEquals("Número desconhecido", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(NooriCallPlugin.CHANNEL_CALLS, n.getChannelId());
    // FLAG_INSISTENT makes Android repeat the notification sound until it is cancelled or opened.
    assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    assertNotNull(n.fullScreenIntent);
    assertEquals("Recusar", n.actions[0].title);
    // Decline is handled by a broadcast without opening the app, while answer launches the
    // activity.
    assertTrue(n.actions[0].actionIntent.isBroadcast());
    assertTrue(n.actions[1].actionIntent.isActivity());
  }

  @Test
  public void clearIncomingRemovesNotification() {
    start(new Intent(Intent.ACTION_MAIN));
    call("showIncoming", "{\"from\":\"201\"}");
    call("clearIncoming", "{}");
    assertNull(shadowOf(notifications).getNotification(NooriCallPlugin.INCOMING_ID));
  }

  @Test
  public void declineRemovesNotificationAndReachesWebApp() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    listen();
    call("showIncoming", "{\"from\":\"201\"}");
    shadowOf(notifications).getNotification(NooriCallPlugin.INCOMING_ID).actions[0].actionIntent.send();
    // Idling lets the broadcast receiver run, cancel the notification and emit the event before
    // the assertions.
    idle();
    assertNull(shadowOf(notifications).getNotification(NooriCallPlugin.INCOMING_ID));
    assertTrue(lastScript().contains("\"action\":\"decline\""));
  }
}
