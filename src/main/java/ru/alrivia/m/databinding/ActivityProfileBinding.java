/*
 * Inflates or wraps the profile layout and returns typed references to its eleven views plus the
 * ScrollView root. Both inflate overloads end in bind. bind looks up each ID under the given root
 * in a fixed order and throws a NullPointerException naming the first absent one, so a constructed
 * binding holds every view. getRoot returns the same view that was passed to bind.
 */
package ru.alrivia.m.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrivia.m.R;

/**
 * View references for the profile screen. The fields are never null, since bind refuses to construct
 * the binding while any of the eleven views is missing.
 */
public final class ActivityProfileBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, whose return type narrows ViewBinding's View
     * to ScrollView.
     */
    private final ScrollView rootView;
    public final EditText about;
    public final FrameLayout ava;
    public final ImageView avaPhoto;
    public final TextView avaText;
    public final TextView back;
    /**
     * Declared as the framework Switch, so the view under this ID must be that class or a
     * subclass, or the assignment in bind fails with ClassCastException.
     */
    public final Switch background;
    public final Button logout;
    public final EditText nickname;
    public final Button notifySettings;
    public final Button save;
    public final TextView version;

    /**
     * Private, so instances come only from bind, after every lookup has succeeded.
     */
    private ActivityProfileBinding(ScrollView rootView, EditText about, FrameLayout ava,
                                   ImageView avaPhoto, TextView avaText, TextView back,
                                   Switch background, Button logout, EditText nickname,
                                   Button notifySettings, Button save,
                                   TextView version) {
        this.rootView = rootView;
        this.about = about;
        this.ava = ava;
        this.avaPhoto = avaPhoto;
        this.avaText = avaText;
        this.back = back;
        this.background = background;
        this.logout = logout;
        this.nickname = nickname;
        this.notifySettings = notifySettings;
        this.save = save;
        this.version = version;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflated root gets no layout params from one and is not attached
     * anywhere.
     */
    public static ActivityProfileBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityProfileBinding inflate(LayoutInflater inflater, ViewGroup attachTo, boolean attachToRoot) {
        // attachToRoot is always false in this call, so the returned view is the layout's own
        // root. When attachTo is non-null, it only supplies layout params.
        View root = inflater.inflate(R.layout.activity_profile, attachTo, false);
        if (attachToRoot) {
            // Attached after inflation so bind still receives the inflated root. A true flag with
            // a null attachTo throws NullPointerException here.
            attachTo.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in field order and stop at the first absent ID.
     */
    public static ActivityProfileBinding bind(View rootView) {
        int id = R.id.about;
        EditText about = ViewBindings.findChildViewById(rootView, id);
        if (about == null) {
            throw missing(rootView, id);
        }
        id = R.id.ava;
        FrameLayout ava = ViewBindings.findChildViewById(rootView, id);
        if (ava == null) {
            throw missing(rootView, id);
        }
        id = R.id.avaPhoto;
        ImageView avaPhoto = ViewBindings.findChildViewById(rootView, id);
        if (avaPhoto == null) {
            throw missing(rootView, id);
        }
        id = R.id.avaText;
        TextView avaText = ViewBindings.findChildViewById(rootView, id);
        if (avaText == null) {
            throw missing(rootView, id);
        }
        id = R.id.back;
        TextView back = ViewBindings.findChildViewById(rootView, id);
        if (back == null) {
            throw missing(rootView, id);
        }
        id = R.id.background;
        Switch background = ViewBindings.findChildViewById(rootView, id);
        if (background == null) {
            throw missing(rootView, id);
        }
        id = R.id.logout;
        Button logout = ViewBindings.findChildViewById(rootView, id);
        if (logout == null) {
            throw missing(rootView, id);
        }
        id = R.id.nickname;
        EditText nickname = ViewBindings.findChildViewById(rootView, id);
        if (nickname == null) {
            throw missing(rootView, id);
        }
        id = R.id.notifySettings;
        Button notifySettings = ViewBindings.findChildViewById(rootView, id);
        if (notifySettings == null) {
            throw missing(rootView, id);
        }
        id = R.id.save;
        Button save = ViewBindings.findChildViewById(rootView, id);
        if (save == null) {
            throw missing(rootView, id);
        }
        id = R.id.version;
        TextView version = ViewBindings.findChildViewById(rootView, id);
        if (version == null) {
            throw missing(rootView, id);
        }

        // The cast runs only after all eleven lookups succeed. A layout whose root is not a
        // ScrollView fails here with ClassCastException.
        return new ActivityProfileBinding((ScrollView) rootView, about, ava, avaPhoto, avaText,
                back, background, logout, nickname, notifySettings, save, version);
    }

    /**
     * The exception is returned rather than thrown, so each branch ends with throw.
     * getResourceName throws Resources.NotFoundException for an ID these resources do not know.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
