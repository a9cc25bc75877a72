/*
 * Represents one microphone row whose result arrives only as a ResultEvent on EventBus, since
 * execute does nothing. The first entry to build its view creates a shared container tagged
 * "Mics", and later entries find and reuse it. Each entry adds itself to that container and hands
 * it to the controller. prepare registers for events and onStop unregisters, so the two must be
 * called in pairs. Every result change refreshes the container, and clicking the row opens the
 * controller's dialog.
 */
package app.hwtest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.views.MicrophonesContainer;

import app.events.ResultEvent;
import app.tests.TestItem2;
import app.ui.tests.AudioFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MicTestEntry extends TestItem2 {
    private final AudioFragment controller;
    private MicrophonesContainer micView;
    private final int index;

    public MicTestEntry(Context ctx, AudioFragment controller, String device, String name, int index) {
        super(ctx, "Audio", "Microphones", device, R.drawable.ic_microphone, R.layout.view_mic_test_entry, name);
        this.controller = controller;
        this.index = index;
    }

    /**
     * The View parameter matches the click-listener signature; the dialog is opened for this
     * entry.
     */
    private void openDetail(View view) {
        controller.showDialog(this);
    }

    @Override
    public void updateContainer() {
        // micView is set only in createView, so this must not run before the view is built.
        super.updateContainer();
        micView.onMicrophoneChanged(this);
    }

    public int getIndex() {
        return index;
    }

    public boolean isAvailable() {
        return true;
    }

    @Override
    protected boolean isReady() {
        return !controller.isHeadsetPlugged();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean prepare() {
        EventBus.getDefault().register(this);
        return isAvailable();
    }

    @Override
    public Boolean execute() {
        return true;
    }

    @Override
    public void setResult(eResult newResult) {
        super.setResult(newResult);
        // Results can arrive before createView has run, when micView is still null.
        if (null != micView) {
            micView.onMicrophoneChanged(this);
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the view update below runs there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResultEvent event) {
        // Events for other keys are ignored, so one posted result updates only the matching entry.
        if (getKey().equals(event.key)) {
            setResult(event.result);
        }
    }

    @Override
    public void createView(LinearLayout layout, LayoutInflater inflater) {
        // Looking the container up by tag lets every microphone entry share one container view.
        View container = layout.findViewWithTag("Mics");
        if (null == container) {
            container = inflater.inflate(R.layout.view_mics_container, null);
            container.setTag("Mics");
            layout.addView(container);
        }

        micView = (MicrophonesContainer) container;
        micView.addMicrophone(this);
        controller.setMicrophonesContainer(micView);

        // micView is passed as the parent, so this entry's row is added inside the shared
        // container.
        super.createView(micView, inflater);
        getViewHolder().setClickListener(this::openDetail);
    }


}
