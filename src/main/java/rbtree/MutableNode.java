/*
 * Node of a persistent left-leaning red-black tree: insert and remove return new nodes built by
 * copy, reusing unchanged subtrees, so older roots stay valid. Red links only lean left, and fixUp
 * restores that on the way back up. remove pushes red links down ahead of the search, so it never
 * deletes from a lone black node.
 */
package rbtree;

import java.util.Comparator;

/**
 * A node with a key and value. Its left child may be set once, while a builder links the tree;
 * after that it is not changed again.
 */
public abstract class MutableNode<K, V> implements TreeNode<K, V> {
    private final K key;
    private final V value;
    private TreeNode<K, V> left;
    private final TreeNode<K, V> right;

    MutableNode(K key, V value, TreeNode<K, V> left, TreeNode<K, V> right) {
        this.key = key;
        this.value = value;
        // Null children become the shared empty node, so no child is ever null.
        this.left = left == null ? EmptyNode.empty() : left;
        this.right = right == null ? EmptyNode.empty() : right;
    }

    protected abstract Color color();

    void setLeft(TreeNode<K, V> left) {
        // Subtrees are shared between trees through copy, so changing a left link once a tree is
        // in use changes every tree that holds this node.
        this.left = left;
    }

    @Override
    public MutableNode<K, V> copy(K key, V value, Color color, TreeNode<K, V> left, TreeNode<K, V> right) {
        // Null means keep this node's value, so copy can't set a null key or value; empty children
        // must be passed as EmptyNode.empty().
        K k = key == null ? this.key : key;
        V v = value == null ? this.value : value;
        TreeNode<K, V> l = left == null ? this.left : left;
        TreeNode<K, V> r = right == null ? this.right : right;
        // The colour picks the class: RED gives a RedNode, anything else a BlackNode.
        return (color == null ? color() : color) == Color.RED ? new RedNode<>(k, v, l, r) : new BlackNode<>(k, v, l, r);
    }

    @Override
    public TreeNode<K, V> insert(K key, V value, Comparator<K> comparator) {
        int cmp = comparator.compare(key, this.key);
        MutableNode<K, V> n;
        if (cmp < 0) {
            n = copy(null, null, null, left.insert(key, value, comparator), null);
        } else if (cmp == 0) {
            // On the same key, the new key and value replace the old ones; a null value keeps the
            // old value.
            n = copy(key, value, null, null, null);
        } else {
            n = copy(null, null, null, null, right.insert(key, value, comparator));
        }
        return n.fixUp();
    }

    @Override
    public TreeNode<K, V> remove(K key, Comparator<K> comparator) {
        MutableNode<K, V> n = this;
        if (comparator.compare(key, n.key) < 0) {
            // Before going left past a black child whose own left is black too, a red is borrowed,
            // so the node reached is not a lone black.
            if (!n.left.isEmpty() && !n.left.isRed() && !n.left.left().isRed()) {
                n = n.moveRedLeft();
            }
            n = n.copy(null, null, null, n.left.remove(key, comparator), null);
        } else {
            if (n.left.isRed()) {
                // Turning a red left link to the right lets a matching node with no right child be
                // dropped below.
                n = n.rotateRight();
            }
            if (comparator.compare(key, n.key) == 0 && n.right.isEmpty()) {
                // With red links leaning left and black heights equal, an empty right means an
                // empty left, so dropping the node loses no entry.
                return EmptyNode.empty();
            }
            if (!n.right.isEmpty() && !n.right.isRed() && !n.right.left().isRed()) {
                n = n.moveRedRight();
            }
            if (comparator.compare(key, n.key) == 0) {
                TreeNode<K, V> min = n.right;
                while (!min.left().isEmpty()) {
                    min = min.left();
                }
                // The key and value are replaced with the right subtree's minimum, and that
                // minimum is then removed below; the cast holds because the empty-right case
                // returned above.
                n = n.copy(min.getKey(), min.getValue(), null, null, ((MutableNode<K, V>) n.right).removeMin());
            } else {
                n = n.copy(null, null, null, null, n.right.remove(key, comparator));
            }
        }
        return n.fixUp();
    }

    private TreeNode<K, V> removeMin() {
        if (left.isEmpty()) {
            // With balanced black heights, a node with an empty left child has no right child
            // either, so dropping it loses nothing.
            return EmptyNode.empty();
        }
        MutableNode<K, V> n = this;
        if (!n.left.isRed() && !n.left.left().isRed()) {
            n = n.moveRedLeft();
        }
        n = n.copy(null, null, null, ((MutableNode<K, V>) n.left).removeMin(), null);
        return n.fixUp();
    }

    private MutableNode<K, V> fixUp() {
        MutableNode<K, V> n = this;
        // Order matters: the rotation may make two reds in a row on the left, which the next step
        // rotates, leaving two red children that the flip turns black. E.g. black 2 with only a
        // red right child 3 becomes black 3 with a red left child 2.
        if (n.right.isRed() && !n.left.isRed()) {
            n = n.rotateLeft();
        }
        if (n.left.isRed() && n.left.left().isRed()) {
            n = n.rotateRight();
        }
        if (n.left.isRed() && n.right.isRed()) {
            n = n.colorFlip();
        }
        return n;
    }

    private MutableNode<K, V> moveRedLeft() {
        MutableNode<K, V> n = colorFlip();
        if (n.right.left().isRed()) {
            // Rotating the right child's red left child up moves a red to the left side, then the
            // colours are flipped back.
            n = n.copy(null, null, null, null, ((MutableNode<K, V>) n.right).rotateRight()).rotateLeft().colorFlip();
        }
        return n;
    }

    private MutableNode<K, V> moveRedRight() {
        MutableNode<K, V> n = colorFlip();
        if (n.left.left().isRed()) {
            // Mirror of moveRedLeft: a red left-left link is rotated up to the right, then the
            // colours are flipped back.
            n = n.rotateRight().colorFlip();
        }
        return n;
    }

    private MutableNode<K, V> rotateLeft() {
        // This node turns red and takes the right child's left subtree; the right child takes this
        // node's colour and becomes the top.
        TreeNode<K, V> newLeft = copy(null, null, Color.RED, null, right.left());
        return (MutableNode<K, V>) right.copy(null, null, color(), newLeft, null);
    }

    private MutableNode<K, V> rotateRight() {
        TreeNode<K, V> newRight = copy(null, null, Color.RED, left.right(), null);
        return (MutableNode<K, V>) left.copy(null, null, color(), null, newRight);
    }

    private MutableNode<K, V> colorFlip() {
        // Flips the node and both its children; empty children ignore the copy and stay black.
        TreeNode<K, V> l = left.copy(null, null, flip(left), null, null);
        TreeNode<K, V> r = right.copy(null, null, flip(right), null, null);
        return copy(null, null, flip(this), l, r);
    }

    private static Color flip(TreeNode<?, ?> node) {
        return node.isRed() ? Color.BLACK : Color.RED;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isRed() {
        return color() == Color.RED;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public TreeNode<K, V> left() {
        return left;
    }

    @Override
    public TreeNode<K, V> right() {
        return right;
    }

    @Override
    public int size() {
        // Counted by walking the whole subtree on each call.
        return left.size() + 1 + right.size();
    }

    @Override
    public void traverse(NodeVisitor<K, V> visitor) {
        // An in-order walk, so entries come in ascending comparator order.
        left.traverse(visitor);
        visitor.visitEntry(key, value);
        right.traverse(visitor);
    }
}
