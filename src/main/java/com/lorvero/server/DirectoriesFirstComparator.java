/*
 * Sorts directories before other files. With the arguments swapped, a directory first gives
 * false.compareTo(true), which is negative.
 */
package com.lorvero.server;

import java.io.File;
import java.util.Comparator;

public final class DirectoriesFirstComparator implements Comparator<File> {
    @Override // java.util.Comparator
    public final int compare(File first, File second) {
        return Boolean.valueOf(second.isDirectory()).compareTo(first.isDirectory());
    }
}
