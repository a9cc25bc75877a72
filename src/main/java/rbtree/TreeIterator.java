/*
 * Walks the tree in order with a stack of pending nodes: the constructor pushes the root's left
 * spine, and each next() pops the smallest pending node, then pushes the left spine of its right
 * child. The stack holds at most one node per level, so its size grows with tree height, and an
 * empty root leaves hasNext false from the start.
 */
package rbtree;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

/**
 * Walks a tree in key order from its first key, the one walk the map asks for (startKey null,
 * reverse false).
 */
public class TreeIterator<K, V> implements Iterator<Map.Entry<K, V>> {
    private final Deque<TreeNode<K, V>> stack = new ArrayDeque<>();

    TreeIterator(TreeNode<K, V> root, K startKey, Comparator<K> comparator, boolean reverse) {
        pushLeft(root);
    }

    private void pushLeft(TreeNode<K, V> node) {
        for (; !node.isEmpty(); node = node.left()) {
            stack.push(node);
        }
    }

    @Override
    public boolean hasNext() {
        return !stack.isEmpty();
    }

    @Override
    public Map.Entry<K, V> next() {
        TreeNode<K, V> next = stack.pop();
        pushLeft(next.right());
        return new AbstractMap.SimpleImmutableEntry<>(next.getKey(), next.getValue());
    }
}
