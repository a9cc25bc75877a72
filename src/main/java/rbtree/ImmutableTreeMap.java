/*
 * Implements a sorted map as an immutable red-black tree. Lookups walk down from root using
 * comparator. put and remove ask the root node for a changed tree, recolour its top black and wrap
 * it in a new map. TreeBuilder makes the starting tree from a list: it sorts the list, splits size
 * + 1 into binary digits, and links one or two spine nodes per digit. Each spine node carries a
 * perfect black subtree of the following, larger keys on its right.
 */
package rbtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImmutableTreeMap<K, V> extends SortedMapBase<K, V> {
    private TreeNode<K, V> root;
    private Comparator<K> comparator;

    private ImmutableTreeMap(TreeNode<K, V> root, Comparator<K> comparator) {
        this.root = root;
        this.comparator = comparator;
    }

    /**
     * Items in list are the keys, and keyExtractor turns each item into the key that finds its
     * value in map. The list is sorted in place.
     */
    public static <A, B, C> ImmutableTreeMap<A, C> fromSortedList(List<A> list, Map<B, C> map, Helpers.KeyExtractor<A, B> keyExtractor, Comparator<A> comparator) {
        return TreeBuilder.build(list, map, keyExtractor, comparator);
    }

    public static <A, B> ImmutableTreeMap<A, B> fromMap(Map<A, B> map, Comparator<A> comparator) {
        // Copies the keys into a new list, so the sort in build leaves map untouched.
        return TreeBuilder.build(new ArrayList(map.keySet()), map, Helpers.identity(), comparator);
    }

    /**
     * Binary search descent that returns null on reaching an empty node. It assumes root is a
     * node, empty or not, and never null.
     */
    private TreeNode<K, V> findNode(K key) {
        TreeNode<K, V> current = root;
        while (true) {
            if (!current.isEmpty()) {
                int compare = comparator.compare(key, current.getKey());
                if (compare >= 0) {
                    if (compare != 0) {
                        current = current.right();
                    } else {
                        return current;
                    }
                } else {
                    current = current.left();
                }
            } else {
                return null;
            }
        }
    }

    @Override
    public boolean containsKey(K key) {
        return findNode(key) != null;
    }

    @Override
    public V get(K key) {
        TreeNode<K, V> node = findNode(key);
        // A key stored with a null value also gives null here; containsKey tells the two cases
        // apart.
        return node != null ? node.getValue() : null;
    }

    @Override
    public Comparator<K> comparator() {
        return comparator;
    }

    @Override
    public void traverse(TreeNode.NodeVisitor<K, V> nodeVisitor) {
        root.traverse(nodeVisitor);
    }

    @Override
    public SortedMapBase<K, V> put(K key, V value) {
        // Recolouring the returned top node black keeps the red-black rule that the root is black.
        // This map's own root field is not reassigned.
        TreeNode<K, V> node = root.insert(key, value, comparator).copy(null, null, TreeNode.Color.BLACK, null, null);
        return new ImmutableTreeMap(node, comparator);
    }

    @Override
    public boolean isEmpty() {
        return root.isEmpty();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return new TreeIterator(root, null, comparator, false);
    }

    @Override
    public SortedMapBase<K, V> remove(K key) {
        // An absent key returns this unchanged, and root.remove is never called for it.
        if (!containsKey(key)) {
            return this;
        }
        TreeNode<K, V> node = root.remove(key, comparator).copy(null, null, TreeNode.Color.BLACK, null, null);
        return new ImmutableTreeMap(node, comparator);
    }

    @Override
    public int size() {
        return root.size();
    }

    
    /**
     * Holds the state of one build. rootNode is the first spine node appended, and lastNode is the
     * latest one, whose left child the next append fills.
     */
    private static class TreeBuilder<A, B, C> {
        private MutableNode<A, C> lastNode;
        private final List<A> list;
        private final Map<B, C> map;
        private final Helpers.KeyExtractor<A, B> keyExtractor;
        private MutableNode<A, C> rootNode;

    
        /**
         * One binary digit of size + 1. length is the value of the digit's place, 2^index, and
         * black means the digit is 0.
         */
        static class Run {
            public boolean black;
            public int length;
        }

    
        // Splits size + 1 into its binary digits; each digit yields a run of nodes.
        static class RunIterable implements Iterable<Run> {
            private final int bitCount;
            private long bits;

            /**
             * Drops the top bit of size + 1 and keeps the lower bitCount digits in bits. For size
             * 6, value is 7, bitCount 2 and bits 3, so the runs are (red, 2) then (red, 1). For
             * size 4, value is 5 and bits 1, giving (black, 2) then (red, 1). Size 0 gives
             * bitCount 0 and no runs.
             */
            public RunIterable(int size) {
                int value = size + 1;
                this.bitCount = (int) Math.floor(Math.log(value) / Math.log(2.0d));
                this.bits = ((long) Math.pow(2.0d, this.bitCount)) - 1;
                this.bits = value & this.bits;
            }

            @Override
            public Iterator<Run> iterator() {
                return new Iterator<Run>() {
                    private int index = RunIterable.this.bitCount - 1;

                    @Override
                    public Run next() {
                        // Digits are read from high to low, so run lengths halve at each step down
                        // to 1.
                        long bit = RunIterable.this.bits & (1 << this.index);
                        Run run = new Run();
                        run.black = bit == 0;
                        run.length = (int) Math.pow(2.0d, this.index);
                        this.index--;
                        return run;
                    }

                    @Override
                    public boolean hasNext() {
                        return this.index >= 0;
                    }

                    @Override
                    public void remove() {
                    }
                };
            }
        }

        private TreeBuilder(List<A> list, Map<B, C> map, Helpers.KeyExtractor<A, B> keyExtractor) {
            this.list = list;
            this.map = map;
            this.keyExtractor = keyExtractor;
        }

        /**
         * Builds a perfect all-black tree from size consecutive items starting at start, with the
         * middle item as root. appendNode only passes sizes 0 or 2^k - 1, for which the right
         * part's size - half - 1 equals half. For example, size 3 gives half 1, middle start + 1
         * and one leaf on each side.
         */
        private TreeNode<A, C> buildTree(int start, int size) {
            if (size == 0) {
                return EmptyNode.empty();
            }
            if (size == 1) {
                A key = this.list.get(start);
                return new BlackNode(key, lookupValue(key), null, null);
            }
            int half = size / 2;
            int middle = start + half;
            TreeNode<A, C> left = buildTree(start, half);
            TreeNode<A, C> right = buildTree(middle + 1, half);
            A middleKey = this.list.get(middle);
            return new BlackNode(middleKey, lookupValue(middleKey), left, right);
        }

        public static <A, B, C> ImmutableTreeMap<A, C> build(List<A> list, Map<B, C> map, Helpers.KeyExtractor<A, B> keyExtractor, Comparator<A> comparator) {
            TreeBuilder treeBuilder = new TreeBuilder(list, map, keyExtractor);
            Collections.sort(list, comparator);
            Iterator<Run> runs = new RunIterable(list.size()).iterator();
            int size = list.size();
            // Runs use up the items from the highest keys downward, and size tracks how many low
            // items remain. A 0 digit uses length items; a 1 digit uses twice length, for a black
            // node and then a red one. In total they use (2^bitCount - 1) + bits = size items. For
            // size 6 the appends take offsets 4, 2, 1 and 0 and end at size 0.
            while (runs.hasNext()) {
                Run run = runs.next();
                int length = run.length;
                int offset = size - length;
                if (run.black) {
                    treeBuilder.appendNode(TreeNode.Color.BLACK, length, offset);
                    size = offset;
                } else {
                    treeBuilder.appendNode(TreeNode.Color.BLACK, length, offset);
                    int redOffset = offset - run.length;
                    treeBuilder.appendNode(TreeNode.Color.RED, run.length, redOffset);
                    size = redOffset;
                }
            }
            // An empty list appends nothing and leaves rootNode null, so the map gets the shared
            // empty node.
            return new ImmutableTreeMap(treeBuilder.rootNode == null ? EmptyNode.empty() : treeBuilder.rootNode, comparator);
        }

        /**
         * Makes the item at offset a spine node whose right subtree holds the next length - 1
         * items, all with larger keys. Each new node becomes the left child of the previous one,
         * so the spine runs down through ever smaller keys.
         */
        private void appendNode(TreeNode.Color color, int length, int offset) {
            TreeNode<A, C> subtree = buildTree(offset + 1, length - 1);
            A key = this.list.get(offset);
            MutableNode node = color == TreeNode.Color.RED ? new RedNode(key, lookupValue(key), null, subtree) : new BlackNode(key, lookupValue(key), null, subtree);
            if (this.rootNode == null) {
                this.rootNode = node;
            } else {
                this.lastNode.setLeft(node);
            }
            this.lastNode = node;
        }

        private C lookupValue(A item) {
            // An item whose extracted key is absent from map gets a null value, as Map.get
            // returns.
            return this.map.get(this.keyExtractor.extract(item));
        }
    }
}
