/*
 * Holds one test outcome: an eResult plus an optional map of named extras whose insertion order is
 * kept. putExtra creates the map on first use and returns this, so calls can be chained. equals
 * and hashCode both cover the value and the extras map, keeping the two consistent.
 */
package com.obdadex.nsystest.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class Result implements Serializable {

    public static class Extra implements Serializable {

        public String value;
        /**
         * An int, not a string; it is kept unchanged and is not written to JSON by Results.
         */
        public int name;
        public String visual;

        public Extra(String value, int name, String visual) {
            this.value = value;
            this.name = name;
            // A null visual falls back to value, so visual is non-null whenever value is.
            this.visual = visual != null ? visual : value;
        }

    }

    public eResult value = eResult.Missing;
    public LinkedHashMap<String, Extra> extras;

    public Result(eResult value) {
        this.value = value;
    }

    public Result(eResult value, LinkedHashMap<String, Extra> extras) {
        this.value = value;
        this.extras = extras;
    }

    public void clearExtras(){
        if (extras != null) {
            extras.clear();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Result result = (Result) o;

        if (value != result.value) return false;
        // Extra does not override equals, so two extras maps compare equal only when they hold the
        // same Extra objects under the same keys.
        return extras != null ? extras.equals(result.extras) : result.extras == null;
    }

    public Extra getExtra(String key) {
        return extras == null ? null : extras.get(key);
    }

    public LinkedHashMap<String, Extra> getExtras() {
        return extras;
    }

    @Override
    public int hashCode() {
        // Reads value.hashCode(), so value must be non-null when hashing.
        int result = value.hashCode();
        result = 31 * result + (extras != null ? extras.hashCode() : 0);
        return result;
    }

    /**
     * Synchronized so that two threads adding the first extras cannot each create a separate map.
     * A key that is already present is replaced.
     */
    public synchronized Result putExtra(String key, String value, int name, String visual) {
        if (extras == null) {
            extras = new LinkedHashMap<>();
        }
        extras.put(key, new Extra(value, name, visual));
        return this;
    }

}
