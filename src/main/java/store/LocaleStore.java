package store;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app locales the app stored itself, as language tags in a file of its private storage.
 */
public final class LocaleStore {
    public static final String FILE_NAME = "application_locales";

    private LocaleStore() {
    }

    /** The stored tags, comma-separated, or "" when none are stored. */
    public static String readLocaleTags(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // a missing file means none are stored
            return "";
        }
    }
}
