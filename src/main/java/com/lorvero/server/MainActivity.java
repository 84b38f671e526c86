/*
 * Builds a screen in code that starts and stops NasService from a switch and shows status text,
 * the server address and storage use. onCreate builds the views before it asks for storage access,
 * because the permission steps write to textStatus. On Android 11 and later, access means
 * all-files access granted in system settings. Below that it means the two external-storage
 * permissions, asked for through permissionLauncher. onResume checks access again and, when
 * NasService reports it is running, restores the switch and the address.
 */
package com.lorvero.server;

import handlers.PermissionResultHandler;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import result.RequestMultiplePermissions;
import result.ResultLauncher;

import state.ActivityStateProvider;

import ui.BaseActivity;
import ui.ContextAvailableHandler;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;

import kotlin.text.StringsKt;

public final class MainActivity extends BaseActivity {
    /**
     * Registered in the constructor because registerForActivityResult must be called before the
     * activity is started; it is launched from requestPermissions.
     */
    private final ResultLauncher permissionLauncher;
    private Switch switchService;
    private TextView textStatus;
    private TextView textUrl;
    private TextView textStorage;

    public MainActivity() {
        getSavedStateRegistry().registerSavedStateProvider("androidx:appcompat", new ActivityStateProvider(this));
        addOnContextAvailableListener(new ContextAvailableHandler(this));
        this.permissionLauncher = registerForActivityResult(new RequestMultiplePermissions(1), new PermissionResultHandler(this));
    }

    /**
     * Public static entry that forwards to the private handler, so code outside this class can
     * deliver the permission result.
     */
    public static void handlePermissionResult(MainActivity activity, Map map) {
        onPermissionResult(activity, map);
    }

    public static void handleSwitchChanged(MainActivity activity, CompoundButton button, boolean isChecked) {
        onSwitchChanged(activity, button, isChecked);
    }

    private static void onPermissionResult(MainActivity activity, Map result) {
        boolean allGranted = true;
        // Each value is cast to Boolean; an empty map counts as all granted.
        for (Object granted : result.values()) {
            if (!((Boolean) granted)) {
                allGranted = false;
                break;
            }
        }
        if (!allGranted) {
            activity.textStatus.setText("\u9700\u8981\u5b58\u50a8\u6743\u9650\u624d\u80fd\u6b63\u5e38\u5de5\u4f5c");
        }
        // Runs even after a denial, and it replaces the message set just above with its own status
        // text.
        activity.checkStoragePermission();
    }

    private static void onSwitchChanged(MainActivity activity, CompoundButton button, boolean isChecked) {
        if (isChecked) {
            activity.startNasService();
        } else {
            activity.stopNasService();
        }
    }

