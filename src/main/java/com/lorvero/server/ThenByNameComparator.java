/*
 * Orders files by the primary comparator and breaks its ties by name in lower case under
 * Locale.ROOT. For example, with DirectoriesFirstComparator, files "b" and "A" compare as "a"
 * before "b".
 */
package com.lorvero.server;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

public final class ThenByNameComparator implements Comparator<File> {
    final Comparator<File> primary;

    public ThenByNameComparator(Comparator<File> comparator) {
        this.primary = comparator;
    }

    @Override // java.util.Comparator
    public final int compare(File first, File second) {
        int compare = this.primary.compare(first, second);
        return compare != 0 ? compare : first.getName().toLowerCase(Locale.ROOT).compareTo(second.getName().toLowerCase(Locale.ROOT));
    }
}
