package com.lorvero.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: the phone, played by Robolectric, opens the app, the user turns the service on, and
 * the server answers on http://127.0.0.1:8080/ until Ctrl-C. Run it with
 * {@code mvn -q test -Dtest=NasPhone}; surefire's default includes leave it out of the test run.
 * It does the host's and the user's part only.
 */
@RunWith(RobolectricTestRunner.class)
public class NasPhone {
    @Test
    public void serve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone's sdcard, with the real disk's figures
        ShadowEnvironment.addExternalDir("sdcard");
        File sdcard = Environment.getExternalStorageDirectory();
        File disk = new File(".").getAbsoluteFile();
        ShadowStatFs.registerStats(sdcard, (int) (disk.getTotalSpace() / 4096),
                (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        // All Files Access is allowed by default on this host
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen screen = new Screen(activity);
        screen.serviceSwitch.setChecked(true);
        // the system's part: start the service the activity asked for
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(NasService.class, intent).create().startCommand(0, 1);
        System.out.println(screen.status.getText());
        System.out.println(screen.address.getText());
        System.out.println(screen.storage.getText());
        System.out.println("NAS folder: " + new File(sdcard, "NAS").getAbsolutePath());
        System.out.println("Serving on http://127.0.0.1:8080/ until Ctrl-C");
        while (NasService.Companion.isRunning()) {
            Thread.sleep(1000);
            shadowOf(app.getMainLooper()).idle();
        }
    }

    /** The views MainActivity lays out, in their order. */
    static final class Screen {
        final Switch serviceSwitch;
        final TextView title;
        final TextView status;
        final TextView address;
        final TextView storage;
        final android.widget.LinearLayout layout;

        Screen(MainActivity activity) {
            android.view.ViewGroup content = activity.findViewById(android.R.id.content);
            layout = (android.widget.LinearLayout) content.getChildAt(0);
            title = (TextView) layout.getChildAt(0);
            serviceSwitch = (Switch) layout.getChildAt(1);
            status = (TextView) layout.getChildAt(2);
            address = (TextView) layout.getChildAt(3);
            storage = (TextView) layout.getChildAt(4);
        }
    }
}
