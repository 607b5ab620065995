/*
 * Gives the web app incoming-call support through Capacitor: runtime permissions, audio routing
 * for calls, starting and stopping NooriCallService, and posting or cancelling the incoming-call
 * notification. Answer and decline taps come back from MainActivity and CallActionReceiver through
 * the static deliver. It emits a callAction event when a loaded plugin with a bridge exists, and
 * otherwise parks the action in pendingAction until the next load. The static instance and
 * pendingAction are the state shared between those entry points and the plugin's lifecycle.
 * Channels are created in load, so they exist before showIncoming posts to one.
 */
package br.com.dorrilio.noorichat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

// Ponte para chamadas do ramal: permissões em tempo de execução, modo de
// áudio (autofalante/fone), serviço em primeiro plano e notificação de
// chamada recebida.
@CapacitorPlugin(
  name = "NooriCall",
  permissions = {
    @Permission(alias = "notifications", strings = "android.permission.POST_NOTIFICATIONS"),
    @Permission(alias = "microphone", strings = "android.permission.RECORD_AUDIO"),
  }
)
public class NooriCallPlugin extends Plugin {
  static final String CHANNEL_CALLS = "noori_calls";
  static final String EXTRA_ACTION = "noori_call_action";
  static final String EXTRA_INCOMING = "noori_call_incoming";
  // One id is used both to post and to cancel the incoming notification, so a second showIncoming
  // replaces the first instead of stacking.
  static final int INCOMING_ID = 4711;

  private static NooriCallPlugin instance;
  // Holds one action only: a second deliver before load overwrites the first.
  private static String pendingAction;

  @Override
  public void load() {
    instance = this;
    createChannels(getContext());
    // Ação recebida antes de o plugin carregar: entrega assim que ele carrega.
    if (pendingAction != null) {
      emit(pendingAction);
      pendingAction = null;
    }
  }

  // A destroyed activity's bridge can't reach the web app: later actions wait for the next load.
  @Override
  protected void handleOnDestroy() {
    // The check keeps an older plugin's destroy from wiping out a newer instance that load has
    // already registered.
    if (instance == this) instance = null;
  }

  // Ponto único de entrega: com o plugin carregado emite; senão guarda a ação.
  static void deliver(String action) {
    // A set instance is not enough by itself; without a bridge the event could not reach the web
    // app, so the action is parked instead.
    if (instance != null && instance.bridge != null) {
      instance.emit(action);
    } else {
      pendingAction = action;
    }
  }

  private void emit(String action) {
    JSObject data = new JSObject();
    data.put("action", action);
    // The true flag asks Capacitor to keep the event until a JavaScript listener is attached, so
    // an action emitted during load is not lost.
    notifyListeners("callAction", data, true);
  }

