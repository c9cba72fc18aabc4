/*
 * Binds EventBus main-thread delivery to Android's main looper: posters deliver through a
 * HandlerPoster on it, and a thread counts as main only when its looper is that looper.
 */
package threading;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.HandlerPoster;
import org.greenrobot.eventbus.MainThreadSupport;
import org.greenrobot.eventbus.Poster;

import android.os.Looper;

public class MainLooperSupport implements MainThreadSupport {

    @Override
    public Poster createPoster(EventBus eventBus) {
        return new HandlerPoster(eventBus, Looper.getMainLooper(), 10);
    }

    @Override
    public boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

}
