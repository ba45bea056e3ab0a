package app.exercise.record;

import android.view.View;

import androidx.navigation.NavController;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.ceyan.exerType8;

public final class RecordNavListener implements View.OnClickListener {
	public final exerType8 exerType;
    public RecordNavListener(exerType8 exerType) {
        this.exerType = exerType;
    }
    @Override
    public final void onClick(View view) {
        exerType.activity.playClickSound();
        NavController navController;
        // dialogIndex 0 leaves for an overview screen; any other index goes to the finish screen.
        if (exerType.activity.dialogIndex == 0) {
            // exerciseBookId -200 selects the exercise book screen; every other tab returns to the
            // ceyan screen.
            if (exerType.activity.exerciseBookId == -200) {
                navController = exerType.activity.navController;
                int destinationId = R.id.id_exerbook;
                navController.navigate(destinationId, null, null);
            } else {
                navController = exerType.activity.navController;
                int destinationId = R.id.id_ceyan;
                navController.navigate(destinationId, null, null);
            }
        } else {
            navController = exerType.activity.navController;
            int finishDest = R.id.id_exerfinish;
            navController.navigate(finishDest, null, null);
        }
    }
}
