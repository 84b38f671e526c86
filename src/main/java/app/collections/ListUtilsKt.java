/*
 * Copies an ItemSource into a List in one pass of its iterator, picking the smallest fitting form:
 * the empty list from CollectionsKt, a singleton list, or an ArrayList.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ListUtilsKt extends CollectionBase {
    public static List toList(ItemSource collection) {
        Iterator it = collection.iterator();
        if (!it.hasNext()) {
            return CollectionsKt.emptyList();
        }
        Object next = it.next();
        // Example: a source with one element x gives singletonList(x), which cannot be changed;
        // two or more elements go into an ArrayList in iteration order.
        if (!it.hasNext()) {
            return Collections.singletonList(next);
        }
        ArrayList list = new ArrayList();
        list.add(next);
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }
}
