/*
 * Plays the selected common problem's video, which is bundled as a raw resource, with the action
 * bar hidden and play-pause and stop controls. The playing flag mirrors the player state and
 * decides the play-pause icon on each tap. When the video ends, it rewinds to the start. For two
 * specific problem ids it also records a shared preference flag and closes the screen.
 */
package co.pellavio.ontracktrackables.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

public class VideoActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private static final String PLAY_PAUSE = "PLAY_PAUSE";
    private static final String STOP = "STOP";

    private VideoView vvVideo;
    /**
     * Set to true when playback starts in onCreate, flipped by each play-pause tap, and set to
     * false by stop and by completion.
     */
    private boolean playing;
    private ImageView ivPlayPause, ivStop;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        getSupportActionBar().hide();

        vvVideo = (VideoView) findViewById(R.id.vv_video);
        int resId = getResources().getIdentifier(OnTrackManager.getInstance().getSelectedCommonProblem().getVideoName(), "raw", getPackageName());
        String fileName = "android.resource://" + getPackageName() + "/" + resId;
        vvVideo.setVideoURI(Uri.parse(fileName));
        vvVideo.setOnCompletionListener(this);
        // Playback starts at once, and playing is set right after to stay in step with it.
        vvVideo.start();
        playing = true;

        ivPlayPause = (ImageView) findViewById(R.id.iv_play_pause);
        ivStop = (ImageView) findViewById(R.id.iv_stop);

        RelativeLayout rlPlayPause = (RelativeLayout) findViewById(R.id.rl_play_pause);
        rlPlayPause.setTag(PLAY_PAUSE);
        rlPlayPause.setOnClickListener(this);

        RelativeLayout rlStop = (RelativeLayout) findViewById(R.id.rl_stop);
        rlStop.setTag(STOP);
        rlStop.setOnClickListener(this);

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
        ivPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play));
        // Rewinding here means the next play tap starts from the beginning.
        vvVideo.seekTo(0);
        // 666 means this is the AM video
        if (OnTrackManager.getInstance().getSelectedCommonProblem().getId() == 666) {
            OnTrackManager.getInstance().setSharedPreference("AM_VIDEO", true);
            finish();
        }
        // 667 means this is the PM video
        else if (OnTrackManager.getInstance().getSelectedCommonProblem().getId() == 667) {
            OnTrackManager.getInstance().setSharedPreference("PM_VIDEO", true);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        String tag = v.getTag().toString();
        if (tag.equals(PLAY_PAUSE)) {
            if (!playing) {
                playing = true;
                ivPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pause));
                vvVideo.start();
            }
            else {
                playing = false;
                ivPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play));
                vvVideo.pause();
            }
        }
        else if (tag.equals(STOP)) {
            // Stop is a pause plus a seek to 0, so the player is kept and the next play tap starts
            // from the beginning.
            playing = false;
            ivPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play));
            vvVideo.pause();
            vvVideo.seekTo(0);
        }
    }
}
