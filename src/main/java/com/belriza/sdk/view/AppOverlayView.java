/*
 * Base full-screen translucent overlay whose backdrop and text color follow the campaign's preroll
 * overlay style: "dark" gives a dark backdrop with white text, and any other value gives a light
 * backdrop with black text. The constructor does not build children; subclasses call
 * createSubviews to add the vertical mContainer and use createButtonDrawable and getTextColor for
 * styling. All touches are consumed so views underneath receive none.
 */
package com.belriza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

/**
 * Base overlay view, styled from the campaign info.
 */
public class AppOverlayView extends LinearLayout {

    protected static final String DARK_STYLE = "dark";

    protected LinearLayout mContainer;
    protected CampaignInfo mCampaignInfo;
    protected AppInfo mAppInfo;

    private DisplayMetrics mMetrics;

    public AppOverlayView(Context context) {
        super( context );
        // Only the three-argument constructor is usable, since styling needs the campaign info.
        throw new IllegalArgumentException("not implemented");
    }

    public AppOverlayView(Context context,CampaignInfo info,AppInfo appinfo) {
        super( context );

        this.mCampaignInfo = info;
        this.mAppInfo = appinfo;

        setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT ) );
        setGravity(Gravity.CENTER);

        // Comparing from the constant makes a null style fall to the light theme, but a null
        // mCampaignInfo throws.
        boolean darkStyle = DARK_STYLE.equals(mCampaignInfo.getPrerollOverlayStyle());

        setBackgroundColor( Color.parseColor( darkStyle ? "#7F000000" : "#A5FFFFFF" ) );
    }

    /** helpers **/
    protected Drawable createButtonDrawable(){
        StateListDrawable btd = new StateListDrawable();
        GradientDrawable oval = new GradientDrawable();
        oval.setCornerRadius( dpToPixels(3f) );
        oval.setColor( Color.parseColor( "#DD6DCD50" ) );
        GradientDrawable ovalPressed = new GradientDrawable();
        ovalPressed.setCornerRadius( dpToPixels(3f) );
        ovalPressed.setColor( Color.parseColor( "#DD539440" ) );
        // The pressed state is added before the wildcard because the first matching state wins; in
        // the other order the wildcard would always match.
        btd.addState(new int[] { android.R.attr.state_pressed }, ovalPressed );
        btd.addState(StateSet.WILD_CARD, oval);
        return btd;
    }

    /**
     * Not called by the constructor; subclasses must call it before using mContainer.
     */
    protected void createSubviews() {

        mContainer = new LinearLayout( getContext() );
        mContainer.setOrientation( VERTICAL );
        addView( mContainer );
    }

    protected int dpToPixels(float f) {
        if ( mMetrics == null ) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }
        return (int) (f * mMetrics.density + 0.5f);
    }

    protected int getTextColor(){
        return DARK_STYLE.equals(mCampaignInfo.getPrerollOverlayStyle()) ? Color.WHITE : Color.BLACK;
    }

    /**
     * Absorb touches, nothing specific is being touched here.
     * @param ev touch event
     * @return true to consume the event
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        // Returns true whatever super returns, so this overlay always consumes the touch.
        return true;
    }
}
