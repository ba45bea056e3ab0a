package listeners;

import android.content.Intent;
import android.view.View;

import com.brineria.xgntbkt.columns.letter.LetterInduction;
import com.brineria.xgntbkt.columns.pindu.PDMain;
import com.brineria.xgntbkt.columns.video.FilmPlayOnActivity;

/**
 * The full-screen button of the letter video pages (LetterInduction, PDMain): the video goes on in
 * the full-screen player from where it is; the player's result (request 11) is where it stopped.
 */
public class BackButtonListener implements View.OnClickListener {
    private final Object page;

    public BackButtonListener(Object page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        String url;
        String title;
        android.widget.VideoView video;
        android.app.Fragment fragment = (android.app.Fragment) page;
        if (page instanceof LetterInduction) {
            LetterInduction f = (LetterInduction) page;
            url = f.videoPath;
            title = f.currentLetter;
            video = f.videoView;
        } else {
            PDMain f = (PDMain) page;
            url = f.localPath;
            title = f.selectedText;
            video = f.videoView;
        }
        if (url == null) return;
        video.pause();
        Intent intent = new Intent(fragment.getActivity(), FilmPlayOnActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("time", video.getCurrentPosition());
        fragment.startActivityForResult(intent, 11);
    }
}
