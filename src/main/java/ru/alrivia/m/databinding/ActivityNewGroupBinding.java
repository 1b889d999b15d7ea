package ru.alrivia.m.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrivia.m.R;

/**
 * View references for the new-group screen. The fields are never null: bind fails before the
 * constructor runs when any of the six views is missing.
 */
public final class ActivityNewGroupBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView back;
    public final Button create;
    public final RecyclerView list;
    public final TextView picked;
    public final EditText search;
    public final EditText title;

    private ActivityNewGroupBinding(LinearLayout rootView, TextView back,
                                    Button create, RecyclerView list,
                                    TextView picked, EditText search,
                                    EditText title) {
        this.rootView = rootView;
        this.back = back;
        this.create = create;
        this.list = list;
        this.picked = picked;
        this.search = search;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityNewGroupBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityNewGroupBinding inflate(LayoutInflater inflater, ViewGroup attachTo, boolean attachToRoot) {
        // attachToRoot is always false here, so the inflated root itself is returned. The parent,
        // when given, only shapes the root's layout params.
        View root = inflater.inflate(R.layout.activity_new_group, attachTo, false);
        // The view is added after inflating. A true flag with a null attachTo fails with
        // NullPointerException.
        if (attachToRoot) {
            attachTo.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in field order and stop at the first absent ID, which missing() then names.
     */
    public static ActivityNewGroupBinding bind(View rootView) {
        int id = R.id.back;
        TextView back = ViewBindings.findChildViewById(rootView, id);
        if (back == null) {
            throw missing(rootView, id);
        }
        id = R.id.create;
        Button create = ViewBindings.findChildViewById(rootView, id);
        if (create == null) {
            throw missing(rootView, id);
        }
        id = R.id.list;
        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
        if (list == null) {
            throw missing(rootView, id);
        }
        id = R.id.picked;
        TextView picked = ViewBindings.findChildViewById(rootView, id);
        if (picked == null) {
            throw missing(rootView, id);
        }
        id = R.id.search;
        EditText search = ViewBindings.findChildViewById(rootView, id);
        if (search == null) {
            throw missing(rootView, id);
        }
        id = R.id.title;
        EditText title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
            throw missing(rootView, id);
        }

        // The cast happens last. A layout whose root is not a LinearLayout passes every lookup,
        // then fails here with ClassCastException.
        return new ActivityNewGroupBinding((LinearLayout) rootView, back, create, list, picked,
                search, title);
    }

    /**
     * The exception is built rather than thrown so each call site can throw it. The resource name
     * comes from the root's Resources.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
