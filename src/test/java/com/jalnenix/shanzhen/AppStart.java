/*
 * Starts the app under Robolectric the way a launcher would, then walks it through the splash, the
 * guide when one is started, and the first dialog. Each screen's visible texts are printed and a
 * PNG of it is saved. The activities main starts are pulled from its shadow and built by hand, and
 * results are delivered back to main, since Robolectric starts no activity by itself. Nothing is
 * asserted; the test fails only when a step throws.
 */
package com.jalnenix.shanzhen;

import static com.jalnenix.shanzhen.TestSupport.advance;
import static com.jalnenix.shanzhen.TestSupport.texts;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalnenix.shanzhen.view.extern.guide.SZGuideActivity;
import com.jalnenix.shanzhen.view.main.SZMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, against the backend stand-in (README: "Start the app"): the
 * Application, then the manifest's launcher activity with the splash it opens and the guide of a first
 * start. Prints each screen's texts and saves the screens as PNG files under target/.
 */
@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The launcher activity is read from the manifest, and the cast then requires it to be
        // SZMainActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SZMainActivity main = (SZMainActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();

        ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        // Cleared so that getNextStartedActivity below sees what main starts after the splash, not
        // the splash again.
        shadowOf(main).clearNextStartedActivities();
        Activity launch = Robolectric.buildActivity(
                Class.forName(splash.intent.getComponent().getClassName()).asSubclass(Activity.class), splash.intent).setup().get();
        show("splash", launch.getWindow().getDecorView());
        // Moves the main looper's clock 2000 ms forward so the splash's delayed work runs.
        advance(2000);
        // Main hears that the splash closed with RESULT_CANCELED and null data, and may then start
        // the guide.
        shadowOf(main).receiveResult(splash.intent, Activity.RESULT_CANCELED, null);

        Intent guideIntent = shadowOf(main).getNextStartedActivity();
        // Null when main started nothing after the splash, in which case the guide step is
        // skipped.
        if (guideIntent != null) {
            SZGuideActivity guide = Robolectric.buildActivity(SZGuideActivity.class, guideIntent).setup().get();
            show("guide", guide.getWindow().getDecorView());
            guide.findViewById(R.id.enter_button).performClick();
        }

        // The consent chain asks the backend for the protocols; a first start ends with the consent dialog.
        long end = System.currentTimeMillis() + 5000;
        // Ends on a dialog or after 5 s of wall time, whichever comes first, so a start that shows
        // no dialog never reaches waitFor's 60 s timeout.
        waitFor(() -> ShadowDialog.getLatestDialog() != null || System.currentTimeMillis() > end);
        show("main", main.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one is saved.
        if (dialog != null && dialog.isShowing()) {
            show("dialog", dialog.getWindow().getDecorView());
        }
    }

    private static void show(String name, View root) throws Exception {
        System.out.println("== " + name + ": " + String.join(" | ", texts(root)));
        // A width under 400 px means the view was never laid out at screen size. It is then
        // measured at exactly 880 px wide and at most 1920 px high.
        if (root.getWidth() < 400) {
            root.measure(View.MeasureSpec.makeMeasureSpec(880, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder comes from the app.screens system property, "target" by default, so the
        // splash goes to target/screen-splash.png.
        File file = new File(System.getProperty("app.screens", "target"), "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file.getAbsolutePath());
    }
}
