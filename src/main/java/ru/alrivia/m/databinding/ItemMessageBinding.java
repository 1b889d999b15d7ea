/*
 * Holds typed references to the views of one message row built from the item_message layout. Both
 * inflate overloads end in bind, which looks up twenty-two child IDs, throws through missing at
 * the first one absent, then casts the root and passes every view to the private constructor. The
 * class keeps no state beyond these references, so callers read the public fields and getRoot once
 * an instance exists.
 */
package ru.alrivia.m.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrivia.m.R;

/**
 * View references for one message row: day separator, avatar, bubble with quote, media, file, link
 * preview and time. Every field is non-null, because bind throws before the constructor runs if any
 * view is absent.
 */
public final class ItemMessageBinding implements ViewBinding {
    /**
     * The same View object that bind received, kept under its narrower type so getRoot can return
     * it without a cast.
     */
    private final LinearLayout rootView;
    public final TextView author;
    public final FrameLayout ava;
    public final ImageView avaPhoto;
    public final TextView avaText;
    public final TextView body;
    public final LinearLayout bubble;
    public final TextView day;
    public final TextView file;
    public final TextView fwd;
    public final ImageView image;
    public final FrameLayout media;
    public final TextView meta;
    public final LinearLayout og;
    public final TextView ogDesc;
    public final ImageView ogImage;
    public final TextView ogSite;
    public final TextView ogTitle;
    public final TextView play;
    public final LinearLayout quote;
    public final TextView quoteText;
    public final TextView quoteWho;
    public final LinearLayout row;

    /**
     * Private, so bind is the only way in, and no instance can exist with a view left unresolved.
     */
    private ItemMessageBinding(LinearLayout rootView, TextView author,
                               FrameLayout ava, ImageView avaPhoto,
                               TextView avaText, TextView body,
                               LinearLayout bubble, TextView day,
                               TextView file, TextView fwd,
                               ImageView image, FrameLayout media,
                               TextView meta, LinearLayout og,
                               TextView ogDesc, ImageView ogImage,
                               TextView ogSite, TextView ogTitle,
                               TextView play, LinearLayout quote,
                               TextView quoteText, TextView quoteWho,
                               LinearLayout row) {
        this.rootView = rootView;
        this.author = author;
        this.ava = ava;
        this.avaPhoto = avaPhoto;
        this.avaText = avaText;
        this.body = body;
        this.bubble = bubble;
        this.day = day;
        this.file = file;
        this.fwd = fwd;
        this.image = image;
        this.media = media;
        this.meta = meta;
        this.og = og;
        this.ogDesc = ogDesc;
        this.ogImage = ogImage;
        this.ogSite = ogSite;
        this.ogTitle = ogTitle;
        this.play = play;
        this.quote = quote;
        this.quoteText = quoteText;
        this.quoteWho = quoteWho;
        this.row = row;
    }

