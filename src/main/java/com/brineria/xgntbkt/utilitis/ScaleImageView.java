/*
 * Shows a list of bitmaps in a full-screen dialog pager with an n/total counter, a close icon, and
 * a save icon that writes the current page's bitmap to the gallery. The constructor inflates the
 * layout and wires the listeners through init. Callers then call setFiles with the bitmaps and a
 * start index, and then create, which builds one zoomable page per bitmap and shows the dialog.
 * Below Android Q, saving goes through a permission request on MainActivity, then a file write and
 * a MediaStore insert. On Q and later it writes through a pending MediaStore entry.
 */
package com.brineria.xgntbkt.utilitis;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ScaleImageView {
  private final Activity activity;
  private Dialog dialog;
  private ViewPager viewPager;
  private TextView imageCount;
  /**
   * Holds the bitmaps given to setFiles. The save button reads it by the pager's current index, so
   * it must be filled before create or any save tap.
   */
  private List<Bitmap> bmps;
  /**
   * Holds the page views built in create, one per bitmap. The adapter keeps a reference to this
   * same list, so pages added after the adapter is made are still counted.
   */
  private List<View> views;
  private int startPosition;

  public ScaleImageView(Activity activity){
    this.activity = activity;
    this.init();

  }

  /**
   * Callback passed to MainActivity.askPermissions. It keeps the bitmap chosen at tap time so that
   * the write can run once the permission result arrives, and it hands that bitmap to goWriteImg.
   */
  public class ReadWritePermission implements BaseActivity.PermissionCallback{
    public Bitmap f_bmp;

    public ReadWritePermission(Bitmap p_bmp) {
      f_bmp = p_bmp;
    }

    @Override
    public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
      goWriteImg(f_bmp);
    }
  }

  //向相册里写，保存为文件
  private void goWriteImg(Bitmap pic) {
    File pictureFolder  ;
    // From Android N the picture goes into the app's own external Pictures folder; older versions
    // use a TranslateIMG folder at the storage root.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
      pictureFolder = activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }
    else
    {
      pictureFolder = new File(Environment.getExternalStorageDirectory(), "TranslateIMG");
    }

    // getExternalFilesDir can return null when storage is unavailable; then nothing is saved and
    // no message is shown.
    if (pictureFolder == null)
      return;

    if (!pictureFolder.exists()) { //如果不存在，创建新文件夹
      if (!pictureFolder.mkdir())
        return;
    }

    // The file is named from the current time in milliseconds plus .png.
    String pictureName = System.currentTimeMillis() + ".png";

    File picture = new File(pictureFolder, pictureName);
    try {
      try (FileOutputStream fos = new FileOutputStream(picture)) {
        pic.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.flush();
      }
      //图片保存后
      String saveResult = MediaStore.Images.Media.insertImage(activity.getContentResolver(), picture.getAbsolutePath(), pictureName, null);
      // insertImage copies the file into the media store and returns null on failure, so success
      // is reported only for a non-null result.
      if(saveResult != null){  //说明有保存文件名称
        Snackbar.make(viewPager, "图片保存成功", Snackbar.LENGTH_SHORT).show();
      }
    } catch (IOException e) {
      e.printStackTrace();
      Snackbar.make(viewPager, "图片保存失败", Snackbar.LENGTH_SHORT).show();
      // On a write error the method returns before the media-scan broadcast, so no scan is
      // requested for that file.
      return;
    }
    //通知系统来扫描图片，刷新到媒体库中
    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  Uri.fromFile(picture)));
  }

  private void init(){
    RelativeLayout relativeLayout = (RelativeLayout) View.inflate(activity, R.layout.dialog_scale_image, null);
    ImageView saveImg, closeImg; //两个图标
    saveImg = relativeLayout.findViewById(R.id.scale_image_save);
    closeImg = relativeLayout.findViewById(R.id.scale_image_close);
    imageCount = relativeLayout.findViewById(R.id.scale_image_count);
    viewPager = relativeLayout.findViewById(R.id.scale_image_view_pager);
    dialog = new Dialog(activity, R.style.Dialog_Fullscreen); //新建一个全屏幕的Dialog
    dialog.setContentView(relativeLayout);
    closeImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    saveImg.setOnClickListener(new View.OnClickListener() { //保存照片
      @Override
      public void onClick(View view) {
        // Takes the bitmap that matches the visible page, so index i of bmps must line up with
        // page i.
        Bitmap curBitmap = bmps.get(viewPager.getCurrentItem());
        // Below Android Q the activity must be a MainActivity, because the request goes through
        // its askPermissions with request code 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
          ((MainActivity) activity).askPermissions(10, new ReadWritePermission(curBitmap), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
          //保存照片名称为：IMG_年月日_时分秒 + 4位随机字符.png
          SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
          // The name is IMG_, then the local date and time as yyyyMMdd_HHmmss, then the result of
          // MathTools.getNumSmallLetter(4), then .png.
          String imgName = "IMG_" + sf.format(new Date()) + MathTools.getNumSmallLetter(4) + ".png" ;
          // A success message appears only when the method returns true; a false result shows
          // nothing.
          if (saveImageWithAndroidQ(activity, curBitmap, imgName)){
            Snackbar.make(viewPager, "图片保存成功", Snackbar.LENGTH_SHORT).show();
          }
        }
      }
    });

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i1) {

      }

      @Override
      public void onPageSelected(int i) {
        // Page indexes start at 0, so selecting index 2 of 5 pages shows 3/5.
        String count = (i+1) + "/" + views.size();
        imageCount.setText(count);
      }

      @Override
      public void onPageScrollStateChanged(int i) {

      }
    });
  }

  //安卓10版本后的保存方式
  private boolean saveImageWithAndroidQ(Context context, Bitmap bitmap, String fileName) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
      return false;
    }else{
      ContentValues values = new ContentValues();
      //设置参数
      values.put(MediaStore.Images.Media.DESCRIPTION, "translate picture");
      values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
      // IS_PENDING 1 marks the new gallery entry as in progress while its bytes are written.
      values.put(MediaStore.Images.Media.IS_PENDING, 1);
      values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

      Uri uri = null;
      ContentResolver resolver = context.getContentResolver();
      Uri insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      // insert creates the entry under Pictures and returns its Uri. When it returns null, nothing
      // is written and the method returns false.
      uri = resolver.insert(insertUri, values);
      if (uri == null){
        return false;
      }
      boolean saved = true;
      try{
        //通过字节流的方法保存
        ByteArrayOutputStream inputStream = new ByteArrayOutputStream();
          //将图片转换为字节数组,
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, inputStream);
          //将字节数组放进字节数组输入流
          InputStream input = new ByteArrayInputStream(inputStream.toByteArray());
          //初始化写文件流
          try (OutputStream outputStream = resolver.openOutputStream(uri)) {
          // When openOutputStream returns null, no bytes are written and saved stays true.
          if (outputStream != null) {
            //缓冲
            byte[] buffer = new byte[4096];
            int byteCount;
            //输出
            while ((byteCount = input.read(buffer)) != -1) {
              // Copies the PNG bytes in 4096-byte chunks until read returns -1.
              outputStream.write(buffer, 0, byteCount);
            }
            outputStream.flush();
            input.close();
          }
          }
        } catch (IOException e) {
          // After an IOException, control still falls through to the update below, so the entry
          // leaves the pending state either way.
          saved = false;
        }
        values.clear();
        // The values are cleared first so that this update changes only the pending flag, back to
        // 0.
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return saved;
      }
  }

  public void create(){
    dialog.show();
    // A fresh list is made on each call, so calling create again rebuilds the pages from the
    // current bmps.
    views = new ArrayList<>();// 将要分页显示的View装入数组中
    MyPagerAdapter adapter = new MyPagerAdapter(views, dialog);
    //加载所有子图片的view【也就是所有子图片】
    for(Bitmap bmp: bmps){
      FrameLayout frameLayout = (FrameLayout) View.inflate(activity, R.layout.item_scale_img, null);
      ZoomImageView sImg = frameLayout.findViewById(R.id.scale_image_view);  //child实际图片
      sImg.setImageBitmap(bmp);
      views.add(frameLayout);
      viewPager.setAdapter(adapter);
    }
    // Jumps to the start index from setFiles once the pages exist.
    viewPager.setCurrentItem(startPosition);
  }

  public void setFiles(List<Bitmap> paraBitmaps, int startPosition) {
    // The list is created on first use and reused afterwards. Its contents are replaced with the
    // caller's bitmaps, so later changes to the paraBitmaps list itself do not reach it.
    if(bmps == null){
      bmps = new LinkedList<>();
    }else {
      bmps.clear();
    }
    bmps.addAll(paraBitmaps);
    this.startPosition = startPosition;
    // Sets the counter for the start page; startPosition 0 with 4 bitmaps gives 1/4.
    String count = (startPosition+1) + "/" + paraBitmaps.size();
    imageCount.setText(count);
  }

  /**
   * Pager adapter over an existing view list, where each page object is the view itself.
   */
  public static class MyPagerAdapter extends PagerAdapter {
    private final List<View> views;
    private final Dialog dialog;
    public MyPagerAdapter(List<View> views, Dialog d){
      this.views = views;
      this.dialog = d;
    }
    @Override
    public int getCount() {
      return views.size();
    }

    @Override
    public boolean isViewFromObject(@Nullable View view, @Nullable Object o) {
      // instantiateItem returns the view as the page key, so an identity check is enough.
      return view ==o ;
    }

    @Override
    public int getItemPosition(@Nullable Object object) {
      // POSITION_NONE makes the pager drop and recreate every page whenever notifyDataSetChanged
      // is called.
      return POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @Nullable Object object) {
      // With no views left, position 0 has nothing to remove, so the dialog is closed instead.
      if(position == 0 && views.size() == 0){ //已没有可移除的页面，关闭对话框
        dialog.dismiss();
        return;
      }
      int i;
      // When position equals the list size, the last view is removed instead; with 3 views,
      // position 3 removes index 2.
      if(position == views.size()){
        i = position - 1;
      }else{
        i = position;
      }
      container.removeView(views.get(i));
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      container.addView(views.get(position));
      return views.get(position);
    }
  }
}
