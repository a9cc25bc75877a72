/*
 * Subclasses supply lookups, size, the ordering comparator and an in-order visitor walk; put and
 * remove return a SortedMapBase, so callers must keep the returned map to see a change.
 */
package rbtree;

import java.util.Comparator;
import java.util.Map;

/**
 * A sorted map whose changes return a new map and leave this one as it is.
 */
public abstract class SortedMapBase<K, V> implements Iterable<Map.Entry<K, V>> {
    public abstract boolean containsKey(K key);

    public abstract V get(K key);

    public abstract Comparator<K> comparator();

    public abstract void traverse(TreeNode.NodeVisitor<K, V> nodeVisitor);

    public abstract SortedMapBase<K, V> put(K key, V value);

    public abstract boolean isEmpty();

    public abstract SortedMapBase<K, V> remove(K key);

    public abstract int size();
}
