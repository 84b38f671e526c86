/*
 * Runs NasServer on PORT for as long as the service exists and publishes whether it is up through
 * Companion.isRunning. onCreate must show a foreground notification on the app's channel before
 * starting the server, and onDestroy stops it again.
 */
package com.lorvero.server;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Foreground service that keeps NasServer listening on port 8080 while it lives.
 */
public final class NasService extends Service {
    private static final String TAG = "NasService";
    public static final int PORT = 8080;
    public static final Companion Companion = new Companion();
    /**
     * Set only after server.start succeeds and cleared in onDestroy, so a failed start leaves it
     * false.
     */
    private static volatile boolean running;

    private NasServer server;

    public static final class Companion {
        private Companion() {
        }

        public boolean isRunning() {
            return running;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must go to the foreground at once.
        Notification notification = new Notification.Builder(this, NasApp.CHANNEL_ID)
                .setContentTitle(getString(Resources.string.app_name))
                .setContentText("\u670d\u52a1\u8fd0\u884c\u4e2d :" + PORT)
                .setSmallIcon(Resources.drawable.ic_launcher_foreground)
                .setOngoing(true)
                .build();
        // The notification id is 1; calling startForeground before the server starts keeps the
        // foreground deadline independent of how long start takes.
        startForeground(1, notification);
        server = new NasServer(PORT, this);
        try {
            server.start();
            running = true;
        } catch (IOException e) {
            Log.e(TAG, "NAS server failed to start", e);
            // running stays false; onDestroy still calls server.stop on this instance.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        server.stop();
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
