package br.com.dorrilio.noorichat;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity{
  // Allow the WebView to play call audio without a prior user gesture.
	@Override
  public void onCreate(Bundle savedInstanceState) {
	  // Register before super.onCreate, which builds the bridge and loads the plugins registered
	  // so far.
	  registerPlugin(NooriCallPlugin.class);
    super.onCreate(savedInstanceState);
    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
	  handleCallIntent(getIntent());
  }

	@Override
	protected void onNewIntent(Intent intent) {
	  super.onNewIntent(intent);
	  // With SINGLE_TOP, a notification tap on the running activity arrives here instead of in
	  // onCreate. The bridge replays the launch intent here when it loads; onCreate handled that one.
	  if (intent != getIntent()) handleCallIntent(intent);
	}

	private void showOverLock(boolean show) {
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
	    setShowWhenLocked(show);
	    setTurnScreenOn(show);
	  } else if (show) {
	    getWindow().addFlags(
	      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
	    );
	  } else {
	    getWindow().clearFlags(
	      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
	    );
	  }
	}

	private void handleCallIntent(Intent intent) {
	  // A exibição sobre a tela bloqueada é restrita ao fluxo de chamada; em
	  // outras entradas ela é desativada.
	  boolean call = intent != null && intent.getBooleanExtra(NooriCallPlugin.EXTRA_INCOMING, false);
	  showOverLock(call);
	  if (!call) return;
	  String action = intent.getStringExtra(NooriCallPlugin.EXTRA_ACTION);
	  // Limpa logo que a Activity assume: sem isso, a mesma intent reentregaria
	  // a mesma ação.
	  intent.removeExtra(NooriCallPlugin.EXTRA_INCOMING);
	  intent.removeExtra(NooriCallPlugin.EXTRA_ACTION);
	  // A tap on the notification body has no action: the screen shows over the lock, but nothing
	  // is delivered.
	  if (action == null) return;
	  // The notification is removed before delivering, so the insistent ringtone stops whatever
	  // the listener does.
	  NooriCallPlugin.clear(this);
	  NooriCallPlugin.deliver(action);
	}

	/**
	 * Call this once the call flow ends so the activity stops showing over the lock screen.
	 */
	public void releaseLockScreen() {
	  showOverLock(false);
	}

}
