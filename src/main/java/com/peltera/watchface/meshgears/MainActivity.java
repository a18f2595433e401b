/*
 * Shows the watch face full-screen in one ImageView and ties its refresh loop to the activity's
 * visibility. onCreate builds the face. onStop ends the refresh and then marks the face hidden.
 * onRestart reverses those two steps in the opposite order.
 */
package com.peltera.watchface.meshgears;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.meshgears.watchface.DrawWatchFace;

/**
 * Shows the watch face on screen, redrawn every updateTime ms while the activity is visible.
 */
public class MainActivity extends Activity {

    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The face is square and sized to the screen's shorter side, so a 480 by 800 display gives
        // a 480-pixel face.
        drawWatchFace = new DrawWatchFace(this, imageView, false,
                Math.min(metrics.widthPixels, metrics.heightPixels));
        drawWatchFace.createWatch();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart only follows an onStop, so the face must be marked visible again before its
        // refresh loop restarts.
        drawWatchFace.onVisibilityChanged(true);
        drawWatchFace.start();
    }

    @Override
    protected void onStop() {
        drawWatchFace.endWatchRefresh();
        drawWatchFace.onVisibilityChanged(false);
        super.onStop();
    }
}
