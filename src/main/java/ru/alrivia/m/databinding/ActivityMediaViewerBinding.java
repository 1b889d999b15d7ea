package ru.alrivia.m.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrivia.m.R;

/**
 * View references for the media viewer. The fields are never null, since bind refuses to construct
 * the binding while any of the four views is missing.
 */
public final class ActivityMediaViewerBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final TextView close;
    public final ImageView image;
    public final TextView title;
    public final VideoView video;

    private ActivityMediaViewerBinding(FrameLayout rootView, TextView close, ImageView image,
                                       TextView title, VideoView video) {
        this.rootView = rootView;
        this.close = close;
        this.image = image;
        this.title = title;
        this.video = video;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMediaViewerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMediaViewerBinding inflate(LayoutInflater inflater, ViewGroup attachTo, boolean attachToRoot) {
        View root = inflater.inflate(R.layout.activity_media_viewer, attachTo, false);
        if (attachToRoot) {
            attachTo.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in field order and stop at the first absent ID.
     */
    public static ActivityMediaViewerBinding bind(View rootView) {
        int id = R.id.close;
        TextView close = ViewBindings.findChildViewById(rootView, id);
        if (close == null) {
            throw missing(rootView, id);
        }
        id = R.id.image;
        ImageView image = ViewBindings.findChildViewById(rootView, id);
        if (image == null) {
            throw missing(rootView, id);
        }
        id = R.id.title;
        TextView title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
            throw missing(rootView, id);
        }
        id = R.id.video;
        VideoView video = ViewBindings.findChildViewById(rootView, id);
        if (video == null) {
            throw missing(rootView, id);
        }

        return new ActivityMediaViewerBinding((FrameLayout) rootView, close, image, title, video);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
