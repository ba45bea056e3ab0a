/*
 * Builds the home screen from three parts: a grid of study functions chosen by feature flags in
 * MainApp.settings, a rotating image banner built from files under the app's files directory, and
 * five shortcut tiles. onViewCreated finds the views, attaches FunctionAdapter and calls
 * refreshFunctionList to fill studyItems. It then builds bannerViews and starts a Handler that
 * advances the ViewPager every five seconds; onDestroyView removes that callback. Grid items and
 * all five tiles show PurchaseDialog instead of navigating while selectedGroupId is 0. Both
 * adapters read studyItems and bannerViews directly, so those lists must be filled before
 * notifyDataSetChanged or setAdapter runs.
 */
package com.brineria.xgntbkt.columns;

import app.audio.recording.PurchaseDialog;
import app.audio.recording.AppConfig;
import app.audio.recording.TaskExecutors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.AutoRowHeightGridView;
import com.brineria.xgntbkt.utilitis.PagerIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * rootView, activity, TAG, layoutId and destroyed are not declared here, so they come from
 * TaskExecutors.
 */
public class HomeFragment extends TaskExecutors {
    /**
     * Created only when at least one banner image exists and null otherwise, which is why
     * onDestroyView tests it before use.
     */
    public Handler handler;
    public LayoutInflater inflater;
    public LinearLayout wordBookLayout; // 单词本
    public LinearLayout exerBookLayout; // 练习题库
    public LinearLayout gamesLayout; // 趣味游戏
    public LinearLayout aiLayout; // AI互动
    public LinearLayout dictionaryLayout; // 学习辞典
    /**
     * Backing list for FunctionAdapter, rebuilt in place by refreshFunctionList. It is null until
     * onViewCreated runs, and refreshFunctionList treats that as nothing to do.
     */
    public ArrayList<FunctionItem> studyItems;
    public FunctionAdapter functionAdapter;

    public ViewPager bannerPager;
    public RelativeLayout adsLayout;
    /**
     * One ImageView per banner image, in lessonItems order; the pager adapter's page count and the
     * indicator's dot count both come from its size.
     */
    public List<ImageView> bannerViews;
    public PagerIndicator bannerIndicator;
    /**
     * Re-posts itself on each run, so it keeps rotating until removed from handler.
     */
    public Runnable bannerScrollTask;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;

