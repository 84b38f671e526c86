/*
 * Robolectric tests of the phone side. At app start they check the notification channel and the
 * screen's views. They check that a refused All Files Access opens the system settings, and that
 * the ready status and storage line show when access is allowed. They follow a runtime permission
 * answer through to the status text. Finally they turn the service switch on, check the server
 * answers on 8080, reopen the activity and switch the service off. NasPhone.Screen picks views by
 * position, so the tests depend on the layout's order.
 */
package com.lorvero.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import result.ResultLauncher;

/** The phone side: app start, storage permission and the service switch. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * The status texts compared below: READY once storage access is in place, NOT_GRANTED when it
     * is refused.
     */
    private static final String READY = "\u6743\u9650\u5df2\u5c31\u7eea\uff0c\u8bf7\u5f00\u542f\u670d\u52a1";
    private static final String NOT_GRANTED = "\u5b58\u50a8\u6743\u9650\u672a\u6388\u4e88";
    private Application app;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // Gives Environment.getExternalStorageDirectory an sdcard folder for the activity and
        // StatFs to use.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private void allowAllFilesAccess(boolean allowed) {
        // Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid and package; MODE_ERRORED
        // plays a refusal.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void appStartMakesChannelAndScreen() {
        // No activity exists yet, so the channel was created at application start.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel(NasApp.CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());

        NasPhone.Screen screen = new NasPhone.Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("\ud83d\udcf1 \u65e7\u673aNAS", screen.title.getText().toString());
        assertEquals("\u542f\u52a8NAS\u670d\u52a1", screen.serviceSwitch.getText().toString());
        // The screen has thirteen children, and the last one is text starting with "7. WebDAV".
        assertEquals(13, screen.layout.getChildCount());
        assertTrue(((android.widget.TextView) screen.layout.getChildAt(12)).getText().toString().startsWith("7. WebDAV"));
    }

    @Test
    public void withoutAllFilesAccessOpensSystemScreen() {
        allowAllFilesAccess(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With access refused, the activity's first move is to open the system's All Files Access
        // settings.
        assertEquals("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(NOT_GRANTED, new NasPhone.Screen(activity).status.getText().toString());
    }

    @Test
    public void withAllFilesAccessShowsReadyAndStorage() {
        // With Robolectric's 4096-byte blocks, 1000 blocks make about 3.9 MB. The 750 blocks that
        // are not free make about 2.9 MB, which is 75% of the total.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
        NasPhone.Screen screen = new NasPhone.Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(READY, screen.status.getText().toString());
        assertEquals("\ud83d\udcbe \u5b58\u50a8: 2.9MB / 3.9MB (75%)", screen.storage.getText().toString());
    }

    @Test
    public void runtimePermissionAnswerReachesActivity() throws Exception {
        allowAllFilesAccess(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NasPhone.Screen screen = new NasPhone.Screen(activity);
        // Reflection reaches the private launcher. Its request code is read from what Robolectric
        // recorded, so the answer is routed back to that same launcher.
        Field field = MainActivity.class.getDeclaredField("permissionLauncher");
        field.setAccessible(true);
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        ((ResultLauncher) field.get(activity)).launch(permissions);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;

        // Cleared so that the assertion sees text written by this answer and not by start-up.
        screen.status.setText("");
        // WRITE is denied and All Files Access is still refused, so the status shows NOT_GRANTED.
        activity.onRequestPermissionsResult(requestCode, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(NOT_GRANTED, screen.status.getText().toString());

        // With access allowed and both permissions granted, the same route writes READY.
        allowAllFilesAccess(true);
        activity.onRequestPermissionsResult(requestCode, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(READY, screen.status.getText().toString());
    }

    private static boolean portAnswers() {
        // A successful connection means something listens on 8080; any IOException counts as
        // nothing listening.
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void switchStartsAndStopsService() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NasPhone.Screen screen = new NasPhone.Screen(controller.get());
        screen.serviceSwitch.setChecked(true);
        // Robolectric only records the start request, so the test creates the service and starts
        // it itself with that intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NasService.class.getName(), intent.getComponent().getClassName());
        ServiceController<NasService> service = Robolectric.buildService(NasService.class, intent).create().startCommand(0, 1);
        assertEquals(NasApp.CHANNEL_ID, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // The running server answers /api/info, and the first screen shows the started status and
        // a URL ending in :8080.
        assertEquals(200, ServerTest.call("GET", "/api/info", null, null).getResponseCode());
        assertEquals("\u2705 \u670d\u52a1\u5df2\u542f\u52a8", screen.status.getText().toString());
        assertTrue(screen.address.getText().toString().matches("\ud83c\udf10 http://.+:8080"));

        // A second activity, created while the service still runs, shows the switch already on.
        controller.pause().stop();
        NasPhone.Screen back = new NasPhone.Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(back.serviceSwitch.isChecked());

        back.serviceSwitch.setChecked(false);
        // Turning the switch off asks the system to stop NasService. destroy then runs onDestroy,
        // which stops the server and clears the running flag, so the port goes silent.
        assertEquals(NasService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(portAnswers());
        assertEquals("\u670d\u52a1\u5df2\u505c\u6b62", back.status.getText().toString());
        // After the stop, the address line is empty.
        assertEquals("", back.address.getText().toString());
        assertFalse(NasService.Companion.isRunning());
    }
}
