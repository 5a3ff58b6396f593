package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;

/**
 * The views of the SDK screen, built in code: a WebView with JavaScript enabled under a loading
 * screen. The loading screen shows the cached loading image for the launch orientation, or a plain
 * placeholder (a solid colour with "Loading...") when no image is cached.
 */
@SuppressWarnings("deprecation")
final class PropellerSDKResources
{
    // ******************************************************************************************
    // Private constants
    // ******************************************************************************************

    private static final int PLACEHOLDER_BACKGROUND_COLOR = Color.rgb(0x1E, 0x2A, 0x44);

    /**
     * The placeholder's text is sized in sp, so it follows the user's font scale.
     */
    private static final int PLACEHOLDER_TEXT_COLOR = Color.WHITE;

    private static final float PLACEHOLDER_TEXT_SIZE_SP = 28.f;

    // ******************************************************************************************
    // Private (instance)
    // ******************************************************************************************

    private FrameLayout mContentView;

    private WebView mWebView;

    /**
     * Either an ImageView with the cached image or the placeholder frame, depending on what
     * createLoadingScreen found.
     */
    private View mLoadingScreen;

    /**
     * The last value passed to setInitialScale, as a percentage. 0 means none was set, which is
     * the WebView's default.
     */
    private int mInitialScale;

    // ******************************************************************************************
    // Content
    // ******************************************************************************************