        // Removing the pending callback stops the self-reposting banner task; otherwise it would
        // keep calling setCurrentItem every five seconds after the view is gone.
        if(handler != null) handler.removeCallbacks(bannerScrollTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        // TAG and layoutId are set before inflation; layoutId is the layout inflated on the next
        // line.
        TAG = "HOME";
        layoutId = R.layout.fragment_home;

        return inflater.inflate(layoutId, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

         // The view lookups and grid setup run only when rootView is set.
         if(rootView != null) {
             gamesLayout = rootView.findViewById(R.id.llGames);
             wordBookLayout = rootView.findViewById(R.id.llWordBook);
             exerBookLayout = rootView.findViewById(R.id.llExerBook);
             aiLayout = rootView.findViewById(R.id.llAI);
             dictionaryLayout = rootView.findViewById(R.id.llDictionary);
             adsLayout = rootView.findViewById(R.id.rladvs);

             studyItems = new ArrayList<>();

             GridView gvFunctions = (AutoRowHeightGridView) rootView.findViewById(R.id.gvFunctions);

             // The adapter is attached while studyItems is still empty; refreshFunctionList fills
             // the list and then notifies the adapter.
             functionAdapter = new FunctionAdapter();
             gvFunctions.setAdapter(functionAdapter);

             gvFunctions.setOnItemClickListener(new FunctionClickListener());

             // Called last because it calls functionAdapter.notifyDataSetChanged and sets the
             // visibility of the tile layouts found above.
             refreshFunctionList();
        }

        // 初始化图片数据
        bannerViews = new ArrayList<>();

        // An item becomes a banner page only when its count exceeds 100 and its image exists at
        // filesDir/advs/ plus its path. Example: three items with counts 50, 150 and 200, where
        // only the third has a file on disk, give one page.
        ArrayList<AppConfig.LessonItem> lessonItems = MainApp.settings.lessonItems;

        if(lessonItems != null) {
            for(AppConfig.LessonItem lessonItem : lessonItems) {
                if (lessonItem.count > 100) {
                    String path = MainApp.filesDir + "/advs/" + lessonItem.path;
                    File imageFile = new File(path);
                    if (imageFile.exists()) {
                        // Each page fills the pager and is stretched with FIT_XY, so the image's
                        // aspect ratio is not kept.
                        ImageView imageView = new ImageView(activity);
                        imageView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                                ConstraintLayout.LayoutParams.MATCH_PARENT));
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageURI(Uri.fromFile(imageFile));

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click is ignored when settings.disabled is set, or when the
                                // "LogTimes" string setting exists and logTimes is below its
                                // integer value. Example: LogTimes "3" and logTimes 2 returns
                                // without action. Integer.parseInt throws NumberFormatException if
                                // the setting is not numeric.
                                String logTimesStr = MainApp.settings.stringSettings.get("LogTimes");
                                if(MainApp.settings.disabled || (logTimesStr != null && MainApp.settings.logTimes<Integer.parseInt(logTimesStr))) {
                                    return;
                                }

                                // Type 0 opens the title as a URI with ACTION_VIEW. Type 1
                                // navigates to id_AppMarket with the title passed as
                                // "packagename". Any other type does nothing, and titles of three
                                // characters or fewer are ignored in both branches. startActivity
                                // throws ActivityNotFoundException if no app handles the URI.
                                if (lessonItem.type == 0) {
                                    if(lessonItem.title.length() > 3) {
                                        Uri webpage = Uri.parse(lessonItem.title);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        startActivity(intent);
                                    }
                                } else if (lessonItem.type == 1) {
                                    if(lessonItem.title.length() > 3) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("packagename", lessonItem.title);
                                        activity.navController.navigate(R.id.id_AppMarket, bundle, null);
                                    }
                                }
                            }
                        });

