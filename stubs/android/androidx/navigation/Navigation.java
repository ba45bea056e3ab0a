// Stand-in for androidx.navigation.Navigation: one NavController per container view, kept as a tag on that view.
package androidx.navigation;

import android.app.Activity;
import android.view.View;

public final class Navigation {
    private Navigation() {
    }

    public static NavController findNavController(Activity activity, int viewId) {
        View container = activity.findViewById(viewId);
        if (container == null) {
            throw new IllegalArgumentException("ID does not reference a View inside this Activity");
        }
        // The container's own id (an app resource id) is the tag key.
        NavController controller = (NavController) container.getTag(viewId);
        if (controller == null) {
            controller = new NavController(activity, viewId);
            container.setTag(viewId, controller);
            controller.showStartDestination();
        }
        return controller;
    }
}
