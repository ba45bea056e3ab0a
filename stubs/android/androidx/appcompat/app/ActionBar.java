// Stand-in for androidx.appcompat.app.ActionBar: forwards to the platform action bar it wraps.
package androidx.appcompat.app;

/**
 * Forwards three setters to the wrapped platform action bar, whereas androidx's ActionBar is
 * abstract.
 */
public class ActionBar {
    final android.app.ActionBar platform;

    ActionBar(android.app.ActionBar platform) {
        this.platform = platform;
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        platform.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        platform.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(CharSequence title) {
        platform.setTitle(title);
    }
}
