package br.com.dorrilio.noorichat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Recebe a ação "Recusar" da notificação de chamada: remove a notificação e
// entrega a ação ao plugin (ou a guarda até ele carregar).
public class CallActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    NooriCallPlugin.clear(context);
    String action = intent.getStringExtra(NooriCallPlugin.EXTRA_ACTION);
    // A missing action extra counts as a decline, since this receiver only backs that button.
    NooriCallPlugin.deliver(action == null ? "decline" : action);
  }
}
