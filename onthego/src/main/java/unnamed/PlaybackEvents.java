package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells the screens that podcast download or network state changed, so they reload what they show.
 * Listeners are called on the main thread, whichever thread notifies.
 */
public class PlaybackEvents {

  public interface Listener {
    void onUpdated();
  }

  private static final PlaybackEvents instance = new PlaybackEvents();

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

  public static PlaybackEvents getInstance() {
    return instance;
  }

  public void register(Listener listener) {
    listeners.add(listener);
  }

  public void unregister(Listener listener) {
    listeners.remove(listener);
  }

  public void notifyUpdated() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (Listener listener : listeners) {
          listener.onUpdated();
        }
      }
    });
  }
}