    View createContentView(final Activity activity, final PropellerSDKOrientation orientation)
    {
        mContentView = new FrameLayout(activity);
        // The black shows around the WebView when updateResourceViews centres it smaller than the
        // screen.
        mContentView.setBackgroundColor(Color.BLACK);

        mWebView = new WebView(activity);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The WebView is added first, so the loading screen added after it draws on top.
        mContentView.addView(
            mWebView,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        mLoadingScreen = createLoadingScreen(activity, orientation);

        // NOTE: The loading screen swallows touches so that the page underneath cannot be used
        // before it has loaded.
        mLoadingScreen.setClickable(true);

        // The loading screen gets no gravity because it always fills the frame.
        mContentView.addView(
            mLoadingScreen,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Starts at 0 so that a first update with scale 0 does not count as a change.
        mInitialScale = 0;

        return mContentView;
    }

    WebView getWebView()
    {
        return mWebView;
    }

    void cleanUpWebView()
    {
        if (mWebView == null)
        {
            return;
        }

        // Loading is stopped and the view detached before destroy(), because a WebView should
        // leave the view hierarchy before it is destroyed. Afterwards getWebView() returns null
        // and updateResourceViews only warns.
        mWebView.stopLoading();

        final ViewGroup parent = (ViewGroup)mWebView.getParent();
        if (parent != null)
        {
            parent.removeView(mWebView);
        }

        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
    }

    void freeWebView()
    {
        if (mWebView == null)
        {
            return;
        }

        // NOTE: Only the in-memory cache is dropped; the disk cache stays for the next load.
        mWebView.clearCache(false);
        // freeWebView keeps the WebView usable, unlike cleanUpWebView, which destroys it.
        mWebView.freeMemory();
    }

    /**
     * Applies the web content's size and scale: width and height are the content's size in CSS
     * pixels and scale its zoom (device pixels per CSS pixel). The WebView is sized to the scaled
     * content, centred, and zoomed by that scale. A width or height of 0 keeps filling the screen;
     * a scale of 0 keeps the WebView's own (density based) scale.
     *
     * @return true when the views changed and need a new layout.
     */
    boolean updateResourceViews(final Context context, final int width, final int height,
        final float scale)
    {
        if (mWebView == null)
        {
            PropellerSDKUtil.log(LogLevel.WARN, "Unable to update an undefined web view");

            return false;
        }

        boolean changed = false;

        // For example, width 320 with scale 2.0 gives a 640 px wide WebView. With scale 0 on a
        // density 3.0 screen, width 320 gives 960 px.
        final float pixelsPerCssPixel =
            (scale > 0.f) ? scale : context.getResources().getDisplayMetrics().density;

        final int layoutWidth = (width > 0)
            ? Math.round(width * pixelsPerCssPixel)
            : ViewGroup.LayoutParams.MATCH_PARENT;

        final int layoutHeight = (height > 0)
            ? Math.round(height * pixelsPerCssPixel)
            : ViewGroup.LayoutParams.MATCH_PARENT;

        // The cast holds because createContentView added the WebView with
        // FrameLayout.LayoutParams.
        final FrameLayout.LayoutParams layoutParams =
            (FrameLayout.LayoutParams)mWebView.getLayoutParams();

        // The layout params are only replaced when a size changed, so an unchanged update does not
        // ask for a new layout.
        if ((layoutParams.width != layoutWidth) || (layoutParams.height != layoutHeight))
        {
            layoutParams.width = layoutWidth;
            layoutParams.height = layoutHeight;
            layoutParams.gravity = Gravity.CENTER;

            mWebView.setLayoutParams(layoutParams);

            changed = true;
        }

        // setInitialScale takes a percentage, so scale 1.5 gives 150. A value of 0 returns to the
        // default scale.
        final int initialScale = (scale > 0.f) ? Math.round(scale * 100.f) : 0;
        if (initialScale != mInitialScale)
        {
            mInitialScale = initialScale;
            mWebView.setInitialScale(initialScale);

            changed = true;
        }

        return changed;
    }

    // ******************************************************************************************
    // Loading screen
    // ******************************************************************************************

    void showLoadingScreen()
    {
        if (mLoadingScreen != null)
        {
            mLoadingScreen.setVisibility(View.VISIBLE);
            // bringToFront keeps the loading screen above the WebView when it is shown again.
            mLoadingScreen.bringToFront();
        }
    }

    void hideLoadingScreen()
    {
        if (mLoadingScreen != null)
        {
            // GONE rather than INVISIBLE, so it takes no layout space and no longer swallows
            // touches.
            mLoadingScreen.setVisibility(View.GONE);
        }
    }

    private View createLoadingScreen(final Context context,
        final PropellerSDKOrientation orientation)
    {
        final Bitmap image = loadCachedLoadingImage(context, orientation);
        if (image != null)
        {
            final ImageView imageView = new ImageView(context);

            imageView.setBackgroundColor(Color.BLACK);
            // CENTER_CROP fills the screen and crops the image edges instead of showing bars.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(image);

            return imageView;
        }

        final FrameLayout placeholder = new FrameLayout(context);
        placeholder.setBackgroundColor(PLACEHOLDER_BACKGROUND_COLOR);

        final TextView text = new TextView(context);

        text.setText("Loading...");
        text.setTextColor(PLACEHOLDER_TEXT_COLOR);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, PLACEHOLDER_TEXT_SIZE_SP);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.CENTER);

        placeholder.addView(
            text,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        return placeholder;
    }

    private Bitmap loadCachedLoadingImage(final Context context,
        final PropellerSDKOrientation orientation)
    {
        // A null orientation uses the device's current orientation.
        final PropellerSDKOrientation category = (orientation == null)
            ? PropellerSDKOrientation.CURRENT_AUTO.category(context)
            : orientation.category(context);

        final String key = (category == PropellerSDKOrientation.LANDSCAPE)
            ? PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.key()
            : PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.key();

        final Bundle cachedImages = PropellerSDKStorage.loadCachedImageData(context);
        final String path = (cachedImages == null) ? null : cachedImages.getString(key);

        // A stored path whose file is gone falls back to the placeholder.
        if (TextUtils.isEmpty(path) || !new File(path).isFile())
        {
            return null;
        }

        // A file that cannot be decoded gives null, which also falls back to the placeholder.
        final Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null)
        {
            PropellerSDKUtil.log(
                LogLevel.WARN, "Unable to decode the cached loading image " + path);
        }

        return image;
    }
}
