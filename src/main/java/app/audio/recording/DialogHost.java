/*
 * Shows a list of image pages in a full-screen dialog with a page counter and close and save
 * buttons. The constructor inflates the layout, builds the dialog without showing it, and gives
 * each listener a reference to this host, whose public fields they read. ImagePagerAdapter pages
 * through a view list it shares with its owner and rebuilds every page on each data change,
 * closing the dialog once the list is empty. SaveCallback runs after a permission request and
 * writes one bitmap as a PNG, adds it to the system gallery and asks for a media scan.
 */
package app.audio.recording;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 图片查看器
 */
public class DialogHost {
  public Dialog dialog;
  public List<Bitmap> bitmaps;
  /**
   * Its size is the total that PageChangeListener shows in the counter text.
   */
  public List<View> pageViews;
  public final Activity activity;
  public ViewPager pager;
  public TextView countView;
  public int currentIndex;

  public DialogHost(Activity activity) {
    this.activity = activity;
    RelativeLayout layout = (RelativeLayout) View.inflate(activity, R.layout.dialog_scale_image, null);
    ImageView ivClose = layout.findViewById(R.id.scale_image_close);
    ImageView ivSave = layout.findViewById(R.id.scale_image_save);
    countView = layout.findViewById(R.id.scale_image_count);
    pager = layout.findViewById(R.id.scale_image_view_pager);
    dialog = new Dialog(activity, R.style.Dialog_Fullscreen);
    dialog.setContentView(layout);
    // 监听事件
    ivClose.setOnClickListener(new DismissClickListener(this));
    ivSave.setOnClickListener(new ImageSaveClickListener(this));
    pager.addOnPageChangeListener(new PageChangeListener(this));
  }

  /**
   * 权限回调
   */
  public class SaveCallback implements BaseActivity.PermissionCallback {

    public Bitmap bitmap;

    public SaveCallback(Bitmap bitmap) {
      this.bitmap = bitmap;
    }

    @Override
    public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
      Bitmap bitmap = this.bitmap;
      File imageDir;
      // From API 24 the app's own external pictures folder is used; older versions use a
      // TranslateIMG folder under the shared storage root.
      if (Build.VERSION.SDK_INT >= 24) {
        imageDir = activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      } else {
        imageDir = new File(Environment.getExternalStorageDirectory(), "TranslateIMG");
      }
      // getExternalFilesDir returns null when storage is unavailable, and then nothing is written
      // or scanned.
      if (imageDir != null) {
        if (!imageDir.exists()) {
          // mkdir creates only the last folder; if it fails, the save ends quietly.
          if (!imageDir.mkdir()) {
            return;
          }
        }
        String name = System.currentTimeMillis() + ".png";
        File file = new File(imageDir, name);
        try {
          FileOutputStream fos = new FileOutputStream(file);
          // The inner finally closes the stream even when compress throws; PNG is lossless, so the
          // quality of 100 has no effect.
          try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
          } finally {
            fos.close();
          }
          // 把文件插入到系统图库
          String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(),
              name, null);
          // insertImage adds the file to the gallery and returns null on failure, in which case no
          // message is shown.
          if (url != null) {
            // 提示用户
            Snackbar.make(pager, "图片保存成功", Snackbar.LENGTH_SHORT).show();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        // 最后通知图库更新
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
      }
    }
  }

  /* 图片查看器 */
  public static class ImagePagerAdapter extends PagerAdapter {
    public final List<View> views;
    public final Dialog dialog;

    public ImagePagerAdapter(List<View> views, Dialog dialog) {
      this.views = views;
      this.dialog = dialog;
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
      return view == object;
    }

    @Override
    public int getCount() {
      return views.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
      // 全部删除后，关闭 dialog
      if (position == 0 && views.size() == 0) {
        dialog.dismiss();
        return;
      }
      // If the list has shrunk so that position points past its end, position is clamped to the
      // last index.
      if (position == views.size()) {
        position--;
      }
      container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
      // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, which is how
      // removals from views reach destroyItem.
      return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
      // The list's own view is added and returned as the page key, which isViewFromObject compares
      // by identity.
      container.addView(views.get(position));
      return views.get(position);
    }
  }
}
