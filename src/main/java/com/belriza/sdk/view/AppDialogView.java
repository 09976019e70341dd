/*
 * Builds a dialog layout in code: a dark top bar holding a progress wheel with centered text, an
 * install button and a close button, followed by a weighted VoxelAppView that also hosts a text
 * overlay. The landscape flag given to the constructor drives the whole layout: it makes the root
 * horizontal, turns the top bar into a vertical strip and moves the progress and close controls.
 * Every top-bar control starts hidden, and accessors hand the controls to the caller to show and
 * wire up. setUIRotation stores an angle that setProgress and setOverlayText reuse, but it does
 * not move the overlay itself, which only rotates on the next setOverlayText call.
 */
package com.belriza.sdk.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import static android.widget.RelativeLayout.*;

import com.todddavies.components.progressbar.ProgressWheel;
import com.belriza.sdk.StaticAsset;
import com.belriza.sdk.VoxelAppView;
import com.belriza.sdk.VoxelSDK;
import com.belriza.util.RotationUtils;

import java.io.File;

/**
 * Dialog view hosting the app view and a top bar with progress, install and close controls.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class AppDialogView extends LinearLayout {

    protected static final String TAG = AppDialogView.class.getSimpleName();

    /**
     * Overlay height in dp; it is converted with dpToPixels both when the overlay is created and
     * on every rotateTextOverlay call, so the two stay equal.
     */
    private static final int OVERLAY_HEIGHT = 30;

    /**
     * Lazily filled by dpToPixels on first use, so the constructor does not fetch metrics up
     * front.
     */
    private DisplayMetrics mMetrics;

    private VoxelAppView mVoxelView;

    private TextView mTextOverlay;
    private FrameLayout mProgressContainer;
    private ProgressWheel mProgressWheel;
    private RelativeLayout mTopBar;
    private TextView mProgressText;
    private Button mInstallButton;
    private Button mCloseButton;

    protected boolean mLandscape;
    /**
     * Degrees; rotateTextOverlay handles only 0, 90, 180 and 270, and any other value gets no
     * alignment rules.
     */
    private int mUIRotation;

    public AppDialogView(Context context) {
        // Defaults to portrait.
        this(context,false);
    }

    public AppDialogView(Context context,boolean landscape) {
        super(context);

        this.mLandscape = landscape;
        // mLandscape must be set before this call because every layout choice in createSubviews
        // reads it.
        createSubviews();
    }

    protected void createSubviews() {

        setOrientation( mLandscape ? HORIZONTAL : VERTICAL );

        /** top bar **/

        mTopBar = new RelativeLayout( getContext() );

        // Bar thickness; in landscape it becomes the bar's width instead of its height.
        final int TOP_BAR_HEIGHT = dpToPixels(32);

        int top_bar_width = mLandscape ? TOP_BAR_HEIGHT : LayoutParams.MATCH_PARENT;
        int top_bar_height = mLandscape ? LayoutParams.MATCH_PARENT : TOP_BAR_HEIGHT;
        int top_bar_padding = dpToPixels(4);
        LayoutParams rp = new LinearLayout.LayoutParams( top_bar_width , top_bar_height );
        // Weight 0 keeps the bar at its fixed thickness while the voxel view, with weight 5, takes
        // the remaining space.
        rp.weight = 0;
        mTopBar.setLayoutParams(rp);

        // Padding goes along the bar's long axis only, keeping end controls off the edges.
        if ( mLandscape ) {
            mTopBar.setPadding(0,top_bar_padding,0,top_bar_padding);
        } else {
            mTopBar.setPadding(top_bar_padding,0,top_bar_padding,0);
        }



        mTopBar.setBackgroundColor(Color.parseColor("#393939"));

        addView( mTopBar );


        /** progress bar **/

        mProgressContainer = new FrameLayout( getContext() );
        RelativeLayout.LayoutParams pcrp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT );
        // Progress sits at the bottom of the vertical bar in landscape and at the left of the
        // horizontal bar in portrait, the opposite end from the close button.
        if(mLandscape){
            pcrp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            pcrp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }else{
            pcrp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            pcrp.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        mProgressContainer.setLayoutParams( pcrp );
        // Hidden until a caller shows it through getProgressContainer.
        mProgressContainer.setVisibility( GONE );
        mTopBar.addView(mProgressContainer);

        mProgressWheel = new ProgressWheel( getContext() );
        // Same 32dp as the bar thickness, so the wheel fills the bar across.
        int pwdim = dpToPixels(32);
        FrameLayout.LayoutParams pwlp = new FrameLayout.LayoutParams(pwdim,pwdim);
        pwlp.gravity = Gravity.CENTER;
        mProgressWheel.setLayoutParams(pwlp);
        mProgressWheel.setBarLength(dpToPixels(1));
        mProgressWheel.setBarColor(Color.parseColor("#00A5DD"));
        mProgressWheel.setBarWidth(dpToPixels(2));
        mProgressWheel.setRimWidth(dpToPixels(1));
        // Rim matches the bar background so only the blue bar arc stands out.
        mProgressWheel.setRimColor( Color.parseColor("#393939") );

        mProgressText = new TextView( getContext() );
        FrameLayout.LayoutParams ptlp = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT );
        ptlp.gravity = Gravity.CENTER;
        mProgressText.setLayoutParams( ptlp );
        mProgressText.setTextColor( Color.parseColor("#FFFFFF") );
        // Text and wheel are both centered in the FrameLayout, so the label is drawn on top of the
        // wheel.
        mProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

        mProgressContainer.addView( mProgressWheel );
        mProgressContainer.addView( mProgressText );

        mInstallButton = new Button( getContext() );
        int install_dim = dpToPixels(22);
        RelativeLayout.LayoutParams ibp = new RelativeLayout.LayoutParams( install_dim , install_dim );
        // Centered in the bar in both orientations.
        ibp.addRule( RelativeLayout.CENTER_IN_PARENT );
        mInstallButton.setLayoutParams( ibp );
        mInstallButton.setVisibility( GONE );
        mInstallButton.setGravity(Gravity.CENTER);
        File playstore_icon = VoxelSDK.getAssetManager().getCachedFile( StaticAsset.GOOGLE_PLAY_ICON.getAssetKey() );
        // Icon comes from the asset manager's cached file; when nothing is cached the button keeps
        // its default background.
        if ( playstore_icon != null ) {
            BitmapDrawable bmd = new BitmapDrawable(getContext().getResources(),playstore_icon.getAbsolutePath() );
            mInstallButton.setBackgroundDrawable(bmd);
        }
        mTopBar.addView( mInstallButton );

        mCloseButton = new Button( getContext() );
        int close_dim = dpToPixels(25);
        RelativeLayout.LayoutParams cbp = new RelativeLayout.LayoutParams( close_dim , close_dim );
        // Close goes to the top end in landscape and the right end in portrait.
        if ( mLandscape ) {
            cbp.addRule( RelativeLayout.ALIGN_PARENT_TOP );
            cbp.addRule( RelativeLayout.CENTER_HORIZONTAL);
        } else {
            cbp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            cbp.addRule( RelativeLayout.CENTER_VERTICAL );
        }
        mCloseButton.setLayoutParams( cbp );
        mCloseButton.setVisibility( GONE );
        mCloseButton.setGravity(Gravity.CENTER);
        mCloseButton.setPadding(0,0,0,0);
        File close_icon = VoxelSDK.getAssetManager().getCachedFile( StaticAsset.DIALOG_CLOSE_BUTTON.getAssetKey() );
        if( close_icon != null ){
            BitmapDrawable bmd = new BitmapDrawable(getContext().getResources(),close_icon.getAbsolutePath() );
            mCloseButton.setBackgroundDrawable(bmd);
        }
        mTopBar.addView( mCloseButton );

        /** voxel view **/

        mVoxelView = new VoxelAppView( getContext() );
        LinearLayout.LayoutParams vvp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT );
        // With the top bar at weight 0, all leftover space in the root goes to this view.
        vvp.weight = 5.0f;
        mVoxelView.setLayoutParams( vvp );

        mVoxelView.setGravity( Gravity.CENTER);
        mVoxelView.setKeepScreenOn(true);

        // Lets children such as the rotated overlay draw outside the view's bounds instead of
        // being cut off.
        mVoxelView.setClipChildren( false );


        addView(mVoxelView);

        /** overlay **/

        mTextOverlay = new TextView( getContext() );

        // Full width, OVERLAY_HEIGHT dp tall and pinned to the top; rotateTextOverlay later
        // replaces these params.
        RelativeLayout.LayoutParams otvrp = new RelativeLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT , dpToPixels(AppDialogView.OVERLAY_HEIGHT) );
        otvrp.addRule( RelativeLayout.ALIGN_PARENT_TOP );

        mTextOverlay.setLayoutParams( otvrp );
        mTextOverlay.setTextSize(15f);
        mTextOverlay.setTextColor( Color.WHITE );
        // Translucent version of the top bar color, so the app view shows through behind the text.
        mTextOverlay.setBackgroundColor( Color.parseColor("#BB393939") );
        mTextOverlay.setGravity(Gravity.CENTER);
        mTextOverlay.setTypeface(Typeface.DEFAULT_BOLD);
        mTextOverlay.setVisibility( View.GONE );

        mVoxelView.addView(mTextOverlay);

        requestLayout();

    }

    /**
     * Converts a dp value to pixels using the display density (font scale is not applied).
     * @param value dimension in dp
     * @return pixel dimension for the given dp value
     */
    protected int dpToPixels(float value) {
        // Example: 25dp at density 1.5 gives 37.5 + 0.5 = 38.0, cast to 38; the added 0.5 rounds
        // to nearest instead of truncating.
        if ( mMetrics == null ) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }
        return (int) (value * mMetrics.density + 0.5f);
    }


    /** accessors **/

    public Button getCloseButton(){
        return mCloseButton;
    }

    public Button getInstallButton(){
        return mInstallButton;
    }

    public ViewGroup getProgressContainer(){
        return  mProgressContainer;
    }

    public TextView getProgressText(){
        return mProgressText;
    }

    public ProgressWheel getProgressWheel(){
        return mProgressWheel;
    }

    public View getTopBar(){
        return mTopBar;
    }

    public VoxelAppView getVoxelView(){
        return mVoxelView;
    }

    protected void rotateTextOverlay(){
        // Dialog width, which is 0 before the first layout pass.
        int width = getWidth();
        int overlayHeight = dpToPixels(OVERLAY_HEIGHT);
        int xpivot=0;
        // Half the overlay height; it is the y pivot in all cases and the x pivot for 270.
        int height = overlayHeight / 2;
        int ypivot=height;
        RelativeLayout.LayoutParams rotlp = new RelativeLayout.LayoutParams( width , overlayHeight );
        // Example at density 1.5: overlay 45px, half 22. At 90 with an 800px-tall voxel view the
        // overlay becomes 800px wide, right-aligned, and pivots at (778, 22), turning it to run
        // down the right edge; at 270 it pivots at (22, 22) from the bottom-left to run up the
        // left edge.
        switch ( mUIRotation ) {
            case 0:
                rotlp.addRule(ALIGN_PARENT_TOP);
                rotlp.addRule(ALIGN_PARENT_LEFT);
                break;
            case 90:
                rotlp.addRule(ALIGN_PARENT_RIGHT);
                xpivot = mVoxelView.getHeight() - height;
                width = mVoxelView.getHeight();
                break;
            case 180:
                rotlp.addRule(ALIGN_PARENT_BOTTOM);
                rotlp.addRule(ALIGN_PARENT_LEFT);
                // Pivot at the horizontal center, so 180 flips the bottom-aligned bar in place.
                xpivot = width / 2;
                break;
            case 270:
                rotlp.addRule(ALIGN_PARENT_BOTTOM);
                rotlp.addRule( ALIGN_PARENT_LEFT);
                xpivot = height;
                width = mVoxelView.getHeight();
                break;
            default:
                break;
        }

        // Written back after the switch because cases 90 and 270 replace the width.
        rotlp.width = width;
        rotlp.height = overlayHeight;
        mTextOverlay.setLayoutParams( rotlp );

        // zero-duration rotation kept after the layout change, pivoting on absolute coordinates
        RotateAnimation ra = new RotateAnimation(mUIRotation,mUIRotation,
                RotateAnimation.ABSOLUTE,xpivot,RotateAnimation.ABSOLUTE,ypivot);
        ra.setDuration(0L);//disable rotation animation
        // Keeps the rotated transform after the zero-length animation ends; without it the overlay
        // would snap back to 0 degrees.
        ra.setFillAfter(true);
        ra.setRepeatCount(0);
        mTextOverlay.setAnimation(ra);
    }

    /**
     * Set the overlay text
     * @param text the overlay text; null or empty hides the overlay
     */
    public void setOverlayText( String text ) {
        // Hiding leaves the previous text in place; it is only replaced when new text arrives.
        if ( text == null || text.length() == 0 ) {
            mTextOverlay.setVisibility( View.GONE );
        } else {
            mTextOverlay.setText(text);
            mTextOverlay.setVisibility(View.VISIBLE);
            // Layout and rotation are rebuilt on every show, which is how a newer mUIRotation
            // reaches the overlay.
            rotateTextOverlay();
        }
    }

    /**
     * Set the progress info
     * @param progress progress in fraction of 1.0
     * @param text display text details
     */
    public void setProgress( float progress, String text ) {
        // Fraction to wheel degrees: 0.25 gives 90 and 1.0 gives 360; values are not clamped.
        this.getProgressWheel().setProgress( (int) ( 360 * progress ) );
        this.getProgressWheel().invalidate();
        this.getProgressText().setText( text );

        // Reapplied on every update so the wheel and label stay at the current rotation.
        RotationUtils.applyRotation( this.mProgressWheel, this.mUIRotation );
        RotationUtils.applyRotation( this.mProgressText, this.mUIRotation );
    }

    /**
     * Set the UI rotation to keep display text visible from user
     * @param rot UI rotation in degrees
     */
    public void setUIRotation( int rot ) {
        // The overlay is not updated here; it picks up this angle on the next setOverlayText.
        mUIRotation = rot;

        RotationUtils.applyRotation( this.mProgressWheel, this.mUIRotation );
        RotationUtils.applyRotation( this.mProgressText, this.mUIRotation );
        RotationUtils.applyRotation( this.mInstallButton, this.mUIRotation );
        RotationUtils.applyRotation( this.mCloseButton, this.mUIRotation );
    }
}
