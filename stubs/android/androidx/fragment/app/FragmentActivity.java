// Stand-in for androidx.fragment.app.FragmentActivity: the platform Activity, whose own FragmentManager hosts the fragments.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
