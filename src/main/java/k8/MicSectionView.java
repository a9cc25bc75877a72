/*
 * Wraps one inflated header view and its child views, each looked up once in the constructor;
 * every setter then writes straight to one of them. Title takes a resource id, and the hint takes
 * either a resource id or plain text.
 */
package k8;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

/**
 * The header of a section of test rows: icon, title, hint and the section's overall result. It
 * puts itself first in the section's view.
 */
public class MicSectionView {
    private final View view;
    private final ImageView icon, result, expand;
    private final TextView title, hint;

    /**
     * A null inflater takes the parent's.
     */
    public MicSectionView(ViewGroup parent, LayoutInflater inflater) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        // Inflated without attaching, so that addView can place it at index 0, ahead of any rows
        // already in the parent.
        view = inflater.inflate(R.layout.view_mic_section, parent, false);
        parent.addView(view, 0);
        icon = view.findViewById(R.id.img_icon);
        result = view.findViewById(R.id.img_result);
        expand = view.findViewById(R.id.img_expand);
        title = view.findViewById(R.id.lbl_title);
        hint = view.findViewById(R.id.lbl_hint);
    }

    public void setIcon(int drawable) {
        icon.setImageResource(drawable);
    }

    public void setTitle(int text) {
        title.setText(text);
    }

    public void setHint(String text) {
        hint.setText(text);
    }

    public void setHintRes(int text) {
        // Resource-id overload; setHint takes text that is already resolved.
        hint.setText(text);
    }

    /**
     * A collapsible header shows the expand mark.
     */
    public void setCollapsible(boolean collapsible) {
        // GONE rather than INVISIBLE, so the hidden mark gives up its space.
        expand.setVisibility(collapsible ? View.VISIBLE : View.GONE);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void setResult(eResult value) {
        // Unknown, Missing and null all show the grey mark.
        result.setImageResource(eResult.Passed == value ? R.drawable.ic_check_passed
                : eResult.Failed == value ? R.drawable.ic_check_failed : R.drawable.ic_check_grey);
    }

    /**
     * A disabled header is dimmed and takes no taps.
     */
    public void setSectionEnabled(boolean enabled) {
        view.setEnabled(enabled);
        // Half alpha shows the disabled state; enabling restores full opacity.
        view.setAlpha(enabled ? 1f : 0.5f);
    }
}
