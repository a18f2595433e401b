/*
 * Runs the face as a live wallpaper whose engine draws frames on its own Handler loop. Each frame
 * draws the face and places it at the current horizontal centre. The engine's visible flag and a
 * non-null face gate every frame. Because visible starts false, the first onSurfaceChanged builds
 * the face but draws nothing until onVisibilityChanged(true).
 */
package com.peltera.watchface.meshgears.watchface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Live wallpaper: the face inside its frame, redrawn every updateTime ms while visible.
 */
public class WatchFaceWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WatchFaceEngine();
    }

    class WatchFaceEngine extends Engine {

        /**
         * Frames are posted to the thread that created the engine, so draw and the lifecycle
         * callbacks run on the same thread.
         */
        private final Handler handler = new Handler();
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };

        private DrawWatchFace drawWatchFace;
        private SurfaceHolder surfaceHolder;
        private int surfaceWidth;
        private float leftX;
        private boolean visible;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceHolder = holder;
            surfaceWidth = width;
            // Starts centred; onOffsetsChanged later moves the centre by the launcher's pixel
            // offset, for example from 240 to 0 on a 480-wide surface at offset -240.
            leftX = width / 2f;
            // The frame is 1.48 times the face, so the face is sized for the frame to fit the width.
            drawWatchFace = new DrawWatchFace(WatchFaceWallpaperService.this, null, false, (int) (width / 1.48f));
            // Each surface change gets a new face built for the new width, so nothing from the
            // previous size carries over.
            drawWatchFace.resetEverything();
            draw();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The flag must be set before draw, because draw returns at once while it is false.
            this.visible = visible;
            if (visible) {
                draw();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // Used when wallpaperSize is 0: the face scrolls with the home screen.
            leftX = surfaceWidth / 2f + xPixelOffset;
            draw();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // A stopped loop alone is not enough, since a later offset change would call draw
            // again; clearing the flag keeps draw away from a destroyed surface.
            visible = false;
            handler.removeCallbacks(drawRunnable);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            visible = false;
            handler.removeCallbacks(drawRunnable);
            super.onDestroy();
        }

        private void draw() {
            // Dropping any pending frame first means that calls from offset or visibility changes
            // replace the scheduled frame instead of starting a second loop.
            handler.removeCallbacks(drawRunnable);
            if (!visible || drawWatchFace == null) {
                return;
            }
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                try {
                    // The surface keeps its old pixels, so it is cleared to transparent before
                    // each frame.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    drawWatchFace.onDraw();
                    drawWatchFace.setLiveWallpaper(canvas, leftX);
                } finally {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            // The delay is read on every frame, so a changed updateTime takes effect on the next
            // frame; 30 ms is the default.
            handler.postDelayed(drawRunnable, getSharedPreferences("MeshGears_Prefs", Context.MODE_PRIVATE)
                    .getInt("updateTime", 30));
        }
    }
}
