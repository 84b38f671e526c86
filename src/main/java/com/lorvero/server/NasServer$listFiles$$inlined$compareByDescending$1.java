package com.lorvero.server;

import java.io.File;
import java.util.Comparator;

public final class NasServer$listFiles$$inlined$compareByDescending$1<T> implements Comparator<T> {
    @Override // java.util.Comparator
    public final int compare(T first, T second) {
        return ((Comparable) ((File) second).isDirectory()).compareTo(Boolean.valueOf(((File) first).isDirectory()));
    }
}
