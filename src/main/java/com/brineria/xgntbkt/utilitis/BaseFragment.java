/*
 * Base class for the app's pages, tying each fragment to MainActivity for titles, navigation and
 * current-page tracking. setNavPara must run before the view is created, because onCreateView
 * inflates the layout id it stores. onCreate caches the activity that setTitles, navigation and
 * onDestroyView rely on. onViewCreated registers the fragment as the activity's pageHolder, and
 * onDestroyView restores the book titles unless another such page has taken over. Three shared
 * static executors run background tasks.
 */
package com.brineria.xgntbkt.utilitis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.audio.recording.TaskExecutors;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class BaseFragment extends TaskExecutors {
    public View vroot;
    public String m_name;
    private int m_fragmentid;
    /**
     * True between onStop and the next onStart, so callbacks can tell whether the page is showing.
     */
    public boolean m_isStop;
    public MainActivity m_act;
    public PopupWindow pop_WaitWindow=null;
    //任务线程池
    //单线程,当前同时只有一个线程被执行，若其他进有耗时或阻塞的操作影响执行则使用此线程池。
    public static ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    //限定线程池，最多同时执行7个线程，超出的Task需等待。
    public static ExecutorService LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(7);
    //全体异步线程池，线程数不限。
    public static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

    public void setNavPara(String n, int id){
        m_name = n;
        m_fragmentid = id;
    }

    public void LightImageView(ImageView imageview) {
        if(imageview==null)
            return;
        if(!imageview.isEnabled())
            return;
        // The tag holds a file path. Image level 1 is set only when the path is at least three
        // characters long and names an existing, non-empty file; otherwise the level is left as it
        // is.
        String filename = (String) imageview.getTag();

        if (filename != null && filename.length() >= 3) {
            File f = new File(filename);
            if (f.exists() && f.isFile() && (f.length() > 0)) {
                imageview.setImageLevel(1);
            }
        }
    }

    /** Shows a title and a subtitle in the activity's bar; null keeps that line as it is. */
    public void setTitles(String title, String subtitle) {
        if (title != null) ((TextView) m_act.findViewById(R.id.tvBarTitle)).setText(title);
        if (subtitle != null) ((TextView) m_act.findViewById(R.id.tvSubBarTitle)).setText(subtitle);
    }

    /**
     * The bar shows the book again once the page has gone, unless another of these pages, which set
     * their own titles, has come in its place.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (m_act.pageHolder == this || !(m_act.pageHolder instanceof BaseFragment)) {
            setTitles(MainApp.settings.bookName, MainApp.settings.gradeSem);
        }
    }

    public void goHome() {
        // Navigation goes through the activity's nav controller by destination id, so m_act must
        // already be set.
        m_act.navController.navigate(R.id.id_home);
    }

    public void goSelectBook() {
        m_act.navController.navigate(R.id.id_selectBook);
    }

    public void goBuy() {
        m_act.navController.navigate(R.id.id_goBuy);
    }

    /**
     * Empty by default; subclasses override it to handle API replies.
     */
    public void doAPIResult(int apitype, String bkksever, JSONArray ret, String msg, byte[]content){
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_act = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // m_fragmentid is the layout id given to setNavPara.
        return inflater.inflate(m_fragmentid, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        m_isStop = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        m_isStop = true;
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        vroot = getView();
        // Each new view makes this fragment current and resets backPressCount before the menu is
        // refreshed.
        m_act.pageHolder = this;
        m_act.backPressCount = 0;
        m_act.updateBuyMenuTitle();
    }
}