                        bannerViews.add(imageView);
                    }
                }
            }
        }

        // Captured as final so the Runnable below can use it; bannerViews is not changed after
        // this point.
        final int bannerSize = bannerViews.size();
        if(bannerSize > 0) {
            bannerPager = rootView.findViewById(R.id.vpBanner);
            bannerPager.setAdapter(new BannerPagerAdapter());
            bannerPager.addOnPageChangeListener(new BannerPageChangeListener());
            bannerPager.setCurrentItem(0);

            bannerIndicator = view.findViewById(R.id.piBanner);
            // The indicator draws one dot per page and is redrawn at once so it appears before the
            // first scroll.
            bannerIndicator.count = bannerSize;
            bannerIndicator.dotSize = 30;
            bannerIndicator.invalidate();

            // 创建Handler和Runnable来自动切换图片
            handler = new Handler();
            final int delay = 5000; // 延迟5秒

            // Wraps to the first page after the last. Example: with 3 pages and page 2 showing,
            // nextItem becomes 3 and is reset to 0. The timer is not reset by manual swipes, so
            // the next tick advances from whatever page the user left.
            bannerScrollTask = new Runnable() {
                public void run() {
                    int nextItem = bannerPager.getCurrentItem() + 1;
                    if(nextItem >= bannerSize) {
                        nextItem = 0;
                    }
                    bannerPager.setCurrentItem(nextItem);
                    handler.postDelayed(this, delay);
                }
            };

            // 启动自动切换
            handler.postDelayed(bannerScrollTask, delay);
        } else {
            // With no images the whole ad area is hidden and handler stays null, so nothing is
            // scheduled.
            adsLayout.setVisibility(View.GONE);
        }

        // 趣味游戏
        gamesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The games, word book and exercise tiles play the click sound before the purchase
                // check, so the sound also plays when the dialog opens; the AI and dictionary
                // tiles play no sound.
                activity.playClickSound();

                if(MainApp.settings.selectedGroupId == 0) {
                    PurchaseDialog activationDialog = new PurchaseDialog(activity);
                    activationDialog.show();
                    return;
                }

                activity.navController.navigate(R.id.id_gamehome, null, null);
            }
        });

        // 逐词学习
        wordBookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();

                if(MainApp.settings.selectedGroupId == 0) {
                    PurchaseDialog activationDialog = new PurchaseDialog(activity);
                    activationDialog.show();
                    return;
                }

                // No arguments bundle is passed, so the only value handed over here is this field
                // on the activity.
                activity.unitCursor = -100;
                activity.navController.navigate(R.id.id_wordbook, null, null);
            }
        });

        // 在线练习
        exerBookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();

                if(MainApp.settings.selectedGroupId == 0) {
                    PurchaseDialog activationDialog = new PurchaseDialog(activity);
                    activationDialog.show();
                    return;
                }

                // As with the word book tile, the value is set on the activity rather than passed
                // in a bundle.
                activity.exerciseBookId = -200;
                activity.navController.navigate(R.id.id_exerbook, null, null);
            }
        });

        // AI互动
        aiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainApp.settings.selectedGroupId == 0) {
                    PurchaseDialog activationDialog = new PurchaseDialog(activity);
                    activationDialog.show();
                    return;
                }

                activity.navController.navigate(R.id.id_fanyi, null, null);
            }
        });

        // 学习辞典
        dictionaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainApp.settings.selectedGroupId == 0) {
                    PurchaseDialog activationDialog = new PurchaseDialog(activity);
                    activationDialog.show();
                    return;
                }

                activity.navController.navigate(R.id.id_dictionary, null, null);
            }
        });
    }

    /**
     * Rebuilds the grid entries and tile visibility from the current settings and can be called
     * again after they change. It returns at once before onViewCreated has created studyItems.
     */
    public void refreshFunctionList() {
        if(studyItems == null) return;

        studyItems.clear();
        studyItems.trimToSize();

        // Entries are added only when a group is selected, in a fixed order: dry cargo, word,
        // text, pattern, songs, video, exercise, notes. With selectedGroupId 0 the grid ends up
        // empty.
        if(MainApp.settings.selectedGroupId > 0) {
            SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YYTXGNShareFiles", Context.MODE_PRIVATE);
            int lessonId = MainApp.settings.selectedLessonId;

            if (MainApp.settings.hasDrycargo != 0) {
                FunctionItem functionItem = new FunctionItem();
                functionItem.title = "干货课堂";
                functionItem.subtitle = "提炼单元知识，稳固提高";
                // The status key uses studyItems.size() before the add, which is the item's grid
                // position, not its type. Example: with hasDrycargo 0 and hasWord set, the word
                // item reads "ItemStudied0". The default text is shown when the key is absent.
                functionItem.studyStatus = prefs.getString("ItemStudied" + studyItems.size(), "您还没开始学习。");
                functionItem.actionId = R.id.id_lessonunit;
                studyItems.add(functionItem);
            }

            if (MainApp.settings.hasWord != 0) {
                FunctionItem functionItem = new FunctionItem();
                functionItem.title = "单词趣背";
                functionItem.subtitle = "读音释义例句，趣背单词";
                functionItem.studyStatus = prefs.getString("ItemStudied" + studyItems.size(), "您还没开始学习。");
                functionItem.actionId = R.id.id_danci;
                studyItems.add(functionItem);
            }

            if (MainApp.settings.hasText != 0) {
                FunctionItem functionItem = new FunctionItem();
                functionItem.title = "课文朗读";
                functionItem.subtitle = "课文录音跟读，口语测评";
                functionItem.studyStatus = prefs.getString("ItemStudied" + studyItems.size(), "您还没开始学习。");
                functionItem.actionId = R.id.id_textbookunit;
                studyItems.add(functionItem);
            }

            if (MainApp.settings.hasPattern != 0) {
                FunctionItem functionItem = new FunctionItem();
                functionItem.title = "重点句型";
                functionItem.subtitle = "常用经典句型，举一反三";
                functionItem.studyStatus = prefs.getString("ItemStudied" + studyItems.size(), "您还没开始学习。");
                functionItem.actionId = R.id.id_patternunit;
                studyItems.add(functionItem);
            }

            if (MainApp.settings.hasSongs != 0) {
                FunctionItem functionItem = new FunctionItem();
                functionItem.title = "边学边唱";
                functionItem.subtitle = "精彩歌曲视频，边学边唱";
                functionItem.studyStatus = prefs.getString("ItemStudied" + studyItems.size(), "您还没开始学习。");
                functionItem.actionId = R.id.id_songunit;
                studyItems.add(functionItem);
            }

            if (MainApp.settings.hasKewenjj != 0) {
                FunctionItem functionItem = new FunctionItem();
                functionItem.title = "课文视频";
                functionItem.subtitle = "课文场景视频，边看边学";
                functionItem.studyStatus = prefs.getString("ItemStudied" + studyItems.size(), "您还没开始学习。");
                functionItem.actionId = R.id.id_videounit;
                studyItems.add(functionItem);
            }

            if (MainApp.settings.hasExercise != 0) {
                FunctionItem functionItem = new FunctionItem();
                functionItem.title = "单元测验";
                functionItem.subtitle = "单元同步习题，海量题库";
                functionItem.studyStatus = prefs.getString("ItemStudied" + studyItems.size(), "您还没开始学习。");
                functionItem.actionId = R.id.id_ceyan;
                studyItems.add(functionItem);
            }

            if (MainApp.settings.hasNotes != 0) {
                FunctionItem functionItem = new FunctionItem();
                functionItem.title = "学霸笔记";
                functionItem.subtitle = "详细重点难点，学霸记录";
                functionItem.studyStatus = prefs.getString("ItemStudied" + studyItems.size(), "您还没开始学习。");
                functionItem.actionId = R.id.id_noteunit;
                studyItems.add(functionItem);
            }
        }

        // Makes the grid query getCount and getView again against the rebuilt list.
        functionAdapter.notifyDataSetChanged();

        // The games, word book and exercise tiles follow hasGame, hasWord and hasExercise; the AI
        // and dictionary tiles are not changed here.
        if(gamesLayout != null) {
            if(MainApp.settings.hasGame != 0) {
                gamesLayout.setVisibility(View.VISIBLE);
            } else {
                gamesLayout.setVisibility(View.GONE);
            }
        }

        if(wordBookLayout != null) {
            if(MainApp.settings.hasWord != 0) {
                wordBookLayout.setVisibility(View.VISIBLE);
            } else {
                wordBookLayout.setVisibility(View.GONE);
            }
        }

        if(exerBookLayout != null) {
            if(MainApp.settings.hasExercise != 0) {
                exerBookLayout.setVisibility(View.VISIBLE);
            } else {
                exerBookLayout.setVisibility(View.GONE);
            }
        }

        // This lookup is not guarded by the rootView check used in onViewCreated.
        Button goSelectBtn = rootView.findViewById(R.id.btGoSelectBook);

        // The button shows only when no group is selected but a lesson id exists. The listener
        // checks selectedLessonId again at click time; if it is no longer positive, it shows a
        // toast and exits the app.
        if(MainApp.settings.selectedGroupId == 0 && MainApp.settings.selectedLessonId > 0) {
            goSelectBtn.setVisibility(View.VISIBLE);
            goSelectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(MainApp.settings.selectedLessonId > 0) {
                        activity.navController.navigate(R.id.id_selectBook, null, null);
                    } else {
                        Toast.makeText(activity, "用户信息丢失，请重新打开App。", Toast.LENGTH_LONG).show();
                        MainApp.exitApp();
                    }
                }
            });
        } else {
            goSelectBtn.setVisibility(View.GONE);
        }
    }

    /**
     * One grid cell; actionId is the navigation destination passed to navController.navigate when
     * the cell is tapped.
     */
    public static class FunctionItem {
        public String title;
        public String subtitle;
        public String studyStatus;
        public int actionId;
    }

    public class FunctionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads studyItems live, so the count matches the list only after refreshFunctionList
            // has called notifyDataSetChanged.
            return studyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when no recycled view is offered and caches the four child views in
            // the tag; recycled views reuse that holder and skip the findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_function, parent, false);

                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.subtitleView = convertView.findViewById(R.id.tvSubtitle);
                holder.statusView = convertView.findViewById(R.id.tvStudy);
                holder.iconView = convertView.findViewById(R.id.ivIcon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FunctionItem item = studyItems.get(position);
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.subtitle);
            holder.statusView.setText(item.studyStatus);

            // 按位置循环选取背景图，图标随机选取
            int imgIndex = position % backgroundImages.length;
            holder.titleView.setBackgroundResource(backgroundImages[imgIndex]);

            Random rand = new Random();
            int randomIndex = rand.nextInt(iconResources.length);
            holder.iconView.setImageResource(iconResources[randomIndex]);

            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView statusView;
            public ImageView iconView;
        }
    }

    public static final int[] backgroundImages = {
            R.drawable.img_bg_item01,
            R.drawable.img_bg_item02,
            R.drawable.img_bg_item03,
            R.drawable.img_bg_item04,
            R.drawable.img_bg_item05,
            R.drawable.img_bg_item06,
            R.drawable.img_bg_item07,
            R.drawable.img_bg_item08,
            R.drawable.img_bg_item09,
            R.drawable.img_bg_item10,
            R.drawable.img_bg_item11
    };

    public static final int[] iconResources = {
            R.drawable.icon_main_item01, R.drawable.icon_main_item02, R.drawable.icon_main_item03,
            R.drawable.icon_main_item04, R.drawable.icon_main_item05, R.drawable.icon_main_item06,
            R.drawable.icon_main_item07, R.drawable.icon_main_item08, R.drawable.icon_main_item09,
            R.drawable.icon_main_item10, R.drawable.icon_main_item11, R.drawable.icon_main_item12,
            R.drawable.icon_main_item13, R.drawable.icon_main_item14, R.drawable.icon_main_item15,
            R.drawable.icon_main_item16, R.drawable.icon_main_item17
    };

    /**
     * Keeps the indicator in step with the pager. During a drag it gets the page and the
     * fractional offset; on selection the offset is reset to 0 so the dot settles on the chosen
     * page.
     */
    public class BannerPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            bannerIndicator.position = position;
            bannerIndicator.positionOffset = positionOffset;
            bannerIndicator.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            bannerIndicator.position = position;
            bannerIndicator.positionOffset = 0f;
            bannerIndicator.invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The pages are the prebuilt ImageViews. instantiateItem adds the view and returns it as the
     * page key, so isViewFromObject can compare by identity. destroyItem removes that same view,
     * so views are reused, never recreated.
     */
    public class BannerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(bannerViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(bannerViews.get(position));
            return bannerViews.get(position);
        }
    }

    public class FunctionClickListener implements AdapterView.OnItemClickListener {
        // 格子点击事件
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid position equals the studyItems index because the adapter maps positions one
            // to one.
            FunctionItem item = studyItems.get(position);

            if (item == null) return;

            // Unlike the tiles, the click sound plays only after the purchase check passes.
            if(MainApp.settings.selectedGroupId == 0) {
                PurchaseDialog activationDialog = new PurchaseDialog(activity);
                activationDialog.show();
                return;
            }

            // The position is stored on the activity before navigating; no arguments bundle is
            // passed.
            activity.selectedIndex = position;
            activity.playClickSound();
            activity.navController.navigate(item.actionId, null, null);
        }
    }
}
