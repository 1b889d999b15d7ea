/*
 * Binds one user row of the item_user layout to four typed views. Both inflate overloads call
 * bind, which finds avaPhoto, avaText, check and name in that order and stops at the first absent
 * one.
 */
package ru.alrivia.m.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrivia.m.R;

/**
 * View references for one user row of the new-group screen. The four fields are never null, since
 * bind refuses to construct the binding while any of them is missing.
 */
public final class ItemUserBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView avaPhoto;
    public final TextView avaText;
    /**
     * Declared as CheckBox, so the view under this ID must be a CheckBox or a subclass. Any other
     * class fails the assignment cast in bind.
     */
    public final CheckBox check;
    public final TextView name;

    private ItemUserBinding(LinearLayout rootView, ImageView avaPhoto,
                            TextView avaText, CheckBox check,
                            TextView name) {
        this.rootView = rootView;
        this.avaPhoto = avaPhoto;
        this.avaText = avaText;
        this.check = check;
        this.name = name;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemUserBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemUserBinding inflate(LayoutInflater inflater, ViewGroup attachTo, boolean attachToRoot) {
        // The parent supplies layout params, but false keeps the row detached, since a
        // RecyclerView adds rows itself.
        View root = inflater.inflate(R.layout.item_user, attachTo, false);
        if (attachToRoot) {
            attachTo.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any view that holds the four IDs, not only one made by inflate.
     */
    public static ItemUserBinding bind(View rootView) {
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
        id = R.id.check;
        CheckBox check = ViewBindings.findChildViewById(rootView, id);
        if (check == null) {
            throw missing(rootView, id);
        }
        id = R.id.name;
        TextView name = ViewBindings.findChildViewById(rootView, id);
        if (name == null) {
            throw missing(rootView, id);
        }

        // The cast happens last. A layout whose root is not a LinearLayout passes every lookup,
        // then fails here with ClassCastException.
        return new ItemUserBinding((LinearLayout) rootView, avaPhoto, avaText, check, name);
    }

    /**
     * The message carries the resource name, such as ru.alrivia.m:id/check, so a crash log names
     * the missing view.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
