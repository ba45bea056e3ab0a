// Stand-in for androidx.navigation.NavOptions: callers only pass null, so it carries no options.
package androidx.navigation;

public final class NavOptions {
    NavOptions() {
    }
}
