/*
 * Holds one process-wide logger and main-thread support pair, chosen once during class
 * initialization from AndroidDetector when a main looper can be reached; otherwise the instance
 * stays null.
 */
package threading;

import org.greenrobot.eventbus.Logger;
import org.greenrobot.eventbus.MainThreadSupport;

public abstract class PlatformComponents {

    private static final PlatformComponents instance;

    public final Logger logger;

    public final MainThreadSupport mainThreadSupport;

    static{
        // createComponents can itself return null, so isAvailable may be false even when a main
        // looper exists.
        instance=AndroidDetector.isMainLooperAvailable() ? AndroidDetector.createComponents() : null ;
    }

    public PlatformComponents(Logger logger,MainThreadSupport mainThreadSupport) {
        this.logger = logger;
        this.mainThreadSupport = mainThreadSupport;

    }

    public static boolean isAvailable(){
        return instance!=null;
    }

    public static PlatformComponents getInstance(){
        return instance;
    }
}
