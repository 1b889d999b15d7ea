/*
 * Connects the chat screen layout to typed fields. inflate expands the activity_chat layout, and
 * bind then looks up twenty child views by ID and passes them, with the root, to the private
 * constructor. A binding is built only once every required view is found, so callers can use each
 * public field without a null check. Views are resolved once, at bind time, and held for the
 * binding's lifetime; the class does no further lookups. A missing view stops binding with a
 * NullPointerException that names the absent resource.
 */
package ru.alrivia.m.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrivia.m.R;

public final class ActivityChatBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which the ViewBinding interface requires. It
     * is the same view passed to bind, cast to LinearLayout.
     */
    private final LinearLayout rootView;
    public final TextView attach;
    public final ImageView avaPhoto;
    public final TextView avaText;
    public final TextView back;
    public final TextView down;
    public final LinearLayout head;
    public final EditText input;
    public final LinearLayout inputBar;
    public final RecyclerView list;
    public final TextView menu;
    public final TextView recording;
    public final LinearLayout replyBar;
    public final TextView replyClose;
    public final TextView replyText;
    public final TextView replyWho;
    public final LinearLayout sections;
    public final HorizontalScrollView sectionsBox;
    public final TextView send;
    public final TextView subtitle;
    public final TextView title;

    /**
     * Only bind calls this, and only after every argument has been checked for null, so none of
     * the final fields can be null.
     */
    private ActivityChatBinding(LinearLayout rootView, TextView attach,
                                ImageView avaPhoto, TextView avaText,
                                TextView back, TextView down,
                                LinearLayout head, EditText input,
                                LinearLayout inputBar, RecyclerView list,
                                TextView menu, TextView recording,
                                LinearLayout replyBar, TextView replyClose,
                                TextView replyText, TextView replyWho,
                                LinearLayout sections, HorizontalScrollView sectionsBox,
                                TextView send, TextView subtitle,
                                TextView title) {
        this.rootView = rootView;
        this.attach = attach;
        this.avaPhoto = avaPhoto;
        this.avaText = avaText;
        this.back = back;
        this.down = down;
        this.head = head;
        this.input = input;
        this.inputBar = inputBar;
        this.list = list;
        this.menu = menu;
        this.recording = recording;
        this.replyBar = replyBar;
        this.replyClose = replyClose;
        this.replyText = replyText;
        this.replyWho = replyWho;
        this.sections = sections;
        this.sectionsBox = sectionsBox;
        this.send = send;
        this.subtitle = subtitle;
        this.title = title;
    }

    /**
     * Narrows the interface's View return type to LinearLayout, so callers can use layout methods
     * without a cast.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached anywhere.
     */
    public static ActivityChatBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityChatBinding inflate(LayoutInflater inflater, ViewGroup attachTo, boolean attachToRoot) {
        // Always passes false here, even when attachToRoot is true. The parent is used only to
        // generate layout params, and the view is added by hand below, so the returned root is the
        // inflated view itself rather than the parent.
        View root = inflater.inflate(R.layout.activity_chat, attachTo, false);
        // attachTo must be non-null when attachToRoot is true; otherwise addView throws a
        // NullPointerException.
        if (attachToRoot) {
            attachTo.addView(root);
        }
        return bind(root);
    }

    public static ActivityChatBinding bind(View rootView) {
        // One id variable is reused for every lookup, so the throw reports the exact ID that
        // failed. Views are checked in the order below, and the first missing one aborts the whole
        // bind.
        int id = R.id.attach;
        // findChildViewById is generic, so the assignment casts to TextView. A view with this ID
        // but of another class fails with a ClassCastException rather than the missing-view error.
        TextView attach = ViewBindings.findChildViewById(rootView, id);
        if (attach == null) {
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
        id = R.id.down;
        TextView down = ViewBindings.findChildViewById(rootView, id);
        if (down == null) {
            throw missing(rootView, id);
        }
        id = R.id.head;
        LinearLayout head = ViewBindings.findChildViewById(rootView, id);
        if (head == null) {
            throw missing(rootView, id);
        }
        id = R.id.input;
        EditText input = ViewBindings.findChildViewById(rootView, id);
        if (input == null) {
            throw missing(rootView, id);
        }
        id = R.id.inputBar;
        LinearLayout inputBar = ViewBindings.findChildViewById(rootView, id);
        if (inputBar == null) {
            throw missing(rootView, id);
        }
        id = R.id.list;
        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
        if (list == null) {
            throw missing(rootView, id);
        }
        id = R.id.menu;
        TextView menu = ViewBindings.findChildViewById(rootView, id);
        if (menu == null) {
            throw missing(rootView, id);
        }
        id = R.id.recording;
        TextView recording = ViewBindings.findChildViewById(rootView, id);
        if (recording == null) {
            throw missing(rootView, id);
        }
        id = R.id.replyBar;
        LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id);
        if (replyBar == null) {
            throw missing(rootView, id);
        }
        id = R.id.replyClose;
        TextView replyClose = ViewBindings.findChildViewById(rootView, id);
        if (replyClose == null) {
            throw missing(rootView, id);
        }
        id = R.id.replyText;
        TextView replyText = ViewBindings.findChildViewById(rootView, id);
        if (replyText == null) {
            throw missing(rootView, id);
        }
        id = R.id.replyWho;
        TextView replyWho = ViewBindings.findChildViewById(rootView, id);
        if (replyWho == null) {
            throw missing(rootView, id);
        }
        id = R.id.sections;
        LinearLayout sections = ViewBindings.findChildViewById(rootView, id);
        if (sections == null) {
            throw missing(rootView, id);
        }
        id = R.id.sectionsBox;
        HorizontalScrollView sectionsBox = ViewBindings.findChildViewById(rootView, id);
        if (sectionsBox == null) {
            throw missing(rootView, id);
        }
        id = R.id.send;
        TextView send = ViewBindings.findChildViewById(rootView, id);
        if (send == null) {
            throw missing(rootView, id);
        }
        id = R.id.subtitle;
        TextView subtitle = ViewBindings.findChildViewById(rootView, id);
        if (subtitle == null) {
            throw missing(rootView, id);
        }
        id = R.id.title;
        TextView title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
            throw missing(rootView, id);
        }

        // The cast requires the inflated layout's root to be a LinearLayout. Any other root type
        // throws a ClassCastException here, after all lookups have succeeded.
        return new ActivityChatBinding((LinearLayout) rootView, attach, avaPhoto, avaText,
                back, down, head, input, inputBar, list, menu, recording, replyBar, replyClose,
                replyText, replyWho, sections, sectionsBox, send, subtitle, title);
    }

    /**
     * Returns the exception instead of throwing it, so each call site can write throw missing(...)
     * and the compiler sees that the branch ends. getResourceName turns the int ID into its
     * package:type/name form; for example, the attach view yields text ending in id/attach.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
