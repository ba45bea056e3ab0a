package listener;

import android.view.View;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.phonetic.PhoneticExercise;

/**
 * PhoneticExercise "继续": the next choice item; after the last one "看谁说的快" when there are
 * type-3 items, else the symbol table.
 */
public class ExerciseContinueListener implements View.OnClickListener {
    private final PhoneticExercise page;

    public ExerciseContinueListener(PhoneticExercise page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        if (page.brushVideoView != null && page.playVideoIcon2 < page.brushVideoView.size() - 1) {
            page.showItem(page.playVideoIcon2 + 1);
        } else if (page.videoFrame2) {
            page.activity.navController.navigate(R.id.id_phoneticsayfast);
        } else {
            page.activity.navController.navigate(R.id.id_phonetichome);
        }
    }
}
