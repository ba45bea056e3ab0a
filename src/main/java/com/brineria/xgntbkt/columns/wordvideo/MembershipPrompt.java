/*
 * Navigates from the word-video list back to the word-video unit page when its view is clicked,
 * using the page activity's navigation controller.
 */
package com.brineria.xgntbkt.columns.wordvideo;

import android.view.View;

import com.brineria.xgntbkt.R;

/** WordvideoList's back arrow: back to the word units. */
public class MembershipPrompt implements View.OnClickListener {
    private final WordvideoList page;

    public MembershipPrompt(WordvideoList page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.activity.navController.navigate(R.id.id_wordvideounit);
    }
}
