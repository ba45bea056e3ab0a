/*
 * Updates a hint label to match the checked radio button: rbEn says input is English, rbZH says
 * input is Chinese. Any other id gets a warning to avoid automatic mode for voice or image input.
 */
package app.dictionary.listener;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.columns.fanyi;

public final class InputModeListener implements RadioGroup.OnCheckedChangeListener {
public final TextView hintView;
public InputModeListener(TextView hintView){
        this.hintView = hintView;
        }
@Override
public final void onCheckedChanged(RadioGroup group, int checkedId) {
        int defaultIndex = fanyi.DEFAULT_INDEX;
        if(checkedId == R.id.rbEn)
            hintView.setText("输入语言为英语。");
        else if (checkedId == R.id.rbZH)
            hintView.setText("输入语言为汉语");
        else
            hintView.setText("语音、图片输入时尽量不要使用自动。");
        }
}
