package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import hk.org.brareto.onthego.controller.service.BackgroundAudioService;

/**
 * A screen that plays through BackgroundAudioService. Its PlaybackController relays the service's
 * replies: EXCEPTION messages to onBackgroundAudioServiceException, every other status (what = the
 * MsgStatus ordinal, arg1 = -1 unprepared / 0 paused / 1 playing, arg2 = position in ms, obj = the
 * StreamInfo) to onBackgroundAudioServiceStatusUpdated.
 */
public interface PlaybackCallbacks {

  void controlPlayback();

  void onBackgroundAudioServiceStatusUpdated(Message msg);

  void onBackgroundAudioServiceException(Message msg);

  /**
   * Binds BackgroundAudioService for one activity and speaks its Messenger protocol (the codes of
   * BackgroundAudioService.ServiceHandler). Commands sent while not connected are dropped.
   */
  class PlaybackController {

    private static final String TAG = "PlaybackController";

    private static final int MSG_REGISTER_STATUS = 0;
    private static final int MSG_UNREGISTER_STATUS = 1;
    private static final int MSG_START_PLAYBACK = 2;
    private static final int MSG_PAUSE = 3;
    private static final int MSG_PLAY = 4;
    private static final int MSG_REGISTER = 5;
    private static final int MSG_UNREGISTER = 6;
    private static final int MSG_SEEK = 7;
    private static final int MSG_RESET = 8;

    private final Activity activity;
    private final PlaybackCallbacks callbacks;
    private Messenger service;
    private boolean bound;
    private boolean registered;
    // arg1 of the last status: -1 unprepared, 0 paused, 1 playing
    private int lastState = -1;

    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (!registered) {
          return;
        }
        if (msg.what == BackgroundAudioService.MsgStatus.EXCEPTION.ordinal()) {
          lastState = -1;
          callbacks.onBackgroundAudioServiceException(msg);
        } else {
          lastState = msg.arg1;
          callbacks.onBackgroundAudioServiceStatusUpdated(msg);
        }
      }
    });

    private final ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        registered = true;
        // status changes and the 500 ms time updates both come back to replyMessenger
        send(MSG_REGISTER_STATUS, 0, true);
        send(MSG_REGISTER, 0, true);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        service = null;
      }
    };

    public <A extends Activity & PlaybackCallbacks> PlaybackController(A host) {
      this.activity = host;
      this.callbacks = host;
    }

    public void bind() {
      bound = activity.bindService(new Intent(activity, BackgroundAudioService.class), connection,
          Context.BIND_AUTO_CREATE);
    }

    /** Stops the relay: the service forgets this client, and no more callbacks reach the host. */
    public void release() {
      if (registered) {
        send(MSG_UNREGISTER_STATUS, 0, true);
        send(MSG_UNREGISTER, 0, true);
        registered = false;
      }
    }

    public void unbind() {
      release();
      if (bound) {
        activity.unbindService(connection);
        bound = false;
      }
      service = null;
    }

    public void play(BackgroundAudioService.StreamInfo streamInfo) {
      Message msg = Message.obtain(null, MSG_START_PLAYBACK);
      Bundle data = new Bundle();
      data.putSerializable("info", streamInfo);
      msg.setData(data);
      send(msg);
    }

    public void pause() {
      send(MSG_PAUSE, 0, false);
    }

    public void resume() {
      send(MSG_PLAY, 0, false);
    }

    /** Stops playback; the service drops the stream and its notification. */
    public void stop() {
      send(MSG_RESET, 0, false);
    }

    /** Resets the service's player, as the notification's "reset" action does. */
    public void reset() {
      send(MSG_RESET, 0, false);
    }

    /** The buffering was cancelled: a stream still preparing is reset. */
    public void cancel() {
      send(MSG_RESET, 0, false);
    }

    /** Seeks to ms; the SEEKED reply comes back as a status. */
    public void seekTo(int ms) {
      send(MSG_SEEK, ms, true);
    }

    /** Pauses what plays, resumes what is paused. */
    public void controlPlayback() {
      if (lastState == 1) {
        pause();
      } else if (lastState == 0) {
        resume();
      }
    }

    private void send(int what, int arg1, boolean reply) {
      Message msg = Message.obtain(null, what, arg1, 0);
      if (reply) {
        msg.replyTo = replyMessenger;
      }
      send(msg);
    }

    private void send(Message msg) {
      if (service == null) {
        Log.w(TAG, "not connected, dropped command " + msg.what);
        return;
      }
      try {
        service.send(msg);
      } catch (RemoteException e) {
        Log.e(TAG, "send: ", e);
      }
    }
  }
}
