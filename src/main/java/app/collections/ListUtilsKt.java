package app.collections;

import lists.Empty;

import util.Compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ListUtilsKt extends CollectionBase {
    /**
     * Reads the iterator once. Only two or more items produce a new ArrayList, so callers should
     * not assume the result can be changed.
     */
    public static List toList(ItemSource collection) {
        Iterator it = collection.iterator();
        if (!it.hasNext()) {
            return Empty.LIST;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return Compat.singleItemList(next);
        }
        ArrayList list = new ArrayList();
        list.add(next);
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }
}
