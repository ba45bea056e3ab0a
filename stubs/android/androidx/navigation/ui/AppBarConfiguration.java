// Stand-in for androidx.navigation.ui.AppBarConfiguration: the top-level destinations and the drawer of the app bar.
package androidx.navigation.ui;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds only from destination ids and a DrawerLayout, whereas androidx also accepts a Menu, graph
 * or Set, an Openable layout and a fallback Up listener.
 */
public final class AppBarConfiguration {
    private final Set<Integer> topLevelDestinations;
    private final DrawerLayout drawerLayout;

    private AppBarConfiguration(Set<Integer> topLevelDestinations, DrawerLayout drawerLayout) {
        this.topLevelDestinations = topLevelDestinations;
        this.drawerLayout = drawerLayout;
    }

    public Set<Integer> getTopLevelDestinations() {
        return topLevelDestinations;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public static final class Builder {
        private final Set<Integer> topLevelDestinations = new HashSet<>();
        private DrawerLayout drawerLayout;

        public Builder(int... topLevelDestinationIds) {
            for (int id : topLevelDestinationIds) {
                topLevelDestinations.add(id);
            }
        }

        public Builder setDrawerLayout(DrawerLayout drawerLayout) {
            this.drawerLayout = drawerLayout;
            return this;
        }

        public AppBarConfiguration build() {
            return new AppBarConfiguration(topLevelDestinations, drawerLayout);
        }
    }
}
