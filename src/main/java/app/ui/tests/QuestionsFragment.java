/*
 * Question page. onHostReady turns each configured test in the "Questions" group of
 * "QuestionsCollection" into a QuestionItem, and onCreateView inflates one row per item into the
 * controls list. getTests gives the base fragment a copy of that list.
 */
package app.ui.tests;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.provision.R;

import testitems.QuestionItem;
import app.testing.TestItem;
import testitems.TestRow;

import java.util.ArrayList;
import java.util.List;

import logging.AppLog;

public class QuestionsFragment extends BaseTestFragment {
    public static QuestionsFragment newInstance() {
        return new QuestionsFragment();
    }

    /**
     * Filled only by onHostReady; rows exist only for questions added before onCreateView runs.
     */
    private final List<QuestionItem> questions = new ArrayList<>();

    @Override
    public List<TestItem> getTests() {
        return new ArrayList<>(questions);
    }

    @Override
    protected int getAnimationRes() {
        return R.raw.ani_questions;
    }

    @Override
    protected int getHintRes() {
        return R.string.lbl_hint_questions;
    }

    @Override
    protected void onStartTests() {
        BaseTestFragment2.ActivityHost activity = getActivityHost();
        activity.setNextEnabled(true);
        activity.setKeepScreenOn(true);
        activity.setSwipeEnabled(true);
        activity.setPrevEnabled(true);
        activity.setTitleVisible(true);
        activity.setBackEnabled(false);
        activity.setTimeout(120);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_test_list, null);
        LinearLayout controls = root.findViewById(R.id.controls);
        for (TestRow test : questions) {
            test.createView(controls, inflater);
        }
        return root;
    }

    @Override
    protected void onHostReady(BaseTestFragment2.ActivityHost activity) {
        super.onHostReady(activity);
        Configuration config = getConfiguration();

        List<Configuration.Test> items = config.getTests("QuestionsCollection", "Questions");

        // A null or empty list leaves questions empty and only logs a warning.
        if (items == null || items.isEmpty()) {
            AppLog.warn("QuestionsFragment", "No questions provided. Probably default configuration is running.");
            return;
        }

        for (Configuration.Test item : items) {
            // Each item is keyed by collection, group and the configured test's own name, so the
            // order follows the configuration list.
            questions.add(new QuestionItem(
                    "QuestionsCollection",
                    "Questions",
                    item.getName()
            ));
        }
    }
}
