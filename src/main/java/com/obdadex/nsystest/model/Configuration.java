/*
 * Holds the server's test settings as a list of pages and answers lookups by page, group and test
 * name. Each level is searched in order with equals, so the first match wins and names passed in
 * must not be null. A missing level at any depth makes the deeper lookups return null. Only the
 * page list is guarded by this object's lock, and init replaces it wholesale; the Page, Group and
 * Test objects have public fields and are handed out as they are.
 */
package com.obdadex.nsystest.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The tests the server enables for this session (LoginResponse.TestsSettings): pages in their
 * order, each with groups of tests, each test with its options.
 */
public class Configuration {

    public static class Test {
        public String Name;
        public JSONObject options;

        public String getName() {
            return Name;
        }
    }

    public static class Group {
        public String Name;
        public List<Test> Tests;

        public Test getTest(String name) {
            // A group with no Tests list behaves as an empty one.
            if (Tests != null)
                for (Test test : Tests)
                    if (name.equals(test.Name))
                        return test;
            return null;
        }

        public boolean hasTest(String name) {
            return getTest(name) != null;
        }
    }

    public static class Page {
        public String Name;
        public List<Group> Groups;

        public Group getGroup(String name) {
            if (Groups != null)
                for (Group group : Groups)
                    if (name.equals(group.Name))
                        return group;
            return null;
        }

        public boolean hasGroup(String name) {
            return getGroup(name) != null;
        }
    }

    private final List<Page> pages = new ArrayList<>();

    public synchronized void init(List<Page> settings) {
        // The given pages are copied into this object's own list, so later changes to that list do
        // not reach it; null leaves the configuration empty.
        pages.clear();
        if (settings != null)
            pages.addAll(settings);
    }

    public synchronized boolean isEmpty() {
        return pages.isEmpty();
    }

    public synchronized String[] getPageOrder() {
        String[] order = new String[pages.size()];
        // Names come out in server order; a page with a null Name gives a null entry.
        for (int i = 0; i < order.length; i++)
            order[i] = pages.get(i).Name;
        return order;
    }

    public synchronized Page getPage(String name) {
        for (Page page : pages)
            if (name.equals(page.Name))
                return page;
        return null;
    }

    /**
     * This method takes no lock itself; the lock is taken inside getPage.
     */
    public boolean hasPage(String name) {
        return getPage(name) != null;
    }

    public Group getGroup(String page, String group) {
        Page p = getPage(page);
        return p == null ? null : p.getGroup(group);
    }

    public List<Test> getTests(String page, String group) {
        Group g = getGroup(page, group);
        // Returns the group's own list, not a copy, so changes to it change the configuration.
        return g == null ? null : g.Tests;
    }

    public Test getTest(String page, String group, String test) {
        Group g = getGroup(page, group);
        return g == null ? null : g.getTest(test);
    }

    public boolean hasTest(String page, String group, String test) {
        return getTest(page, group, test) != null;
    }
}
