/*
 * Full-screen activity that plays the card-change animation over a home-screen widget. onCreate
 * reads the widget id, the widget's screen bounds and two cards from the launching intent,
 * inflates both cards, and positions its frame over the widget. onStart asks WidgetService to hide
 * the card. A START_ANIMATION broadcast then runs startAnimation, and when the watched animation
 * ends, requestNextCard hands the next card back to the service. A FINISH_ACTIVITY broadcast tears
 * the activity down through ActivityFinisher.
 */
package com.jalrenix.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.animation.FlipAnimation;
import com.jalrenix.widget.util.Logger;

public class WidgetAnimationActivity extends Activity {

    /**
     * These layers are looked up only when the next card number is 0 and stay null otherwise.
     */
    RelativeLayout secondLayer;
    RelativeLayout thirdLayer;
    RelativeLayout fourthLayer;

    /**
     * Package-private fields, because ActivityFinisher nulls them and AnimationReceiver posts on
     * the handler.
     */
    WidgetCard currentCard;
    WidgetCard nextCard;
    Handler handler = new Handler();
    Animation disappearAnimation;
    Animation appearAnimation;
    Animation firstLayerAnimation;
    Animation secondLayerAnimation;
    Animation clockAnimation;

    private AnimationEndListener animationListener = new AnimationEndListener(this);
    private AnimationReceiver animationReceiver = new AnimationReceiver(this);

    private int nextCardNumber;
    private View currentView;
    private View nextView;
    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose("WidgetAnimationActivity.onCreate() called");
        getWindow().setFormat(PixelFormat.RGBA_8888);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; a missing widget id falls back to
        // INVALID_APPWIDGET_ID.
        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Source bounds are the widget's screen rectangle and must be present, since they are
        // dereferenced here and in the margin math.
        Rect item = getIntent().getSourceBounds();
        Logger.verbose(String.format("\tWidgetCard position: top=%d, bottom=%d, left=%d, right=%d",
                item.top, item.bottom, item.left, item.right));
        nextCardNumber = extras.getInt("com.jalrenix.widget.NEXT_CARD_NUM");
        // Both cards must be present, since their views are inflated right below.
        currentCard = extras.getParcelable("com.jalrenix.widget.CURRENT_CARD");
        nextCard = extras.getParcelable("com.jalrenix.widget.NEXT_CARD");

        setContentView(R.layout.widget_frame);
        ((ImageView)findViewById(R.id.bottom_img)).setImageResource(R.drawable.tapped_zone_down);

        RelativeLayout slides = (RelativeLayout) findViewById(R.id.slides);
        // RemoteViews.apply inflates each card's remote layout into a real view tree, using slides
        // as the parent.
        currentView = currentCard.getViews().apply(this, slides);
        nextView = nextCard.getViews().apply(this, slides);

        // The next view is added last, so bringToFront is needed later to put the current card on
        // top.
        slides.addView(currentView);
        slides.addView(nextView);

        ImageView tabImg = (ImageView) findViewById(R.id.tab);
        ImageView shadowImg = (ImageView) findViewById(R.id.shadow);
        tabImg.setVisibility(View.INVISIBLE);
        shadowImg.setVisibility(View.INVISIBLE);

        if(nextCardNumber == 0) {
            secondLayer = (RelativeLayout) findViewById(R.id.second_layer);
            thirdLayer = (RelativeLayout) findViewById(R.id.third_layer);
            fourthLayer = (RelativeLayout) findViewById(R.id.fourth_layer);
        }

        WindowManager wm =  (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The margins place the frame over the widget, for example on a 720×1280 screen with
        // bounds left 40, right 680 and bottom 1000, the margins come out as bottom 280, left 40
        // and right 40.
        int yCoord = metrics.heightPixels - item.bottom;
        int xCoordLeft = item.left;
        int xCoordRight = metrics.widthPixels - item.right;

        View parent = findViewById(R.id.widget_frame);
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) parent.getLayoutParams();
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = yCoord;
        lp.leftMargin = xCoordLeft;
        lp.rightMargin = xCoordRight;
        parent.setLayoutParams(lp);

        currentView.setVisibility(View.VISIBLE);
        currentView.bringToFront();
        nextView.setVisibility(View.INVISIBLE);
        // The cast requires the disappearance resource to load as an AnimationSet, since the flip
        // rotation is added to it below.
        disappearAnimation = (AnimationSet)AnimationUtils.loadAnimation(this, R.anim.disappearance);
        Animation rotate = new FlipAnimation(0, 0.0f, 90.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        // The flip gets the set's loaded duration, so it spans the same time as the disappearance
        // animation.
        rotate.setDuration(disappearAnimation.getDuration());
        ((AnimationSet)disappearAnimation).addAnimation(rotate);
        appearAnimation = AnimationUtils.loadAnimation(this, R.anim.appearance);

        // For card 0 the clock animation's end triggers the next card; for any other card the
        // appear animation's end does.
        if(nextCardNumber == 0) {
            firstLayerAnimation = AnimationUtils.loadAnimation(this, R.anim.appearance_first_layer);
            secondLayerAnimation = AnimationUtils.loadAnimation(this, R.anim.appearance_second_layer);
            clockAnimation = AnimationUtils.loadAnimation(this, R.anim.appearance_clock);
            clockAnimation.setAnimationListener(animationListener);
        } else {
            appearAnimation.setAnimationListener(animationListener);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalrenix.widget.START_ANIMATION");
        intentFilter.addAction("com.jalrenix.widget.FINISH_ACTIVITY");
        // Registered here and unregistered in onDestroy, so both broadcasts reach the activity
        // only while it exists.
        registerReceiver(animationReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.verbose("WidgetAnimationActivity.onStart() called");
        Intent updateIntent = new Intent(this, WidgetService.class);
        updateIntent.setAction("com.jalrenix.widget.HIDE_CARD");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // HIDE_CARD reaches the service 100 ms after onStart, through ServiceStarter on the
        // handler.
        handler.postDelayed(new ServiceStarter(this, updateIntent), 100);
    }

    @Override
    protected void onDestroy() {
        Logger.verbose("WidgetAnimationActivity.onDestroy() called");
        unregisterReceiver(animationReceiver);
        super.onDestroy();
    }

    /**
     * Leaving out super keeps the Back key from finishing the activity.
     */
    @Override
    public void onBackPressed() {
        //Back press is ignored.
    }

    public final void startAnimation() {
        Logger.verbose("WidgetAnimationActivity.startAnimation() called");
        // Without a current view, no animation runs and the next card is requested at once.
        if (currentView != null) {
            currentView.startAnimation(disappearAnimation);
            // Both branches animate the next view in; card 0 also animates the three layers, with
            // the clock animation on the fourth layer.
            if(nextCardNumber == 0) {
                nextView.startAnimation(appearAnimation);
                secondLayer.startAnimation(firstLayerAnimation);
                thirdLayer.startAnimation(secondLayerAnimation);
                fourthLayer.startAnimation(clockAnimation);
            } else {
                nextView.startAnimation(appearAnimation);
            }
        } else {
            requestNextCard();
        }
    }

    /**
     * Sends NEXT_CARD to the service, carrying this widget's id and the parcelled next card.
     */
    final void requestNextCard() {
        Logger.verbose("AssistAnimationListener.sendEndAnimationListener()");
        Intent updateIntent = new Intent(this, WidgetService.class);
        updateIntent.setAction("com.jalrenix.widget.NEXT_CARD");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        updateIntent.putExtra("com.jalrenix.widget.NEXT_CARD", nextCard);
        startService(updateIntent);
    }
}