    /**
     * Returns LinearLayout instead of the View declared by ViewBinding, which Java permits as a
     * covariant override, so callers can use LinearLayout methods on the root directly.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With a null parent the inflater has no ViewGroup to build layout params from, so the layout_
     * attributes on the root element are not turned into params here.
     */
    public static ItemMessageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemMessageBinding inflate(LayoutInflater inflater, ViewGroup attachTo, boolean attachToRoot) {
        // Passing attachTo while forcing false lets the inflater build layout params suited to
        // that parent without adding the view, which keeps root as the layout's own top view.
        View root = inflater.inflate(R.layout.item_message, attachTo, false);
        // The view is added before bind runs, so a layout missing an ID throws only after root is
        // already a child of attachTo.
        if (attachToRoot) {
            attachTo.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in alphabetical field order, from author to row, and each searches beneath
     * rootView. A layout lacking both body and row reports only body, since body is checked first.
     */
    public static ItemMessageBinding bind(View rootView) {
        // One id variable is reused for every step, so missing always receives the ID of the
        // lookup that just failed.
        int id = R.id.author;
        // findChildViewById is generic, and the assignment casts to the declared type. A view of
        // another class under this ID ends in ClassCastException, not in missing.
        TextView author = ViewBindings.findChildViewById(rootView, id);
        if (author == null) {
            throw missing(rootView, id);
        }
        id = R.id.ava;
        // ava is bound apart from avaPhoto and avaText, which are looked up from rootView on their
        // own. So the frame and its contents are all required, not just the frame.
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
        id = R.id.body;
        TextView body = ViewBindings.findChildViewById(rootView, id);
        if (body == null) {
            throw missing(rootView, id);
        }
        id = R.id.bubble;
        LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
        if (bubble == null) {
            throw missing(rootView, id);
        }
        id = R.id.day;
        TextView day = ViewBindings.findChildViewById(rootView, id);
        if (day == null) {
            throw missing(rootView, id);
        }
        id = R.id.file;
        TextView file = ViewBindings.findChildViewById(rootView, id);
        if (file == null) {
            throw missing(rootView, id);
        }
        id = R.id.fwd;
        TextView fwd = ViewBindings.findChildViewById(rootView, id);
        if (fwd == null) {
            throw missing(rootView, id);
        }
        id = R.id.image;
        ImageView image = ViewBindings.findChildViewById(rootView, id);
        if (image == null) {
            throw missing(rootView, id);
        }
        id = R.id.media;
        FrameLayout media = ViewBindings.findChildViewById(rootView, id);
        if (media == null) {
            throw missing(rootView, id);
        }
        id = R.id.meta;
        TextView meta = ViewBindings.findChildViewById(rootView, id);
        if (meta == null) {
            throw missing(rootView, id);
        }
        id = R.id.og;
        LinearLayout og = ViewBindings.findChildViewById(rootView, id);
        if (og == null) {
            throw missing(rootView, id);
        }
        id = R.id.ogDesc;
        TextView ogDesc = ViewBindings.findChildViewById(rootView, id);
        if (ogDesc == null) {
            throw missing(rootView, id);
        }
        id = R.id.ogImage;
        ImageView ogImage = ViewBindings.findChildViewById(rootView, id);
        if (ogImage == null) {
            throw missing(rootView, id);
        }
        id = R.id.ogSite;
        TextView ogSite = ViewBindings.findChildViewById(rootView, id);
        if (ogSite == null) {
            throw missing(rootView, id);
        }
        id = R.id.ogTitle;
        TextView ogTitle = ViewBindings.findChildViewById(rootView, id);
        if (ogTitle == null) {
            throw missing(rootView, id);
        }
        id = R.id.play;
        TextView play = ViewBindings.findChildViewById(rootView, id);
        if (play == null) {
            throw missing(rootView, id);
        }
        id = R.id.quote;
        LinearLayout quote = ViewBindings.findChildViewById(rootView, id);
        if (quote == null) {
            throw missing(rootView, id);
        }
        id = R.id.quoteText;
        TextView quoteText = ViewBindings.findChildViewById(rootView, id);
        if (quoteText == null) {
            throw missing(rootView, id);
        }
        id = R.id.quoteWho;
        TextView quoteWho = ViewBindings.findChildViewById(rootView, id);
        if (quoteWho == null) {
            throw missing(rootView, id);
        }
        id = R.id.row;
        // The adapter sets row.gravity and its margin params, so the declared type is LinearLayout.
        // Another view class under this ID fails with ClassCastException.
        LinearLayout row = ViewBindings.findChildViewById(rootView, id);
        if (row == null) {
            throw missing(rootView, id);
        }

        // The root is cast only after all lookups succeed. A root of another class therefore
        // passes every check and then fails here with ClassCastException.
        return new ItemMessageBinding((LinearLayout) rootView, author, ava, avaPhoto, avaText, body,
                bubble, day, file, fwd, image, media, meta, og, ogDesc, ogImage, ogSite, ogTitle,
                play, quote, quoteText, quoteWho, row);
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes throw missing(...), and
     * the compiler sees that the branch ends there.
     */
    private static NullPointerException missing(View rootView, int id) {
        // getResourceName gives the full name, for example ru.alrivia.m:id/body, not the raw
        // number. An ID unknown to the resources makes it throw Resources.NotFoundException
        // instead.
        return new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
