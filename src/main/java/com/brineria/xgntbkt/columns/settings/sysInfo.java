/*
 * Shows the system settings page and places the sound settings page inside its container.
 * onCreateView sets the tag and layout id kept by the base class, then inflates that same layout;
 * onViewCreated then adds the child page.
 */
package com.brineria.xgntbkt.columns.settings;

import app.audio.recording.TaskExecutors;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brineria.xgntbkt.R;

// 系统设置页面
// 声音设置（SoundSetting：伴随音乐、字母发音、自动翻页、读音间隔、重复次数）

public class sysInfo extends TaskExecutors {
    // The install-permission dialog; its buttons (UnknownSourcesListener, PermissionDeniedListener) dismiss it.
    public AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "SysInfo";
        layoutId = R.layout.fragment_sysinfo;
        return inflater.inflate(R.layout.fragment_sysinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sound settings page shows inside this one.
        if (savedInstanceState == null) {
            // The child is added only on a first creation, because after a restore the child
            // fragment manager brings back the earlier SoundSetting itself, and adding another
            // would stack a duplicate.
            getChildFragmentManager().beginTransaction().replace(R.id.container, new SoundSetting()).commit();
        }
    }
}
