/*
 * An empty abstract class whose only role is to place its subclasses under CollectionsRoot.
 */
package app.collections;

import base.CollectionsRoot;

public abstract class CollectionBase extends CollectionsRoot {
}
