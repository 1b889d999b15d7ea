package ru.alrivia.m.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrivia.m.R;

/**
 * View references for one row of the chat list, with the optional "people" header above it. None of
 * the nine fields is null once an instance exists.
 */
public final class ItemChatBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView avaPhoto;
    public final TextView avaText;
    public final TextView badge;
    public final TextView header;
    public final TextView muted;
    public final View online;
    public final TextView preview;
    public final TextView time;
    public final TextView title;

    private ItemChatBinding(LinearLayout rootView, ImageView avaPhoto,
                            TextView avaText, TextView badge,
                            TextView header, TextView muted,
                            View online, TextView preview,
                            TextView time, TextView title) {
        this.rootView = rootView;
        this.avaPhoto = avaPhoto;
        this.avaText = avaText;
        this.badge = badge;
        this.header = header;
        this.muted = muted;
        this.online = online;
        this.preview = preview;
        this.time = time;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemChatBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemChatBinding inflate(LayoutInflater inflater, ViewGroup attachTo, boolean attachToRoot) {
        // Inflating with attachToRoot false keeps the returned view as the layout's root; a
        // RecyclerView adapter passes its parent only for the layout params.
        View root = inflater.inflate(R.layout.item_chat, attachTo, false);
        // RecyclerView adds rows itself, so adapters pass false. A true flag with a null attachTo
        // throws NullPointerException.
        if (attachToRoot) {
            attachTo.addView(root);
        }
        return bind(root);
    }

    /**
     * Views are checked in a fixed order and the method fails on the first one missing. A layout
     * lacking several IDs reports only the earliest.
     */
    public static ItemChatBinding bind(View rootView) {
        int id = R.id.avaPhoto;
        ImageView avaPhoto = ViewBindings.findChildViewById(rootView, id);
        if (avaPhoto == null) {
            throw missing(rootView, id);
        }
        id = R.id.avaText;
        TextView avaText = ViewBindings.findChildViewById(rootView, id);
        if (avaText == null) {
            throw missing(rootView, id);
        }
        id = R.id.badge;
        TextView badge = ViewBindings.findChildViewById(rootView, id);
        if (badge == null) {
            throw missing(rootView, id);
        }
        id = R.id.header;
        TextView header = ViewBindings.findChildViewById(rootView, id);
        if (header == null) {
            throw missing(rootView, id);
        }
        id = R.id.muted;
        TextView muted = ViewBindings.findChildViewById(rootView, id);
        if (muted == null) {
            throw missing(rootView, id);
        }
        id = R.id.online;
        // A plain View: the online dot only has a background and a visibility.
        View online = ViewBindings.findChildViewById(rootView, id);
        if (online == null) {
            throw missing(rootView, id);
        }
        id = R.id.preview;
        TextView preview = ViewBindings.findChildViewById(rootView, id);
        if (preview == null) {
            throw missing(rootView, id);
        }
        id = R.id.time;
        TextView time = ViewBindings.findChildViewById(rootView, id);
        if (time == null) {
            throw missing(rootView, id);
        }
        id = R.id.title;
        TextView title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
            throw missing(rootView, id);
        }

        // The root cast runs only after every lookup has succeeded. A root that is not a
        // LinearLayout throws ClassCastException.
        return new ItemChatBinding((LinearLayout) rootView, avaPhoto, avaText, badge, header, muted,
                online, preview, time, title);
    }

    /**
     * Returned for the caller to throw, so each check ends its branch with throw. An ID unknown to
     * these resources makes getResourceName throw Resources.NotFoundException.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
