package com.seldetra.qezyplay.ptv;

import android.app.Application;

/**
 * Application-wide full-screen flag; it lives as long as the process, not the activity.
 */
public class DataCenter extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private boolean isFullScreen = false;

    public void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

}
