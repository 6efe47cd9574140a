package tw.org.taltalix.mmss.cproject;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ApplicationInstance extends Application{

    /**
     * Assigned in onCreate, so it stays null until the application object is created.
     */
    public static Context sContext;

    /**
     * The one Volley queue that every image list loads through, so its threads are started once.
     */
    public static RequestQueue sRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        sRequestQueue = Volley.newRequestQueue(this);
    }

}
