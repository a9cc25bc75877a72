/*
 * Collects the views under a ViewGroup whose tag is a String equal to a given tag, optionally
 * descending into nested groups depth-first. It then applies one visibility value to all of them.
 * The group itself is never tested, and the set is fixed once built.
 */
package app.sysinfo;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TaggedViewSet {

    private final List<View> views;

    public TaggedViewSet(List<View> views) {
        // Stores the given list as is, so later changes to that list are seen by setVisibility.
        this.views = views;
    }

    private static void collectViewsByTag(ViewGroup group, String tag, boolean includeChilds, List<View> result) {

        ArrayList<View> views = ViewUtils.getChildViews(group);

        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            Object value = view.getTag();

            // Only String tags can match. A null tag argument matches nothing, because
            // equals(null) is false.
            if ((value instanceof String) && (((String) value).equals(tag))) {
                result.add(view);
            }

            // The recursion runs after the view's own check, so a matching group comes before its
            // matching descendants in the result.
            if (includeChilds) {
                if (view instanceof ViewGroup) {
                    collectViewsByTag((ViewGroup) view, tag, includeChilds, result);
                }
            }
        }
    }

    public static TaggedViewSet findViewsByTag(ViewGroup group, String tag, boolean includeChilds) {

        ArrayList<View> views = new ArrayList<>();

        collectViewsByTag(group, tag, includeChilds, views);

        return new TaggedViewSet(views);
    }

    public void setVisibility(int value) {
        for (View v : views) {
            v.setVisibility(value);
        }
    }
}
