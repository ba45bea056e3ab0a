package com.brineria.xgntbkt.columns.settings;

import app.audio.recording.TaskExecutors;
import app.pattern.listeners.PermissionDeniedListener;
import app.pattern.listeners.UnknownSourcesListener;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brineria.xgntbkt.R;

// 系统设置页面
// 声音设置（SoundSetting：伴随音乐、字母发音、自动翻页、读音间隔、重复次数），手动更新时的安装权限提示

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
            getChildFragmentManager().beginTransaction().replace(R.id.container, new SoundSetting()).commit();
        }
    }

    /**
     * Asks to allow installing unknown apps before a downloaded update is installed: 设置 opens the
     * system page (result under request code 3), 取消 toasts that the update cannot be downloaded.
     */
    public void showInstallPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage("为了正常升级APP，请点击设置按钮，允许安装未知来源应用，本功能仅限用于本APP版本更新。");
        builder.setPositiveButton("设置", new UnknownSourcesListener(this));
        builder.setNegativeButton("取消", new PermissionDeniedListener(this));
        dialog = builder.create();
        dialog.show();
    }
}
