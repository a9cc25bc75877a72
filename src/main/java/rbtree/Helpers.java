/*
 * Static holder only; identity returns an extractor that gives back the item unchanged.
 */
package rbtree;

public final class Helpers {
    private Helpers() {
    }

    /** Gives the key that the map passed to a build holds for one list item. */
    public interface KeyExtractor<A, B> {
        B extract(A item);
    }

    public static <A> KeyExtractor<A, A> identity() {
        return item -> item;
    }
}
