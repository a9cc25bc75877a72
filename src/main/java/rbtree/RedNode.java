/*
 * A node that always reports red, passing its key, value and children to MutableNode.
 */
package rbtree;

public final class RedNode<K, V> extends MutableNode<K, V> {
    public RedNode(K key, V value, TreeNode<K, V> left, TreeNode<K, V> right) {
        super(key, value, left, right);
    }

    @Override
    protected Color color() {
        return Color.RED;
    }
}
