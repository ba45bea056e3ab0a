/*
 * Keeps the dialog's counter in step with the pager as "current/total", where the total is the
 * size of the host's pageViews.
 */
package app.audio.recording;

import androidx.viewpager.widget.ViewPager;

public class PageChangeListener implements ViewPager.OnPageChangeListener {
  public final DialogHost owner;

  public PageChangeListener(DialogHost owner) {
    this.owner = owner;
  }

  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  public void onPageSelected(int position) {
    // Positions are 0-based: page 2 of 5 shows 3/5.
    owner.countView.setText((position + 1) + "/" + owner.pageViews.size());
  }

  public void onPageScrollStateChanged(int state) {
  }
}
