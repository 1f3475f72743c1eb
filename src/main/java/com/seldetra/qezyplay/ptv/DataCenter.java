/*
 * Registers a ScreenReceiver for screen-on and screen-off broadcasts when the process starts, and
 * holds one app-wide full-screen flag that the player's size button and rotation handling read and
 * write.
 */
package com.seldetra.qezyplay.ptv;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.seldetra.qezyplay.ptv.utils.ScreenReceiver;

public class DataCenter extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenReceiver(), filter);
    }

    private boolean isFullScreen = false;

    public void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

}
