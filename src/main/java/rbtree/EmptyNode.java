/*
 * Stands for every empty subtree, so nodes never hold null children; searches and rebalancing stop
 * where isEmpty is true.
 */
package rbtree;

import java.util.Comparator;

/**
 * The empty tree, shared by all maps; a black leaf whose children are itself.
 */
public final class EmptyNode<K, V> implements TreeNode<K, V> {
    /**
     * A raw type, so one instance serves every K and V; it holds neither.
     */
    private static final EmptyNode INSTANCE = new EmptyNode();

    private EmptyNode() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> TreeNode<K, V> empty() {
        return INSTANCE;
    }

    @Override
    public TreeNode<K, V> copy(K key, V value, Color color, TreeNode<K, V> left, TreeNode<K, V> right) {
        // Ignores every argument, so colour flips leave empty children black and empty.
        return this;
    }

    @Override
    public TreeNode<K, V> insert(K key, V value, Comparator<K> comparator) {
        // An insert into an empty place makes a red leaf; its null children become empty nodes.
        return new RedNode<>(key, value, null, null);
    }

    @Override
    public TreeNode<K, V> remove(K key, Comparator<K> comparator) {
        // Removing a key that isn't present ends here and changes nothing.
        return this;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isRed() {
        return false;
    }

    @Override
    public K getKey() {
        return null;
    }

    @Override
    public V getValue() {
        return null;
    }

    @Override
    public TreeNode<K, V> left() {
        // Returning itself lets code call left().left() without null checks.
        return this;
    }

    @Override
    public TreeNode<K, V> right() {
        return this;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void traverse(NodeVisitor<K, V> visitor) {
    }
}
