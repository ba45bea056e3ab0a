// Stand-in for androidx.navigation.ui.NavigationUI: ties the action bar, the drawer's NavigationView and Up to a NavController.
package androidx.navigation.ui;

import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewParent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.google.android.material.navigation.NavigationView;

public final class NavigationUI {
    private NavigationUI() {
    }

    // On every destination change the action bar shows the destination's label and the Up button, which opens
    // the drawer on top-level destinations.
    public static void setupActionBarWithNavController(final AppCompatActivity activity, NavController navController,
                                                       final AppBarConfiguration configuration) {
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar == null) {
                throw new IllegalStateException("Activity " + activity
                        + " does not have an ActionBar set via setSupportActionBar()");
            }
            if (destination.getLabel() != null) {
                actionBar.setTitle(destination.getLabel());
            }
            boolean topLevel = configuration.getTopLevelDestinations().contains(destination.getId());
            actionBar.setDisplayHomeAsUpEnabled(!topLevel || configuration.getDrawerLayout() != null);
        });
    }

    public static void setupWithNavController(final NavigationView navigationView, NavController navController) {
        navigationView.setNavigationItemSelectedListener(item -> {
            boolean handled = onNavDestinationSelected(item, navController);
            ViewParent parent = navigationView.getParent();
            if (handled && parent instanceof DrawerLayout) {
                ((DrawerLayout) parent).closeDrawer(navigationView);
            }
            return handled;
        });
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            Menu menu = navigationView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Only the destination's own id is matched, while the library also checks an item
                // when it matches any parent graph.
                item.setChecked(item.getItemId() == destination.getId());
            }
        });
    }

    public static boolean onNavDestinationSelected(MenuItem item, NavController navController) {
        try {
            // Navigates with no NavOptions, unlike the library, which adds launch-single-top,
            // default animations and, for items not in the secondary category, pops back to the
            // graph's start destination.
            navController.navigate(item.getItemId(), null, null);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean navigateUp(NavController navController, AppBarConfiguration configuration) {
        DrawerLayout drawerLayout = configuration.getDrawerLayout();
        NavDestination current = navController.getCurrentDestination();
        if (drawerLayout != null && current != null
                && configuration.getTopLevelDestinations().contains(current.getId())) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return navController.navigateUp();
    }
}
