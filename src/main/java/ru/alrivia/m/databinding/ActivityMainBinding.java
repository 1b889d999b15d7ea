/*
 * Binds the main screen layout: a LinearLayout root holding ten views, including a RecyclerView
 * list, a SwipeRefreshLayout and a search EditText. Both inflate overloads end in bind, which
 * resolves each view by ID in a fixed order. bind refuses to build the binding unless all views
 * are present, so every public field of a constructed instance is non-null. The binding only holds
 * references; it adds no listeners or state of its own.
 */
package ru.alrivia.m.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrivia.m.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * The root is the view passed to bind, not the result of a lookup, and getRoot returns it
     * unchanged.
     */
    private final LinearLayout rootView;
    public final TextView empty;
    public final RecyclerView list;
    public final FrameLayout me;
    public final ImageView mePhoto;
    public final TextView meText;
    public final TextView newGroup;
    public final SwipeRefreshLayout refresh;
    public final EditText search;
    public final TextView status;
    public final TextView update;

    private ActivityMainBinding(LinearLayout rootView, TextView empty,
                                RecyclerView list, FrameLayout me,
                                ImageView mePhoto, TextView meText,
                                TextView newGroup, SwipeRefreshLayout refresh,
                                EditText search, TextView status,
                                TextView update) {
        this.rootView = rootView;
        this.empty = empty;
        this.list = list;
        this.me = me;
        this.mePhoto = mePhoto;
        this.meText = meText;
        this.newGroup = newGroup;
        this.refresh = refresh;
        this.search = search;
        this.status = status;
        this.update = update;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand with no parent: the root keeps no container layout params and is left unattached.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup attachTo, boolean attachToRoot) {
        // attachTo here only supplies layout params. Attaching is done separately, so the returned
        // binding always wraps the inflated root, and attachTo must be non-null when attachToRoot
        // is true.
        View root = inflater.inflate(R.layout.activity_main, attachTo, false);
        if (attachToRoot) {
            attachTo.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // If, say, empty is present but list is absent, the list check throws, and no later view
        // such as me or refresh is looked up.
        int id = R.id.empty;
        TextView empty = ViewBindings.findChildViewById(rootView, id);
        if (empty == null) {
            throw missing(rootView, id);
        }
        id = R.id.list;
        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
        if (list == null) {
            throw missing(rootView, id);
        }
        id = R.id.me;
        FrameLayout me = ViewBindings.findChildViewById(rootView, id);
        if (me == null) {
            throw missing(rootView, id);
        }
        id = R.id.mePhoto;
        ImageView mePhoto = ViewBindings.findChildViewById(rootView, id);
        if (mePhoto == null) {
            throw missing(rootView, id);
        }
        id = R.id.meText;
        TextView meText = ViewBindings.findChildViewById(rootView, id);
        if (meText == null) {
            throw missing(rootView, id);
        }
        id = R.id.newGroup;
        TextView newGroup = ViewBindings.findChildViewById(rootView, id);
        if (newGroup == null) {
            throw missing(rootView, id);
        }
        id = R.id.refresh;
        // Typed as SwipeRefreshLayout, so the view under this ID must be that class or a subclass,
        // or the generic cast fails with a ClassCastException.
        SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
        if (refresh == null) {
            throw missing(rootView, id);
        }
        id = R.id.search;
        EditText search = ViewBindings.findChildViewById(rootView, id);
        if (search == null) {
            throw missing(rootView, id);
        }
        id = R.id.status;
        TextView status = ViewBindings.findChildViewById(rootView, id);
        if (status == null) {
            throw missing(rootView, id);
        }
        id = R.id.update;
        TextView update = ViewBindings.findChildViewById(rootView, id);
        if (update == null) {
            throw missing(rootView, id);
        }

        // Reached only when all ten lookups succeed. The LinearLayout cast fails if the layout's
        // root is another type.
        return new ActivityMainBinding((LinearLayout) rootView, empty, list, me, mePhoto, meText,
                newGroup, refresh, search, status, update);
    }

    /**
     * getResourceName may itself throw if the ID is unknown to the resources, in which case that
     * exception replaces this one.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
