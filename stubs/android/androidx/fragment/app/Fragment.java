// Stand-in for androidx.fragment.app.Fragment: the platform fragment (lifecycle, arguments, views) plus androidx's require* accessors.
package androidx.fragment.app;

import android.content.Context;

/**
 * A platform Fragment subclass, unlike androidx's standalone Fragment with its own
 * FragmentManager.
 */
public class Fragment extends android.app.Fragment {

    public final FragmentActivity requireActivity() {
        FragmentActivity activity = (FragmentActivity) getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }
}
