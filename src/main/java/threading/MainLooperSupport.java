package threading;

import eventbus.EventBus;
import eventbus.HandlerPoster;
import eventbus.MainThreadSupport;
import eventbus.Poster;

import android.os.Looper;

public class MainLooperSupport implements MainThreadSupport {

    @Override
    public Poster createPoster(EventBus eventBus) {
        return new HandlerPoster(eventBus, Looper.getMainLooper(), 10);
    }

    @Override
    public boolean isMainThread() {
        // True only when called on the thread owning the main looper.
        return Looper.getMainLooper() == Looper.myLooper();
    }

}