    private final void requestPermissions() {
        // From Android 11 (R) broad storage access is granted on a settings screen; no result
        // comes back here, so onResume's check picks up the change on return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
                textStatus.setText("\u8bf7\u6388\u4e88\u6587\u4ef6\u7ba1\u7406\u6743\u9650\u540e\u8fd4\u56de");
                return;
            }
        } else {
            String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            for (String permission : permissions) {
                // Both permissions are requested together if either is missing.
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionLauncher.launch(permissions);
                    return;
                }
            }
        }
        // Reached only when access is already in place: all-files access on R and later, or both
        // permissions below R.
        checkStoragePermission();
    }

    private final void checkStoragePermission() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hasPermission = Environment.isExternalStorageManager();
        } else {
            // Below R only the write permission decides whether access counts as ready.
            hasPermission = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        }

        if (hasPermission) {
            textStatus.setText("\u6743\u9650\u5df2\u5c31\u7eea\uff0c\u8bf7\u5f00\u542f\u670d\u52a1");
            updateStorageInfo();
        } else {
            textStatus.setText("\u5b58\u50a8\u6743\u9650\u672a\u6388\u4e88");
        }
    }

    /**
     * Thresholds are powers of 1024. Below 1 MiB, integer division truncates, so 1536 gives "1KB".
     * From MiB upward one decimal is shown, so 1572864 gives "1.5MB". String.format uses the
     * default locale, so the decimal separator can be a comma.
     */
    private final String formatSize(long bytes) {
        if (bytes < 1024L) return bytes + "B";
        if (bytes < 1048576L) return (bytes / 1024L) + "KB";
        if (bytes < 1073741824L) return String.format("%.1fMB", (bytes / 1024.0) / 1024);
        return String.format("%.1fGB", (bytes / 1024.0) / 1024 / 1024);
    }

    /**
     * Returns the first non-loopback IPv4 address found on an interface that is up and not
     * loopback, in the order NetworkInterface lists them. It returns "unknown" when there is none
     * or when any exception is thrown.
     */
    private final String getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                if (iface.isLoopback() || !iface.isUp()) continue;
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (!addr.isLoopbackAddress()) {
                        String hostAddress = addr.getHostAddress();
                        // Only IPv4 addresses are returned; IPv6 ones contain ':'
                        if (hostAddress != null && StringsKt.indexOf(hostAddress, ':', 0, false) < 0) {
                            return hostAddress;
                        }
                    }
                }
            }
            return "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }

    private void updateStorageInfo() {
        File extStorage = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(extStorage.getPath());
        long total = stat.getTotalBytes();
        long free = stat.getFreeBytes();
        long used = total - free;
        // Computed in long as whole percent, truncated: 3 GiB used of 8 GiB gives 300/8 = 37. A
        // zero total gives 0 and so avoids a division by zero.
        long percent = total > 0 ? (used * 100) / total : 0;
        textStorage.setText("\ud83d\udcbe \u5b58\u50a8: " + formatSize(used) + " / " + formatSize(total) + " (" + percent + "%)");
    }

    /**
     * Every view is built here, and the view fields are only assigned here, so this must run
     * before any method that writes to them.
     */
    private void setupViews() {
        LinearLayout layout = new LinearLayout(this);
        // Padding is in raw pixels, so on-screen spacing varies with density.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(-15790321);

        TextView title = new TextView(this);
        title.setText("\ud83d\udcf1 \u65e7\u673aNAS");
        title.setTextSize(28.0f);
        title.setTextColor(-16722689);
        title.setPadding(0, 0, 0, 32);
        layout.addView(title);

        Switch onSwitch = new Switch(this);
        onSwitch.setText("\u542f\u52a8NAS\u670d\u52a1");
        onSwitch.setTextSize(16.0f);
        onSwitch.setTextColor(-2039584);
        onSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
        this.switchService = onSwitch;
        layout.addView(onSwitch);

        TextView status = new TextView(this);
        status.setText("\u670d\u52a1\u672a\u8fd0\u884c");
        status.setTextSize(14.0f);
        status.setTextColor(Color.GRAY);
        status.setPadding(0, 24, 0, 24);
        this.textStatus = status;
        layout.addView(status);

        TextView url = new TextView(this);
        url.setText("");
        url.setTextSize(16.0f);
        url.setTextColor(-16722689);
        url.setPadding(0, 0, 0, 24);
        url.setTextIsSelectable(true);
        this.textUrl = url;
        layout.addView(url);

        TextView storage = new TextView(this);
        storage.setText("");
        storage.setTextSize(14.0f);
        storage.setTextColor(Color.GRAY);
        this.textStorage = storage;
        layout.addView(storage);

        TextView hint = new TextView(this);
        hint.setText("\n\ud83d\udca1 使用说明");
        hint.setTextSize(16.0f);
        hint.setTextColor(-2039584);
        hint.setPadding(0, 24, 0, 16);
        layout.addView(hint);

        String[] lines = {
            "1. 确保手机和电脑在同一WiFi网络",
            "2. 在电脑浏览器打开上方地址",
            "3. 支持文件上传/下载/删除/重命名",
            "4. 支持WebDAV，可挂载为网络磁盘",
            "5. 服务在前台运行，保持屏幕常亮",
            "6. 文件存储在 /sdcard/NAS/ 目录",
            "7. WebDAV地址: http://IP:8080/"
        };
        for (String line : lines) {
            TextView tv = new TextView(this);
            tv.setText(line);
            tv.setTextSize(13.0f);
            tv.setTextColor(-5592406);
            tv.setPadding(0, 8, 0, 8);
            layout.addView(tv);
        }
        setContentView(layout);
    }

    private void startNasService() {
        // The URL shown is built from the IPv4 address at this moment and the fixed port 8080, so
        // it can go stale if the network changes afterwards.
        startForegroundService(new Intent(this, NasService.class));
        textStatus.setText("\u2705 服务已启动");
        textUrl.setText("\ud83c\udf10 http://" + getIpAddress() + ":8080");
        updateStorageInfo();
    }

    private void stopNasService() {
        stopService(new Intent(this, NasService.class));
        textStatus.setText("\u670d\u52a1\u5df2\u505c\u6b62");
        textUrl.setText("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setupViews calls setContentView, so the new views use it.
        setTheme(android.R.style.Theme_DeviceDefault);
        setupViews();
        // Runs after setupViews because every permission path writes to textStatus.
        requestPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume so that a permission granted in system settings shows on return;
        // checked first so that a running service's status stays on the screen.
        checkStoragePermission();
        // Only the running case is handled here; otherwise the switch keeps its state and the
        // status set by checkStoragePermission stays.
        if (NasService.Companion.isRunning()) {
            switchService.setChecked(true);
            textStatus.setText("\u2705 服务运行中");
            textUrl.setText("\ud83c\udf10 http://" + getIpAddress() + ":8080");
        }
    }
}
