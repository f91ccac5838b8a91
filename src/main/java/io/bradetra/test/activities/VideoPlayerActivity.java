package io.bradetra.test.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import io.bradetra.test.domain.Training;
import io.bradetra.test.services.RestApiManager;

/**
 * Plays one training video full screen. The link extra is a path under the content server, and the
 * orientation extra is 1 for landscape videos and 0 for portrait ones.
 */
public class VideoPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int orientation = getIntent().getIntExtra("BradeTraVideoPlayerOrientationExtra", Training.VIDEO_ORIENTATION_PORTRAIT);
        setRequestedOrientation(orientation == Training.VIDEO_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(RestApiManager.S3_CONTENT_URL_PREFIX + getIntent().getStringExtra("BradeTraVideoPlayerLinkExtra")));
        setContentView(videoView);
        videoView.start();
    }
}
