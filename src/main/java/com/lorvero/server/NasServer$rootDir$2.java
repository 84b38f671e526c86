package com.lorvero.server;

import android.os.Environment;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NasServer$rootDir$2 extends Lambda implements Function0 {
    public static final NasServer$rootDir$2 INSTANCE = new NasServer$rootDir$2();

    public NasServer$rootDir$2() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final File invoke() {
        return new File(Environment.getExternalStorageDirectory(), "NAS");
    }
}
