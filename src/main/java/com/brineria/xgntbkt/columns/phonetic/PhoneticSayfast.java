/*
 * Builds a list of exercises from the first word held in PhoneticStore.currentItems, keeping only
 * entries of type 3, and shows them through an ItemAdapter with an ItemClickHandler. When the
 * store holds no words, it shows a toast and navigates to R.id.id_phoneticexercise instead. In
 * both cases the continue button is relabelled and wired to VideoClickListener. onDestroyView
 * stops and releases any MediaPlayer left in player.
 */
package com.brineria.xgntbkt.columns.phonetic;

import model.ExerciseItem;
import models.WordItem2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brineria.xgntbkt.R;
import adapters.ItemAdapter;
import com.brineria.xgntbkt.columns.tingxie.ItemClickHandler;
import com.brineria.xgntbkt.utilitis.BaseFragment;

import java.util.ArrayList;

import store.PhoneticStore;

import listeners.VideoClickListener;

public class PhoneticSayfast extends BaseFragment {
    public MediaPlayer player;
    public ImageView iconView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "PhoneticSayfast";
        View view = inflater.inflate(R.layout.fragment_phoneticsayfast, container, false);
        return view;
    }


    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Stopping is skipped when nothing is playing. Release then frees the player, and setting
        // the field to null keeps a later onDestroyView from touching a released instance.
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitles("国际音标", "看谁说的快");

        Button btContinue = rootView.findViewById(R.id.continue_bt);
        ListView listView = rootView.findViewById(R.id.listview);

        // 获取数据列表
        ArrayList<WordItem2> wordItems = PhoneticStore.currentItems;
        // Only the first word is read. An empty or null recorder list still produces an adapter
        // with zero rows rather than taking the error path.
        if (wordItems != null && wordItems.size() > 0) {
            ArrayList<ExerciseItem> exerciseItems = new ArrayList<>();

            // 检查第一个元素的练习列表是否为空
            if (wordItems.get(0).recorder != null && !wordItems.get(0).recorder.isEmpty()) {

                // 只保留类型为 3 的练习
                for (int i = 0; i < wordItems.get(0).recorder.size(); i++) {
                    // Each element is cast to ExerciseItem, so the recorder list must hold only
                    // that type.
                    if (((ExerciseItem) wordItems.get(0).recorder.get(i)).type == 3){
                        exerciseItems.add((ExerciseItem) wordItems.get(0).recorder.get(i));
                    }
                }
            }

            // 设置 Adapter
            ItemAdapter adapter = new ItemAdapter(4);
            adapter.items = exerciseItems;
            adapter.inflater = LayoutInflater.from(activity);
            listView.setAdapter(adapter);

            // 设置点击事件
            listView.setOnItemClickListener(new ItemClickHandler(21, this));

        } else {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticexercise);
        }

        btContinue.setText("回到主页");
        btContinue.setOnClickListener(new VideoClickListener(this));
    }
}
