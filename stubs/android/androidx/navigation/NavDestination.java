// Stand-in for androidx.navigation.NavDestination: one <fragment> node of the navigation graph.
package androidx.navigation;

/**
 * Stores the fragment class itself, which androidx keeps in FragmentNavigator.Destination.
 */
public class NavDestination {
    private final int id;
    private final CharSequence label;
    final String className;

    NavDestination(int id, CharSequence label, String className) {
        this.id = id;
        this.label = label;
        this.className = className;
    }

    public int getId() {
        return id;
    }

    public CharSequence getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "Destination(0x" + Integer.toHexString(id) + ") label=" + label + " class=" + className;
    }
}
