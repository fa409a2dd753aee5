/*
 * Shows a full-screen share panel over a bitmap passed in the intent, with a label, a close button
 * and five share targets in two rows. onCreate builds the target views invisible and records each
 * one's final offset in points. onResume then animates each view from the bottom centre to its
 * point with staggered delays, and canTouch turns true only when the last one lands. A click on a
 * target passes the intent's text, url, img and body to ShareSDKUtils.shareItem, and quit() plays
 * the movement in reverse and finishes the activity. Activity results are handed to the Tencent
 * SDK.
 */
package com.fenbera.mall.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.fenbera.mall.R;
import com.fenbera.mall.util.ClickUtils;
import com.fenbera.mall.util.ShareSDKUtils;

import java.util.ArrayList;
import java.util.List;

public class MyShareActivity extends AppCompatActivity {

    private FrameLayout bg;
    /**
     * Icons are index-aligned with strs, and the index of a clicked target is also the value
     * passed to shareItem to choose the platform.
     */
    private int[] res = {R.drawable.ic_share_qq,
            R.drawable.ic_share_qzone,
            R.drawable.ic_share_wechat,
            R.drawable.ic_share_sinaweibo,
            R.drawable.ic_share_wechatmoments
    };
    private String[] strs = {"QQ", "QQ空间", "微信", "新浪微博", "朋友圈"};
    /**
     * views and points are parallel lists filled in the same loop, so index i in both refers to
     * the same target.
     */
    private List<View> views = new ArrayList<>();
    private List<ItemPoint> points = new ArrayList<>();
    /**
     * mWidth and mHeight are screen pixels, and itemWidth is one cell, a third of the width.
     */
    private int mWidth, mHeight, itemWidth, mCount = 0;
    private ImageView ivClose;
    private Handler mHandler = new Handler();
    private TextView shareTextView;
    private String mShareText;
    private String mShareUrl;
    private String mShareImg;
    private String mShareBody;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        bg = findViewById(R.id.share_bg);

        Intent intent = getIntent();
        if (intent != null) {
            // The bitmap becomes the panel background; text and url must both be non-empty later
            // for a target click to share anything.
            Bitmap bitmap = intent.getParcelableExtra("bitmap");
            mShareText = intent.getStringExtra("text");
            mShareUrl = intent.getStringExtra("url");
            mShareImg = intent.getStringExtra("img");
            mShareBody = intent.getStringExtra("body");
            bg.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }

        WindowManager manager = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        mWidth = outMetrics.widthPixels;
        mHeight = outMetrics.heightPixels;
        // Example: a 1080x1920 screen gives 360 px cells, and every position below is derived from
        // that cell size.
        itemWidth = mWidth / 3;
        shareTextView = new TextView(this);
        shareTextView.setText("分享到：");
        shareTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        shareTextView.setTextColor(Color.BLACK);
        // The label sits a quarter cell above the first row; on 1080x1920 the label is at
        // y=960-360-180=420 and the row is at 510.
        shareTextView.setY(mHeight / 2 - itemWidth - itemWidth / 2);
        shareTextView.setX(itemWidth / 8);
        ViewGroup.LayoutParams tvParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shareTextView.setLayoutParams(tvParams);
        bg.addView(shareTextView);


        ivClose = new ImageView(this);
        ivClose.setTag("close");
        ViewGroup.LayoutParams ivParams = new ViewGroup.LayoutParams(itemWidth / 2, itemWidth / 2);
        ivClose.setLayoutParams(ivParams);
        ivClose.setImageResource(R.drawable.ic_share_close);
        // The padding of an eighth of a cell shrinks the icon inside its half-cell box.
        ivClose.setPadding(itemWidth / 8, itemWidth / 8, itemWidth / 8, itemWidth / 8);
        // On 1080x1920 the button is at y=1920-360-180=1380 and x=(1080-180)/2=450, which centres
        // it horizontally.
        ivClose.setY(mHeight - itemWidth - itemWidth / 2);
        ivClose.setX((mWidth - itemWidth / 2) / 2);
        ivClose.setOnClickListener(clickLis);
        bg.addView(ivClose);

