/*
 * Full-screen splash screen. It collects the drawables splash_image_0, splash_image_1 and onward,
 * stopping at the first missing index, then shows each in turn with a fade-in, hold and fade-out
 * animation. Each animation's end listener hides the layout and starts the next index. After the
 * last image, or at once when there are none, splashFinish is set and the subclass's onSplashStop
 * runs. onResume restarts from index 0; once the sequence has finished, each later resume calls
 * onSplashStop again.
 */
package com.quasalin.unitybase.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

// 启动图展示活动，依次播放 splash_image_N 图片
public abstract class OnlineSplashActivity extends Activity {

    // 当前启动页Activity
    protected static Activity activity;
    /**
     * The view that is animated and toggled visible; imageView sits inside it.
     */
    private RelativeLayout layout;
    /**
     * Root view; its background shows while layout is hidden between images.
     */
    private FrameLayout frameLayout;
    private ImageView imageView;
    /**
     * splashFinish ends the sequence. inAnimation blocks a second animation, for example when
     * onResume arrives mid-playback.
     */
    private boolean splashFinish, inAnimation = false;
    /**
     * Drawable ids in index order, filled in onCreate.
     */
    private List<Integer> resources = new ArrayList<>();

    // 启动图淡入淡出动画
    private Animation getAnimation() {
        // Timeline: fade in from 0 to 500 ms, hold fully opaque until 1500 ms, then fade out to
        // 2000 ms. AnimationSet(false) lets each child keep its own interpolator.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500L);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1500L);
        fadeOut.setDuration(500L);

        AnimationSet fadeInOut = new AnimationSet(false);
        fadeInOut.addAnimation(fadeIn);
        fadeInOut.addAnimation(fadeOut);
        return fadeInOut;
    }

    public abstract int getBackgroundColor();

    /**
     * Scales the image to cover the screen while keeping its aspect ratio. On a 1080x1920 screen
     * (ratio 1.78), a 1000x1000 image takes the else branch and becomes 1920x1920; a 1000x2000
     * image (ratio 2) becomes 1080x2160. FIT_CENTER then fits the result into the view.
     */
    public static Bitmap getScaledBitmap(Context context,
                                         int id) {
        if (context == null) {
            return null;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        float screenHeight = dm.heightPixels;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, opts);
        float bitmapW = opts.outWidth;
        float bitmapH = opts.outHeight;
        if (bitmapH / bitmapW > screenHeight / screenWidth) {
            screenHeight = screenWidth * bitmapH / bitmapW;
        } else {
            screenWidth = screenHeight * bitmapW / bitmapH;
        }
        return Bitmap.createScaledBitmap(bitmap, ((int) screenWidth), ((int) screenHeight), false);
    }

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window settings must come before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Exposes the current splash activity to other code through the static field.
        activity = this;
        //获取启动图资源**************
        int icount = 0;
        int id;
        // getIdentifier returns 0 for a missing name, which ends the scan. If the drawables are
        // numbered 0, 1 and 3, only 0 and 1 are shown.
        while ((id = this.getResources().getIdentifier("splash_image_" + (icount++), "drawable", this.getPackageName())) != 0) {
            this.resources.add(id);
        }

        // 设置启动图****************************************************
        this.frameLayout = new FrameLayout(this);
        this.frameLayout.setBackgroundColor(this.getBackgroundColor());
        this.layout = new RelativeLayout(this);
        this.layout.setBackgroundColor(this.getBackgroundColor());
        // Starts hidden so nothing shows before the first animation begins.
        this.layout.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.imageView = new ImageView(this);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.layout.addView(this.imageView, imageParams);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        this.frameLayout.addView(this.layout, layoutParams);
        this.setContentView(this.frameLayout, contentParams);
    }

    protected void onResume() {
        super.onResume();
        this.startAnimationFrom(0);
    }

    public abstract void onSplashStop();      // 启动页加载完

    /**
     * Shows image i, or ends the splash when i is past the last id or the sequence is already
     * finished.
     */
    void startAnimationFrom(int i) {
        if (this.resources.size() <= i || this.splashFinish) {
            this.splashFinish = true;
            this.onSplashStop();
            return;
        }
        // While an animation is running, the call is ignored; the running one's listener moves the
        // sequence on.
        if (!this.inAnimation) {
            this.inAnimation = true;

            Bitmap bmp = OnlineSplashActivity.getScaledBitmap(this,
                    this.resources.get(i));
            this.imageView.setImageBitmap(bmp);

            Animation animation = this.getAnimation();

            animation.setAnimationListener(new NextImageListener(this, i));
            this.layout.startAnimation(animation);
            this.layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Remembers the index it animates, so its end moves the sequence to index + 1.
     */
    class NextImageListener implements Animation.AnimationListener {
        private OnlineSplashActivity act = null;
        private int index;

        NextImageListener(OnlineSplashActivity act, int index) {
            this.act = act;
            this.index = index;
        }

        public void onAnimationEnd(Animation animation) {
            // Without fillAfter the view returns to full opacity once the animation ends, so it is
            // hidden first to avoid a flash.
            OnlineSplashActivity.this.layout.setVisibility(View.INVISIBLE);
            // This must be cleared before the next call, or startAnimationFrom would ignore it.
            OnlineSplashActivity.this.inAnimation = false;
            OnlineSplashActivity.this.startAnimationFrom(this.index + 1);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }
}
