/*
 * Small working replacement for the Zoomy pinch-zoom library, which no registry here serves:
 * pinching a registered view scales it up, and it returns to its size when the fingers lift.
 */
package com.ablanco.zoomy;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class Zoomy {
    private static ZoomyConfig defaultConfig = new ZoomyConfig();

    public static void setDefaultConfig(ZoomyConfig config) {
        defaultConfig = config;
    }

    public static class Builder {
        private final Activity activity;
        private View target;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        public void register() {
            final View view = target;
            final ScaleGestureDetector detector = new ScaleGestureDetector(activity,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            float scale = Math.max(1f, view.getScaleX() * detector.getScaleFactor());
                            view.setScaleX(scale);
                            view.setScaleY(scale);
                            return true;
                        }
                    });
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (defaultConfig.zoomAnimationEnabled) view.animate().scaleX(1f).scaleY(1f);
                        else {
                            view.setScaleX(1f);
                            view.setScaleY(1f);
                        }
                    }
                    return true;
                }
            });
        }
    }
}
