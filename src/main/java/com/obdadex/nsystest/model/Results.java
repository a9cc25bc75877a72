/*
 * Keeps every test result for the device, grouped as area to group to item, along with display
 * names, the furthest page reached and the testing time. The object is Java-serialized to
 * results.bin in the app cache directory. Every mutation calls store, which posts one debounced
 * write to the main looper. loadOrCreate restores the saved state or starts empty. getResultsJSON
 * turns the area tree into nested JSON and leaves out items that have no real outcome.
 */
package com.obdadex.nsystest.model;

import android.os.Handler;
import android.os.Looper;

import com.obdadex.nsystest.App;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.sysinfo.ObjectFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Results implements Serializable {

    public static final String Audio = "Audio";
    public static final String Battery = "Battery";
    public static final String Buttons = "Buttons";
    public static final String Cameras = "Cameras";
    public static final String Grading = "Grading";
    public static final String GroupBatteryLoad = "BatteryLoad";

    public static final String GroupLocation = "Location";

    public static final String GroupQuestions = "Questions";
    public static final String GroupWireless = "Wireless";
    public static final String LCDBrightness = "LCDBrightness";
    public static final String MultiTouch = "MultiTouch";
    public static final String Questions = "QuestionsCollection";
    public static final String Sensors = "Sensors";
    public static final String TouchScreen = "TouchScreen";
    public static final String LCD = "LCD";

    /**
     * Fixed order of the area names; Questions here is "QuestionsCollection", which differs from
     * GroupQuestions.
     */
    public static final String[] sAreas = new String[]{
            Sensors, Buttons, MultiTouch, TouchScreen, LCD, LCDBrightness, Audio, Cameras, Battery, Grading, Questions
    };

    private static final String sResultsFile = "results.bin";
    /**
     * Per-instance despite its prefix; it is transient, so both the constructor and readObject
     * rebuild it.
     */
    private transient Runnable sStoreRunnable;
    /**
     * One main-looper Handler shared by all instances, so every file write runs on the main
     * thread.
     */
    private static final Handler sStoreHandler = new Handler(Looper.getMainLooper());

    public static final String GroupBody = "Grade";
    public static final String GroupButtons = "Buttons";
    public static final String GroupCameras = "Cameras";
    public static final String GroupFingerprints = "Fingerprints";
    public static final String GroupGeneral = "General";
    public static final String GroupLCD = "LCDPixels";
    public static final String GroupLCDBrightness = "Brightness";
    public static final String GroupMicrophones = "Microphones";
    public static final String GroupMultiTouch = "MultiTouch";
    public static final String GroupSensors = "Sensors";
    public static final String GroupSpeakers = "Speakers";
    public static final String GroupTouchScreen = "TouchScreen";
    public static final String GroupVibro = "Vibro";

    /**
     * Insertion-ordered map from item id to result; associate seeds a new item with Unknown.
     */
    private final Map<String, Result> mResults;
    /**
     * Area name to group name to ordered item ids; this tree alone decides what getResultsJSON and
     * hasFailed visit.
     */
    private final Map<String, Map<String, List<String>>> mAreas;
    private final Map<String, String> mDisplayNames;

    private int mReachedPage;
    private long mTestingTime;

    private static File getFile() {
        // Throws if called before App.onCreate has set the instance.
        return new File(App.getInstance().getCacheDir(), sResultsFile);
    }

    public Results() {
        mResults = new LinkedHashMap<>();
        mAreas = new LinkedHashMap<>();
        mDisplayNames = new HashMap<>();
        mTestingTime = 0;
        sStoreRunnable = createStoreRunnable();
    }

    private Runnable createStoreRunnable() {
        return () -> {
            // Locks the instance, so a write never serializes the maps while a synchronized method
            // is changing them.
            synchronized (Results.this) {
                ObjectFileUtils.writeObjectToFile(Results.this, getFile());
            }
        };
    }

    // The transient store runnable is not restored by deserialization
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The final maps and the counters come back through default deserialization.
        in.defaultReadObject();
        sStoreRunnable = createStoreRunnable();
    }

    private JSONObject getResultJson(String item) throws JSONException {
        Result res = get(item);
        // Missing and Unknown items yield null, and the caller then leaves them out.
        if (res == null || eResult.Missing == res.value || eResult.Unknown == res.value)
            return null;

        JSONObject result = new JSONObject();
        result.put("Item", item);

        if (res.extras == null) {
            // Without extras the output is {"Item":"x","Value":v}. With extras it becomes
            // {"Item":"x","Value":{"TestResult":v,"k":extraValue}}, which carries only each
            // Extra's value, not its name or visual.
            result.put("Value", res.value.val);
        } else {
            JSONObject resultValue = new JSONObject();
            resultValue.put("TestResult", res.value.val);
            for (Map.Entry<String, Result.Extra> entry : res.extras.entrySet()) {
                resultValue.put(entry.getKey(), entry.getValue().value);
            }
            result.put("Value", resultValue);
        }
        return result;
    }

    public static Results loadOrCreate() {
        // A missing or unreadable file is expected to give null here, which falls back to an empty
        // Results.
        Results results = (Results) ObjectFileUtils.readObjectFromFile(getFile());
        if (results == null) {
            results = new Results();
        }
        return results;
    }

    private void store() {
        // Removing before posting collapses all the mutations made in one main-thread turn into a
        // single pending write.
        sStoreHandler.removeCallbacks(sStoreRunnable);
        sStoreHandler.post(sStoreRunnable);
    }

    /**
     * Repeating a call with the same item adds no duplicate and keeps an existing result, but it
     * always overwrites the display name.
     */
    public synchronized void associate(String area, String group, String item, String name) {
        Map<String, List<String>> areaGroups = mAreas.get(area);
        if (areaGroups == null) {
            areaGroups = new LinkedHashMap<>();
            mAreas.put(area, areaGroups);
        }
        List<String> items = areaGroups.get(group);
        if (items == null) {
            items = new ArrayList<>();
            areaGroups.put(group, items);
        }
        if (!items.contains(item)) {
            items.add(item);
        }
        if (!mResults.containsKey(item)) {
            mResults.put(item, new Result(eResult.Unknown));
        }
        mDisplayNames.put(item, name);
        store();
    }

    public synchronized void clear() {
        // Unlike reset, this also drops the area tree, so the same items must be associated again
        // before they appear in the JSON.
        mAreas.clear();
        reset();
    }

    public synchronized Result get(String item) {
        return mResults.get(item);
    }

    public synchronized eResult get(String item, eResult defResult) {
        Result result = mResults.get(item);
        return result != null ? result.value : defResult;
    }

    /**
     * Returns a new list each time, flattened in group insertion order; an unknown area gives an
     * empty list.
     */
    public synchronized List<String> getAreaTests(String area) {
        List<String> result = new ArrayList<>();
        Map<String, List<String>> areaGroups = mAreas.get(area);
        if (areaGroups == null)
            return result;

        for (List<String> groupItems : areaGroups.values()) {
            result.addAll(groupItems);
        }
        return result;
    }

    public synchronized String getDisplayName(String item) {
        String displayName = mDisplayNames.get(item);
        return displayName != null ? displayName : item;
    }

    public synchronized int getLastPage() {
        return mReachedPage;
    }

    public synchronized Result getOrDefault(String item, eResult defResult) {
        Result result = mResults.get(item);
        // The default Result is created fresh and not stored, so changing it does not affect the
        // results.
        return result == null ? new Result(defResult) : result;
    }

    /**
     * Areas and groups that end up with no reportable items are omitted. For example, an area
     * whose only item is Unknown adds no key at all.
     */
    public synchronized JSONObject getResultsJSON() throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Map<String, List<String>>> areaEntry : mAreas.entrySet()) {
            Map<String, List<String>> areaGroups = areaEntry.getValue();
            if (areaGroups.isEmpty())
                continue;

            JSONObject areaResult = new JSONObject();
            for (Map.Entry<String, List<String>> groupEntry : areaGroups.entrySet()) {
                if (groupEntry.getValue().isEmpty())
                    continue;

                JSONArray groupResult = new JSONArray();
                for (String item : groupEntry.getValue()) {
                    JSONObject itemResult = getResultJson(item);
                    if (itemResult != null) {
                        groupResult.put(itemResult);
                    }
                }
                if (groupResult.length() != 0) {
                    areaResult.put(groupEntry.getKey(), groupResult);
                }
            }
            if (areaResult.length() != 0) {
                result.put(areaEntry.getKey(), areaResult);
            }
        }
        return result;
    }

    public synchronized long getTestingTime() {
        return mTestingTime;
    }

    /**
     * Returns TRUE on the first Failed item, FALSE when at least one item Passed and none Failed,
     * and null otherwise. For example, [Passed, Unknown] gives FALSE, [Unknown] gives null, and an
     * area with no items gives null.
     */
    public synchronized Boolean hasFailed(String area) {
        List<String> items = getAreaTests(area);
        if (items.isEmpty())
            return null;

        boolean result = false;
        for (String item : items) {
            eResult res = get(item, eResult.Unknown);
            if (eResult.Failed == res)
                return Boolean.TRUE;
            if (eResult.Passed == res)
                result = true;
        }
        return result ? Boolean.FALSE : null;
    }

    // The time is kept negative until storeTestTime() makes it final
    public synchronized void increaseTestingTime(long time) {
        // Starting from 0, calls with 5 and then 3 leave -8. After storeTestTime makes it 8,
        // further calls change nothing, yet store still runs.
        if (mTestingTime <= 0)
            mTestingTime -= time;
        store();
    }

    public synchronized void reset() {
        // The area tree survives, so associated items read as absent until they are set or
        // associated again.
        mResults.clear();
        mDisplayNames.clear();
        mReachedPage = 0;
        mTestingTime = 0;
        store();
    }

    public synchronized void set(String item, Result value) {
        // Does not add the item to any area, so a result set for an unassociated item never
        // reaches getResultsJSON or hasFailed.
        mResults.put(item, value);
        store();
    }

    public void set(String item, eResult value) {
        set(item, new Result(value));
    }

    public synchronized void setLastPage(int page) {
        // The page only moves forward: storing 3 and then 2 keeps 3 and skips the write.
        if (mReachedPage >= page)
            return;

        mReachedPage = page;
        store();
    }

    public synchronized void storeTestTime() {
        // Calling it again leaves an already positive value unchanged.
        if (mTestingTime < 0)
            mTestingTime = -mTestingTime;
        store();
    }

}
