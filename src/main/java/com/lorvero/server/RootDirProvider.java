/*
 * Gives the folder NAS on the external storage directory as a Kotlin no-argument function.
 * INSTANCE can be shared because invoke keeps no state.
 */
package com.lorvero.server;

import android.os.Environment;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RootDirProvider extends Lambda<File> implements Function0<File> {
    public static final RootDirProvider INSTANCE = new RootDirProvider();

    public RootDirProvider() {
        // Arity 0, matching Function0.
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final File invoke() {
        return new File(Environment.getExternalStorageDirectory(), "NAS");
    }
}
