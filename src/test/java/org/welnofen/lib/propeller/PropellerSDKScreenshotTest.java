package org.welnofen.lib.propeller;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Issue 6: one look at the SDK screen (loading placeholder) and at the post dialog, drawn with
 * Robolectric's native graphics into PNGs under the system temp directory (not the project).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PropellerSDKScreenshotTest extends SdkScreenTestBase {

    @Test
    public void screenAndPostDialog() throws IOException {
        startGame(DATA);
        openScreen(new PropellerSDKSocialScreenTest.PlainListener());
        final File dir = new File(System.getProperty("java.io.tmpdir"), "propeller-screenshots");
        assertTrue(dir.isDirectory() || dir.mkdirs());

        draw(screen.getWindow().getDecorView(), new File(dir, "sdk-screen.png"));

        assertTrue(screen.handleProtocolAction("action=socialShare&"
            + PropellerSDKSocialScreenTest.POST));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        draw(dialog.getWindow().getDecorView(), new File(dir, "post-dialog.png"));
    }

    private static void draw(final View view, final File file) throws IOException {
        final int width = view.getWidth() > 0 ? view.getWidth() : 480;
        final int height = view.getHeight() > 0 ? view.getHeight() : 800;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
            Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
