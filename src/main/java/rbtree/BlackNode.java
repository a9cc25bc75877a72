/*
 * The black variant of MutableNode; copy picks this class whenever the requested colour isn't RED.
 */
package rbtree;

public final class BlackNode<K, V> extends MutableNode<K, V> {
    public BlackNode(K key, V value, TreeNode<K, V> left, TreeNode<K, V> right) {
        super(key, value, left, right);
    }

    @Override
    protected Color color() {
        return Color.BLACK;
    }
}
