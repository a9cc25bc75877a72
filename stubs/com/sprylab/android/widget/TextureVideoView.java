/*
 * Stand-in for the TextureVideoView library (not served by the registries): hands on to the
 * platform VideoView, which has the members the app calls.
 */
package com.sprylab.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * This is a SurfaceView, where the library's view is a TextureView.
 */
public class TextureVideoView extends VideoView {
    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
