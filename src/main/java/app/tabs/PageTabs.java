/*
 * Builds the main screen's tab list. A static map links each test-area constant to the factory for
 * its page fragment. createTabs walks the configuration's page order and keeps only the areas that
 * have a page. Each kept tab takes its title from page_titles at that area's index in
 * Results.sAreas, and the Results tab is added last. A fragment is made only when Tab.create is
 * called, and each call makes a new one.
 */
package app.tabs;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.provision.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.tests.AudioFragment;
import app.ui.tests.BatteryTestFragment;
import app.ui.tests.BrightnessFragment;
import app.ui.tests.ButtonsFragment;
import app.ui.tests.CameraTestFragment;
import app.ui.tests.GradeTestFragment;
import app.ui.tests.LcdTestFragment;
import app.ui.tests.MultiTouchFragment;
import app.ui.tests.QuestionsFragment;
import app.ui.tests.ResultsFragment;
import app.ui.tests.SensorsFragment;
import app.ui.tests.TouchScreenFragment;

/**
 * The main screen's pages: one per test area that the configuration has, in its page order, and
 * the Results page last. Titles are page_titles, in Results.sAreas order, with the Results page's
 * title after them.
 */
public class PageTabs {

    /**
     * Makes a new fragment for one page; the map fills it with newInstance method references.
     */
    public interface PageFactory {
        Fragment create();
    }

    public static class Tab {
        /**
         * Null for the Results page.
         */
        public final String area;
        public final String title;
        /**
         * Kept private so that pages can only be built through create.
         */
        private final PageFactory factory;

        Tab(String area, String title, PageFactory factory) {
            this.area = area;
            this.title = title;
            this.factory = factory;
        }

        /**
         * Returns a new fragment from the stored factory on every call; nothing is cached.
         */
        public Fragment create() {
            return factory.create();
        }
    }

    /**
     * The page of each test area, one line a page.
     */
    private static final Map<String, PageFactory> PAGES = new HashMap<>();

    static {
        PAGES.put(Results.Sensors, SensorsFragment::newInstance);
        PAGES.put(Results.Buttons, ButtonsFragment::newInstance);
        PAGES.put(Results.MultiTouch, MultiTouchFragment::newInstance);
        PAGES.put(Results.TouchScreen, TouchScreenFragment::newInstance);
        PAGES.put(Results.LCD, LcdTestFragment::newInstance);
        PAGES.put(Results.LCDBrightness, BrightnessFragment::newInstance);
        PAGES.put(Results.Audio, AudioFragment::newInstance);
        PAGES.put(Results.Cameras, CameraTestFragment::newInstance);
        PAGES.put(Results.Battery, BatteryTestFragment::newInstance);
        PAGES.put(Results.Grading, GradeTestFragment::newInstance);
        PAGES.put(Results.Questions, QuestionsFragment::newInstance);
    }

    public static List<Tab> createTabs(Resources resources) {
        // page_titles must hold one title per sAreas entry, in the same order, followed by the
        // Results title at index sAreas.length.
        String[] titles = resources.getStringArray(R.array.page_titles);
        List<String> areas = Arrays.asList(Results.sAreas);
        Configuration configuration = App.getInstance().getConfiguration();
        List<Tab> tabs = new ArrayList<>();
        // An area without an entry in PAGES is skipped, and an area listed twice in the order gets
        // two tabs.
        for (String area : configuration.getPageOrder()) {
            PageFactory page = PAGES.get(area);
            if (page != null) {
                // The title index comes from sAreas, not from the position in the page order. For
                // example, if sAreas starts with Sensors and then Buttons, and the order starts
                // with Buttons, the first tab takes titles[1]. Each area with a page is taken to
                // be listed in sAreas.
                tabs.add(new Tab(area, titles[areas.indexOf(area)], page));
            }
        }
        // The Results tab always comes last, with a null area and the title at index
        // sAreas.length; with 11 areas, that is titles[11].
        tabs.add(new Tab(null, titles[areas.size()], ResultsFragment::newInstance));
        return tabs;
    }
}
