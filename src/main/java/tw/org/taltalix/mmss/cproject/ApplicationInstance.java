package tw.org.taltalix.mmss.cproject;

import android.app.Application;
import android.content.Context;

public class ApplicationInstance extends Application{

    /**
     * Assigned in onCreate, so it stays null until the application object is created.
     */
    public static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

}
