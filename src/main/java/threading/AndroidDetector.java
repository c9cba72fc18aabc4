/*
 * Probes at run time for Android and builds platform components from it. isMainLooperAvailable
 * calls Looper.getMainLooper through reflection and returns false on any reflection failure.
 */
package threading;

import java.lang.reflect.InvocationTargetException;

import org.greenrobot.eventbus.android.AndroidLogger;

public abstract class AndroidDetector {

    public static boolean isAndroidPresent() {
        try {
            Class.forName("org.greenrobot.eventbus.android.AndroidComponentsImpl");
            return true;
        } catch (ClassNotFoundException e){
            return false;
        }
    }

    public static PlatformComponents createComponents(){
        try {
            // PlatformComponents is abstract, hence the empty anonymous subclass; catching
            // Throwable also covers linkage errors, returning null instead.
            return new PlatformComponents(new AndroidLogger("EventBus"), new MainLooperSupport()) {};
        } catch (Throwable t){
            return null ;
        }
    }

    public static boolean isMainLooperAvailable(){
        try{
            Class looperClass=Class.forName("android.os.Looper");
            return looperClass.getDeclaredMethod("getMainLooper").invoke(null)!=null;
        } catch(ClassNotFoundException|NoSuchMethodException|IllegalAccessException|InvocationTargetException ex){
            return false;
        }
    }
}
