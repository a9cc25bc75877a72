package rbtree;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

/**
 * Walks a tree in key order, or in reverse order, from startKey (null: from the first key).
 */
public class TreeIterator<K, V> implements Iterator<Map.Entry<K, V>> {
    private final Deque<TreeNode<K, V>> stack = new ArrayDeque<>();
    private final boolean reverse;

    TreeIterator(TreeNode<K, V> root, K startKey, Comparator<K> comparator, boolean reverse) {
        this.reverse = reverse;
        TreeNode<K, V> node = root;
        while (!node.isEmpty()) {
            int cmp = startKey == null ? 1
                    : reverse ? comparator.compare(startKey, node.getKey()) : comparator.compare(node.getKey(), startKey);
            if (cmp < 0) {
                node = reverse ? node.left() : node.right();
            } else {
                stack.push(node);
                if (cmp == 0) {
                    break;
                }
                node = reverse ? node.right() : node.left();
            }
        }
    }

    @Override
    public boolean hasNext() {
        return !stack.isEmpty();
    }

    @Override
    public Map.Entry<K, V> next() {
        TreeNode<K, V> next = stack.pop();
        for (TreeNode<K, V> node = reverse ? next.left() : next.right(); !node.isEmpty();
                node = reverse ? node.right() : node.left()) {
            stack.push(node);
        }
        return new AbstractMap.SimpleImmutableEntry<>(next.getKey(), next.getValue());
    }
}