        for (int i = 0; i < res.length; i++) {
            View view = View.inflate(this, R.layout.share_item, null);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemWidth);
            float x = 0, y = 0;
            // Cases 0 to 2 form the top row and cases 3 and 4 a second row three quarters of a
            // cell lower; on 1080 width the x values are 36, 360 and 684. The y values use integer
            // arithmetic before being stored as floats.
            switch (i) {
                case 0:
                    y = mHeight / 2 - itemWidth - itemWidth / 4;
                    x = itemWidth / 10f;
                    break;
                case 1:
                    y = mHeight / 2 - itemWidth - itemWidth / 4;
                    x = itemWidth;
                    break;
                case 2:
                    y = mHeight / 2 - itemWidth - itemWidth / 4;
                    x = 2 * itemWidth - itemWidth / 10;
                    break;
                case 3:
                    y = mHeight / 2 - itemWidth / 2;
                    x = itemWidth / 10f;
                    break;
                case 4:
                    y = mHeight / 2 - itemWidth / 2;
                    x = itemWidth;
                    break;
                default:
                    break;
            }
            view.setLayoutParams(layoutParams);
            points.add(new ItemPoint(x, y));
            ImageView iv = view.findViewById(R.id.share_iv);
            TextView tv = view.findViewById(R.id.share_tv);
            iv.setImageResource(res[i]);
            tv.setText(strs[i]);
            // Views stay hidden until their own entrance animation starts, because its
            // onAnimationStart makes them visible.
            view.setVisibility(View.INVISIBLE);
            view.setOnClickListener(clickLis);
            views.add(view);
            bg.addView(view);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the entrance animation replays whenever the activity comes back
        // to the foreground.
        for (int i = 0; i < points.size(); i++) {
            moveView(views.get(i), points.get(i), i);
        }
    }

    /**
     * Gates clicks and the back key; it is set true when the last entrance animation ends and
     * false when the close animations begin.
     */
    private boolean canTouch = false;
    private View.OnClickListener clickLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (canTouch) {
                // The clicked view is found by identity, and its index picks the platform.
                for (int i = 0; i < views.size(); i++) {
                    if (v == views.get(i)) {
                        if (!TextUtils.isEmpty(mShareText) && !TextUtils.isEmpty(mShareUrl)) {
                            // A fast repeat click returns before sharing or quitting.
                            if (ClickUtils.isFastClick()) return;
                            ShareSDKUtils.shareItem(MyShareActivity.this, mShareText, mShareUrl, mShareImg,mShareBody, i);
                            // Index 0 (QQ) leaves the panel open after sharing; every other target
                            // starts the exit animation straight away.
                            if (i != 0) {
                                quit();
                            }
                        }
                    }
                }
                if (ivClose == v) {
                    quit();
                }
            }
        }
    };

    private void moveView(final View view, ItemPoint point, final int count) {
        // Each view starts at the bottom edge (translationY = mHeight) and at the horizontal
        // centre, which is x=(1080-360)/2=360 on a 1080 screen.
        PropertyValuesHolder valuesHolder1 = PropertyValuesHolder.ofFloat("translationY", mHeight, point.y);
        PropertyValuesHolder valuesHolder2 = PropertyValuesHolder.ofFloat("translationX", (mWidth - itemWidth) / 2, point.x);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, valuesHolder1, valuesHolder2);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (count == points.size() - 1) {
                    canTouch = true;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.setInterpolator(new AnticipateOvershootInterpolator(2.0f,0.9f));
        // Views start 100 ms apart, so with 750 ms each, index 4 ends last at 1150 ms; this is why
        // only count == points.size()-1 enables touch.
        objectAnimator.setStartDelay(count * 100);
        objectAnimator.setDuration(750);
        objectAnimator.start();
    }

    private void closeAnimation(final View view, ItemPoint point, final int count) {
        // Reverses moveView, sending the view from its point back to the bottom centre.
        PropertyValuesHolder pp1 = PropertyValuesHolder.ofFloat("translationY", point.y, mHeight);
        PropertyValuesHolder pp2 = PropertyValuesHolder.ofFloat("translationX", point.x, (mWidth - itemWidth) / 2);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, pp1, pp2);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Clearing canTouch as exiting begins keeps a second tap or back press from
                // starting quit again.
                canTouch = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only index points.size()-2 (3 with five targets) finishes the activity; with a
                // 100 ms stagger and 500 ms duration it ends at 800 ms, while index 4 ends at 900
                // ms.
                if (count == points.size() - 2) {
                    finish();
                    overridePendingTransition(R.anim.ap2, R.anim.ap1);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.setInterpolator(new AnticipateOvershootInterpolator(2.0f,0.9f));
        objectAnimator.setStartDelay(count * 100);
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    private void quit() {
        // Iteration order does not affect timing, because each delay depends only on the index.
        for (int i = points.size() - 1; i >= 0; i--) {
            closeAnimation(views.get(i), points.get(i), i);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until the entrance has finished and after exiting has begun.
        if (canTouch) {
            quit();
        }
    }

    /**
     * Final translationX and translationY of one target, in pixels.
     */
    private class ItemPoint {
        public float x;
        public float y;

        public ItemPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to the Tencent SDK; this listener does nothing on complete, error or
        // cancel.
        Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener() {
            @Override
            public void onComplete(Object o) {
            }

            @Override
            public void onError(UiError uiError) {
            }

            @Override
            public void onCancel() {
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }
}
