package com.lorvero.server;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.asset.LocaleSyncTask;

public final class NasApp extends Application {
    public static final Companion Companion = new Companion();
    public static final String CHANNEL_ID = "nas_service_channel";
    public static final String CHANNEL_NAME = "NAS\u670d\u52a1";

    public static final class Companion {
        private Companion() {
        }
    }

    private final void createNotificationChannel() {
        // IMPORTANCE_LOW, so the notification makes no sound. Creating an existing channel again
        // only updates its name and description.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("\u4fdd\u6301NAS\u670d\u52a1\u8fd0\u884c");
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created at process start so the channel exists before anything posts to CHANNEL_ID.
        createNotificationChannel();
        // installs the baseline profile on a background thread
        new LocaleSyncTask(this, 0).run();
    }
}
