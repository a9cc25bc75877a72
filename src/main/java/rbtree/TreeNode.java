/*
 * Nodes hold no comparator, so insert and remove take one on every call and return the root of the
 * changed subtree; an empty node ends each path, as the iterator's walk down left() shows, and
 * NodeVisitor receives each entry that traverse reaches.
 */
package rbtree;

import java.util.Comparator;

/**
 * A node of a persistent left-leaning red-black tree; insert, remove and copy return new nodes.
 */
public interface TreeNode<K, V> {
    enum Color { RED, BLACK }

    interface NodeVisitor<K, V> {
        void visitEntry(K key, V value);
    }

    /** Null arguments keep this node's own key, value, colour or child. */
    TreeNode<K, V> copy(K key, V value, Color color, TreeNode<K, V> left, TreeNode<K, V> right);

    TreeNode<K, V> insert(K key, V value, Comparator<K> comparator);

    TreeNode<K, V> remove(K key, Comparator<K> comparator);

    boolean isEmpty();

    boolean isRed();

    K getKey();

    V getValue();

    TreeNode<K, V> left();

    TreeNode<K, V> right();

    int size();

    /** Visits the entries in key order. */
    void traverse(NodeVisitor<K, V> visitor);
}
