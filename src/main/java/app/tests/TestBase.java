/*
 * Lets a row test ask the user a question inside its own row. askConfirm and askChoice both go
 * through showQuestion, which switches the item to select mode, sets the big icon, clears earlier
 * answer buttons and shows the question container. Each button then hides the container and hands
 * its fixed boolean to the callback.
 */
package app.tests;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obdadex.nsystest.provision.R;

import java.util.function.Consumer;

/**
 * A test whose result the user gives in its row: the row shows a big icon and the answers, and
 * the chosen answer goes to the callback.
 */
public abstract class TestBase extends TestItem2 {

    public TestBase(Context ctx, String area, String group, String item, int icon, int layout, String title) {
        super(ctx, area, group, item, icon, layout, title);
    }

    private ViewGroup showQuestion(int bigIcon) {
        setMode(TestMode.select);
        View row = getViewHolder().view;
        ((ImageView) row.findViewById(R.id.img_big)).setImageResource(bigIcon);
        ViewGroup answers = row.findViewById(R.id.cnt_answers);
        // Clearing first keeps the buttons of an earlier question from piling up when a test asks
        // again.
        answers.removeAllViews();
        row.findViewById(R.id.cnt_question).setVisibility(View.VISIBLE);
        return answers;
    }

    private void addAnswer(ViewGroup answers, View button, boolean answer, Consumer<Boolean> callback) {
        // The container is hidden before the callback runs, so a callback that asks a new question
        // shows it and does not have it hidden right after.
        button.setOnClickListener(v -> {
            getViewHolder().view.findViewById(R.id.cnt_question).setVisibility(View.GONE);
            callback.accept(answer);
        });
        answers.addView(button);
    }

    private void addTextAnswer(ViewGroup answers, int text, boolean answer, Consumer<Boolean> callback) {
        Button button = new Button(answers.getContext());
        button.setText(text);
        addAnswer(answers, button, answer, callback);
    }

    /**
     * Asks whether the user noticed the test: yes gives true.
     */
    protected void askConfirm(int bigIcon, Consumer<Boolean> callback) {
        ViewGroup answers = showQuestion(bigIcon);
        addTextAnswer(answers, R.string.btn_yes, true, callback);
        addTextAnswer(answers, R.string.btn_no, false, callback);
    }

    /**
     * Offers the icons in their order: true when the user picks the one at the answer index.
     */
    protected void askChoice(int bigIcon, int[] icons, int answer, Consumer<Boolean> callback) {
        ViewGroup answers = showQuestion(bigIcon);
        // Example: three icons with answer 1 make only the second button report true. An answer
        // outside the array makes every button report false, and an empty array shows no buttons.
        for (int i = 0; i < icons.length; i++) {
            ImageButton button = new ImageButton(answers.getContext());
            button.setImageResource(icons[i]);
            addAnswer(answers, button, i == answer, callback);
        }
    }
}
