package com.lorvero.server;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

public final class NasServer$listFiles$$inlined$thenBy$1<T> implements Comparator<T> {
    final /* synthetic */ Comparator $this_thenBy;

    public NasServer$listFiles$$inlined$thenBy$1(Comparator comparator) {
        this.$this_thenBy = comparator;
    }

    @Override // java.util.Comparator
    public final int compare(T first, T second) {
        int compare = this.$this_thenBy.compare(first, second);
        return compare != 0 ? compare : ((Comparable) ((File) first).getName().toLowerCase(Locale.ROOT)).compareTo(((File) second).getName().toLowerCase(Locale.ROOT));
    }
}
