/*
 * Ties the login screen layout to typed fields for its nine child views, with a ScrollView as the
 * root. inflate expands activity_login and passes the result to bind. bind finds each required
 * view by ID and stops with a NullPointerException at the first one missing. Only when all are
 * found does it build the binding through the private constructor.
 */
package ru.alrivia.m.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.alrivia.m.R;

public final class ActivityLoginBinding implements ViewBinding {
    /**
     * Returned by getRoot. Because bind casts the given view to ScrollView, this layout's root
     * must be of that class.
     */
    private final ScrollView rootView;
    public final TextView back;
    public final EditText code;
    public final EditText email;
    public final TextView error;
    public final Button go;
    public final TextView hint;
    public final EditText nickname;
    public final ProgressBar progress;
    public final TextView server;

    private ActivityLoginBinding(ScrollView rootView, TextView back,
                                 EditText code, EditText email,
                                 TextView error, Button go,
                                 TextView hint, EditText nickname,
                                 ProgressBar progress, TextView server) {
        this.rootView = rootView;
        this.back = back;
        this.code = code;
        this.email = email;
        this.error = error;
        this.go = go;
        this.hint = hint;
        this.nickname = nickname;
        this.progress = progress;
        this.server = server;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated detached (false) and added afterwards, so the method returns the new
     * root instead of attachTo. Passing true with a null attachTo fails at addView.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup attachTo, boolean attachToRoot) {
        View root = inflater.inflate(R.layout.activity_login, attachTo, false);
        if (attachToRoot) {
            attachTo.addView(root);
        }
        return bind(root);
    }

    public static ActivityLoginBinding bind(View rootView) {
        // Lookups run in the order written, and the shared id variable always holds the ID just
        // tried, which is what the error message reports.
        int id = R.id.back;
        TextView back = ViewBindings.findChildViewById(rootView, id);
        if (back == null) {
            throw missing(rootView, id);
        }
        id = R.id.code;
        EditText code = ViewBindings.findChildViewById(rootView, id);
        if (code == null) {
            throw missing(rootView, id);
        }
        id = R.id.email;
        EditText email = ViewBindings.findChildViewById(rootView, id);
        if (email == null) {
            throw missing(rootView, id);
        }
        id = R.id.error;
        TextView error = ViewBindings.findChildViewById(rootView, id);
        if (error == null) {
            throw missing(rootView, id);
        }
        id = R.id.go;
        // go is assigned as a Button, so the view with this ID must be a Button or a subclass.
        // Otherwise the implicit generic cast throws a ClassCastException.
        Button go = ViewBindings.findChildViewById(rootView, id);
        if (go == null) {
            throw missing(rootView, id);
        }
        id = R.id.hint;
        TextView hint = ViewBindings.findChildViewById(rootView, id);
        if (hint == null) {
            throw missing(rootView, id);
        }
        id = R.id.nickname;
        EditText nickname = ViewBindings.findChildViewById(rootView, id);
        if (nickname == null) {
            throw missing(rootView, id);
        }
        id = R.id.progress;
        ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
        if (progress == null) {
            throw missing(rootView, id);
        }
        id = R.id.server;
        TextView server = ViewBindings.findChildViewById(rootView, id);
        if (server == null) {
            throw missing(rootView, id);
        }

        return new ActivityLoginBinding((ScrollView) rootView, back, code, email, error, go,
                hint, nickname, progress, server);
    }

    /**
     * Builds the exception but does not throw it; callers throw it, so the compiler treats the
     * failed branch as terminal.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
