// Stand-in for androidx.navigation.NavController: destinations from res/xml/nav_graph.xml, shown as platform fragments, own back stack.
package androidx.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps its back stack only in memory and never saves it with instance state, and it knows only
 * fragment destinations, unlike androidx's NavController, which also handles actions, nested
 * graphs and other destination types.
 */
public class NavController {
    // Sorted, as obtainAttributes requires: label, name, id.
    private static final int[] DESTINATION_ATTRS = {android.R.attr.label, android.R.attr.name, android.R.attr.id};

    private final Activity activity;
    private final int containerId;
    private final Map<Integer, NavDestination> destinations = new HashMap<>();
    private final List<Entry> backStack = new ArrayList<>();
    private final List<OnDestinationChangedListener> listeners = new ArrayList<>();
    private int startDestination;

    NavController(Activity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
        readGraph();
    }

    private void readGraph() {
        Resources res = activity.getResources();
        String pkg = activity.getPackageName();
        int graphId = res.getIdentifier("nav_graph", "xml", pkg);
        if (graphId == 0) {
            throw new IllegalStateException("No navigation graph: res/xml/nav_graph.xml is missing");
        }
        int[] startAttr = {res.getIdentifier("startDestination", "attr", pkg)};
        XmlResourceParser parser = res.getXml(graphId);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                // Nested navigation elements add their fragments to this one flat map, while their
                // start destinations and any action or argument elements are ignored.
                if ("navigation".equals(parser.getName()) && parser.getDepth() == 1) {
                    TypedArray a = res.obtainAttributes(parser, startAttr);
                    startDestination = a.getResourceId(0, 0);
                    a.recycle();
                } else if ("fragment".equals(parser.getName())) {
                    TypedArray a = res.obtainAttributes(parser, DESTINATION_ATTRS);
                    NavDestination destination = new NavDestination(a.getResourceId(2, 0), a.getText(0), a.getString(1));
                    a.recycle();
                    destinations.put(destination.getId(), destination);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot read the navigation graph", e);
        } finally {
            parser.close();
        }
    }

    void showStartDestination() {
        if (startDestination != 0) {
            navigate(startDestination, null, null);
        }
    }

    public void navigate(int resId) {
        navigate(resId, null, null);
    }

    /**
     * Only destination ids resolve here, not action ids, and navOptions is ignored, so every call
     * pushes a new fragment instance, whereas androidx resolves actions and applies pop and launch
     * options.
     */
    public void navigate(int resId, Bundle args, NavOptions navOptions) {
        NavDestination destination = destinations.get(resId);
        if (destination == null) {
            throw new IllegalArgumentException("Navigation action/destination " + resourceName(resId)
                    + " cannot be found from the current destination " + getCurrentDestination());
        }
        Fragment fragment = Fragment.instantiate(activity, destination.className, args);
        Entry entry = new Entry(destination, fragment, args);
        backStack.add(entry);
        show(entry);
    }

    public boolean popBackStack() {
        if (backStack.size() <= 1) {
            return false;
        }
        backStack.remove(backStack.size() - 1);
        show(backStack.get(backStack.size() - 1));
        return true;
    }

    public boolean navigateUp() {
        return popBackStack();
    }

    public NavDestination getCurrentDestination() {
        return backStack.isEmpty() ? null : backStack.get(backStack.size() - 1).destination;
    }

    public void addOnDestinationChangedListener(OnDestinationChangedListener listener) {
        listeners.add(listener);
        if (!backStack.isEmpty()) {
            Entry top = backStack.get(backStack.size() - 1);
            listener.onDestinationChanged(this, top.destination, top.args);
        }
    }

    // Commits asynchronously, as androidx's FragmentNavigator does: the page switches on the next turn of the main looper.
    private void show(Entry entry) {
        activity.getFragmentManager().beginTransaction().replace(containerId, entry.fragment).commit();
        Entry top = backStack.get(backStack.size() - 1);
        for (OnDestinationChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDestinationChanged(this, top.destination, top.args);
        }
    }

    private String resourceName(int resId) {
        try {
            return activity.getResources().getResourceName(resId);
        } catch (Resources.NotFoundException e) {
            return String.valueOf(resId);
        }
    }

    public interface OnDestinationChangedListener {
        void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments);
    }

    private static final class Entry {
        final NavDestination destination;
        final Fragment fragment;
        final Bundle args;

        Entry(NavDestination destination, Fragment fragment, Bundle args) {
            this.destination = destination;
            this.fragment = fragment;
            this.args = args;
        }
    }
}
