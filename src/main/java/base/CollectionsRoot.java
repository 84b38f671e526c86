package base;

/**
 * The root of app.collections' base classes; it has no members.
 */
public abstract class CollectionsRoot {
}
