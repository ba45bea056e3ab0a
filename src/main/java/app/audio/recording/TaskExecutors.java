package app.audio.recording;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.R;

import org.json.JSONArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the pages that MainActivity's navigation shows. A page names itself in TAG and its
 * layout in layoutId; once its view exists it becomes the activity's pageHolder, which receives
 * the server replies in onResponseData.
 */
public class TaskExecutors extends Fragment {
    public static final ExecutorService taskExecutor = Executors.newCachedThreadPool();

    public MainActivity activity;
    public View rootView;
    public String TAG = "";
    public int layoutId;
    public PopupWindow popup;
    public boolean destroyed;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity.pageHolder = this;
        activity.backPressCount = 0;
        activity.updateBuyMenuTitle();
    }

    /** Replies of the requests that MainActivity sends for this page. */
    public void onResponseData(int action, String tag, JSONArray data, String message, byte[] raw) {
    }

    /** Lights a play icon (level 1) when it is enabled and its tag names a stored, non-empty file. */
    public void resetPlayIcon(ImageView imageView) {
        if (imageView == null || !imageView.isEnabled()) return;
        Object tag = imageView.getTag();
        if (tag instanceof String && ((String) tag).length() >= 3) {
            java.io.File file = new java.io.File((String) tag);
            if (file.isFile() && file.length() > 0) imageView.setImageLevel(1);
        }
    }

    public void showBookSelector() {
        activity.navController.navigate(R.id.id_selectBook);
    }

    public void goHome() {
        activity.navController.navigate(R.id.id_home);
    }
}
