/*
 * Keeps a foreground notification and a partial wake lock alive while the extension stays
 * connected. Each start command rebuilds the notification, whose text names the extension when one
 * is given, and calls startForeground. The wake lock is taken on the first start and released in
 * onDestroy, which the plugin's stopService triggers.
 */
package br.com.dorrilio.noorichat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

// Serviço em primeiro plano que mantém o processo do app vivo, com um wake
// lock parcial, para o ramal continuar pronto para receber ligações.
// Iniciado e parado pelo plugin.
public class NooriCallService extends Service {
  static final String CHANNEL_SERVICE = "noori_extension";
  static final int SERVICE_ID = 4710;

  private PowerManager.WakeLock wakeLock;

  static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_SERVICE,
      "Ramal conectado",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Mantém o ramal do Noori Chat pronto para receber ligações");
    // Low importance keeps this persistent notification silent, apart from the ringing call
    // channel.
    channel.setShowBadge(false);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Created here too, so the channel exists even when the system restarts the service without
    // the plugin having run.
    createChannel(this);
    // A sticky restart delivers a null intent, and a missing extra gives null; both fall back to
    // the generic text below.
    String extension = intent != null ? intent.getStringExtra("extension") : "";

    // Toque na notificação traz o app de volta à frente.
    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
    Intent open = new Intent(this, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 10 keeps this apart from the call PendingIntents; the intent has no incoming
    // extra, so MainActivity turns off showing over the lock screen.
    PendingIntent tap = PendingIntent.getActivity(this, 10, open, pendingFlags);

    Notification notification = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
      .setSmallIcon(android.R.drawable.stat_sys_phone_call)
      .setContentTitle("Noori Chat — ramal conectado")
      .setContentText(
        extension != null && !extension.isEmpty()
          ? "Ramal " + extension + " pronto para receber ligações"
          : "Pronto para receber ligações"
      )
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(tap)
      .build();

    // API 34 requires the foreground service type to be given explicitly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // API 34+: tipo declarado explicitamente (uso especial).
      startForeground(SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(SERVICE_ID, notification);
    }

    // Repeated start commands reuse the lock; without reference counting, one release frees it
    // however many times it was acquired.
    if (wakeLock == null) {
      PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NooriChat:ramal");
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    }
    // The system recreates the service after killing it, with a null intent.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Release only if still held, since releasing an unheld lock throws.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Only started, never bound.
    return null;
  }
}