  static void createChannels(Context context) {
    // Notification channels only exist from API 26; older versions take sound and priority from
    // the builder in showIncoming.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel calls = new NotificationChannel(
      CHANNEL_CALLS, "Chamadas recebidas", NotificationManager.IMPORTANCE_HIGH
    );
    calls.setDescription("Toque e tela de chamada do ramal");
    calls.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    calls.enableVibration(true);
    // Android reads this as a delay followed by alternating on/off times in ms: no delay, 800 on,
    // 600 off, 800 on, 600 off.
    calls.setVibrationPattern(new long[] { 0, 800, 600, 800, 600 });
    calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // Re-creating a channel with an existing id is allowed, so load may run this every time, but
    // the sound and vibration of an existing channel are not changed by later calls.
    manager.createNotificationChannel(calls);
    // Canal do serviço em primeiro plano do ramal.
    NooriCallService.createChannel(context);
  }

  // Pede apenas o que falta.
  @PluginMethod
  public void ensurePermissions(PluginCall call) {
    List<String> missing = new ArrayList<>();
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      missing.add("microphone");
    }
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never request
    // it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && getPermissionState("notifications") != PermissionState.GRANTED) {
      missing.add("notifications");
    }
    if (missing.isEmpty()) {
      permissionsDone(call);
      return;
    }
    // The string must match the @PermissionCallback method name, which then resolves the call with
    // the final states.
    requestPermissionForAliases(missing.toArray(new String[0]), call, "permissionsDone");
  }

  @PluginMethod
  public void audioMode(PluginCall call) {
    // Boolean.TRUE.equals turns a missing or null option into false.
    boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
    boolean speaker = Boolean.TRUE.equals(call.getBoolean("speaker", false));
    AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    if (active) {
      audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
      // A null listener means focus changes are not reported back; focus is given up again with
      // the same null in the inactive branch.
      audio.requestAudioFocus(
        null,
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
      );
      audio.setMicrophoneMute(false);
      audio.setSpeakerphoneOn(speaker);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Android 12+ seleciona o destino por dispositivo de comunicação.
        if (speaker) {
          // If no built-in speaker is listed, no device is set and only setSpeakerphoneOn applies.
          for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
              audio.setCommunicationDevice(device);
              break;
            }
          }
        } else {
          // Clearing the device lets the system pick the default route, such as earpiece or
          // headset.
          audio.clearCommunicationDevice();
        }
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audio.clearCommunicationDevice();
      }
      audio.setSpeakerphoneOn(false);
      audio.abandonAudioFocus(null);
      audio.setMode(AudioManager.MODE_NORMAL);
      // Áudio liberado: a chamada terminou, a Activity deixa a tela bloqueada.
      if (getActivity() instanceof MainActivity) {
        // setShowWhenLocked changes the window, so it runs on the UI thread.
        getActivity().runOnUiThread(((MainActivity) getActivity())::releaseLockScreen);
      }
    }
    call.resolve();
  }

  @PermissionCallback
  private void permissionsDone(PluginCall call) {
    JSObject result = new JSObject();
    // Below API 33 there is no runtime permission to grant, so notifications is reported as true;
    // on 33+ it reflects the actual state.
    result.put(
      "notifications",
      Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        getPermissionState("notifications") == PermissionState.GRANTED
    );
    result.put("microphone", getPermissionState("microphone") == PermissionState.GRANTED);
    call.resolve(result);
  }

  @PluginMethod
  public void startService(PluginCall call) {
    Context context = getContext();
    Intent intent = new Intent(context, NooriCallService.class);
    intent.putExtra("extension", call.getString("extension", ""));
    // startForegroundService requires the service to call startForeground soon after, which
    // NooriCallService does in onStartCommand.
    ContextCompat.startForegroundService(context, intent);
    call.resolve();
  }

  @PluginMethod
  public void stopService(PluginCall call) {
    getContext().stopService(new Intent(getContext(), NooriCallService.class));
    call.resolve();
  }

  @PluginMethod
  public void showIncoming(PluginCall call) {
    Context context = getContext();
    String from = call.getString("from", "Número desconhecido");
    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // FLAG_IMMUTABLE exists only from API 23, so it is added only there.
      pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
    }

    // NEW_TASK para abrir a partir da notificação; toques repetidos reutilizam
    // a Activity do topo em SINGLE_TOP.
    PendingIntent bringUp = PendingIntent.getActivity(
      context,
      1,
      new Intent(context, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(EXTRA_INCOMING, true),
      pendingFlags
    );
    // Its own request code matters: PendingIntents are matched without their extras, so with the
    // same code bringUp and answer would be one PendingIntent and FLAG_UPDATE_CURRENT would
    // overwrite its extras.
    PendingIntent answer = PendingIntent.getActivity(
      context,
      2,
      new Intent(context, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(EXTRA_INCOMING, true)
        .putExtra(EXTRA_ACTION, "answer"),
      pendingFlags
    );
    // Decline goes to a broadcast receiver, so it is handled without bringing the app to the
    // front.
    PendingIntent decline = PendingIntent.getBroadcast(
      context,
      3,
      new Intent(context, CallActionReceiver.class)
        .putExtra(EXTRA_ACTION, "decline"),
      pendingFlags
    );

    // Ongoing with no auto-cancel, the notification stays until clear runs; the full-screen intent
    // uses bringUp, which carries no action, so MainActivity shows over the lock screen without
    // delivering anything.
    Notification notification = new NotificationCompat.Builder(context, CHANNEL_CALLS)
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle("Chamada recebida")
      .setContentText(from)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setContentIntent(bringUp)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
      .setFullScreenIntent(bringUp, true)
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Recusar", decline)
      .addAction(android.R.drawable.sym_action_call, "Atender", answer)
      .build();
    // Repete o toque até a notificação ser respondida ou removida.
    notification.flags |= Notification.FLAG_INSISTENT;
    context.getSystemService(NotificationManager.class).notify(INCOMING_ID, notification);
    call.resolve();
  }

  @PluginMethod
  public void clearIncoming(PluginCall call) {
    clear(getContext());
    call.resolve();
  }

  static void clear(Context context) {
    // Called from clearIncoming, CallActionReceiver and MainActivity, so each path that handles a
    // call removes the same notification.
    context.getSystemService(NotificationManager.class).cancel(INCOMING_ID);
  }
}
