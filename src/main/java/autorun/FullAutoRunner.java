/*
 * Mirrors the controller's step results on a panel. The constructor subscribes to the controller's
 * LiveData for the owner's lifecycle, so onChanged runs on the main thread for each step while the
 * owner is active. A null step marks the end and triggers stop, which also hides the panel. Steps
 * that arrive before attachView are not shown.
 */
package autorun;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.obdadex.nsystest.provision.R;

import fullauto.FullAutoController;

/**
 * Runs the automated audio test and shows its steps in a panel: the output and the microphone
 * being tried, with the state of each listened band. The run's end stops it.
 */
public class FullAutoRunner implements Observer<FullAutoController.StepResult> {
    private final FullAutoController controller;
    private View view;

    public FullAutoRunner(LifecycleOwner owner, FullAutoController controller) {
        this.controller = controller;
        controller.getResults().observe(owner, this);
    }

    /**
     * False while a run is already going.
     */
    public boolean start() {
        return controller.start();
    }

    /**
     * Blocks until the run has ended.
     */
    public void stop() {
        controller.stop();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void attachView(View view) {
        this.view = view;
        // The panel stays hidden until the first step arrives.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onChanged(FullAutoController.StepResult step) {
        if (step == null) {
            stop();
            return;
        }
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        ((ImageView) view.findViewById(R.id.img_output)).setImageResource(step.outputIconRes);
        ((ImageView) view.findViewById(R.id.img_source)).setImageResource(step.sourceIconRes);
        StringBuilder bands = new StringBuilder();
        if (step.bandResults != null) {
            for (Boolean band : step.bandResults) {
                // Example: bands true, null and false read as "+?-"; a null band list gives an
                // empty string.
                bands.append(band == null ? '?' : band ? '+' : '-');
            }
        }
        ((TextView) view.findViewById(R.id.lbl_step)).setText(view.getContext().getString(R.string.lbl_auto_step,
                view.getContext().getString(step.outputTitleRes), view.getContext().getString(step.sourceTitleRes), bands));
    }
}
