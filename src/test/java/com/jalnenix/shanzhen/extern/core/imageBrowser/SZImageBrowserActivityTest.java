/*
 * Drives the image browser under Robolectric with native graphics. One test reaches the browser
 * from a signed-in consultation chat, checks the intent the chat builds, then loads the image and
 * double-taps it. The other test opens the browser directly and rebuilds it with a recreate. The
 * helpers read the horizontal scale from the ImageView's matrix and send a down/up pair at a fixed
 * point, so two taps 100 ms apart form a double tap. Checks that need the image poll with waitFor,
 * because the picture is fetched from the backend in the background.
 */
package com.jalnenix.shanzhen.extern.core.imageBrowser;

import static com.jalnenix.shanzhen.TestSupport.advance;
import static com.jalnenix.shanzhen.TestSupport.idle;
import static com.jalnenix.shanzhen.TestSupport.signIn;
import static com.jalnenix.shanzhen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.jalnenix.shanzhen.BackendRunner;
import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.view.main.ask.SZAskDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** The image browser, opened on the picture tapped in a consultation chat. */
@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SZImageBrowserActivityTest {

    /**
     * Reads only MSCALE_X from the 3x3 image matrix; the test compares this one value before and
     * after the double tap, so a fitted 0.5 must become 1.0.
     */
    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Both events share downTime and sit at (50, 50), with the up 20 ms after the down, so the
     * view sees one short tap rather than a press or a drag.
     */
    private static void tap(View view, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 20, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void theTappedChatImageLoadsFullScreenAndADoubleTapZoomsIt() {
        signIn("U10001");
        ActivityController<SZAskDetailActivity> chatController = Robolectric.buildActivity(SZAskDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SZAskDetailActivity.class).putExtra("orderCode", "AO20240001")).setup();
        SZAskDetailActivity chat = chatController.get();
        ListView dialogue = chat.findViewById(R.id.content_listView);
        // The chat rows arrive from the backend in the background, so the test waits for all five
        // before idling; row 1 is then the image message clicked next.
        waitFor(() -> dialogue.getCount() == 5);
        idle();
        // Position and id are both 1; the click is expected to start the browser for a result, and
        // that intent is captured before the chat is torn down.
        dialogue.performItemClick(dialogue.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult open = shadowOf(chat).getNextStartedActivityForResult();
        // The chat is paused, stopped and destroyed before the browser is built, so only one
        // screen is live for the rest of the test.
        chatController.pause().stop().destroy();
        assertEquals(SZImageBrowserActivity.class.getName(), open.intent.getComponent().getClassName());
        // The chat passes the browser a list under "images" holding only the tapped picture.
        assertEquals(List.of("https://static.photostore.example/static/ask/AO20240001_1.png"),
                open.intent.getStringArrayListExtra("images"));

        SZImageBrowserActivity browser = Robolectric.buildActivity(SZImageBrowserActivity.class, open.intent).setup().get();
        advance(100); // the title follows 100 ms per image
        // With one image the title reads position over count, 1/1, and the right bar stays
        // invisible.
        assertEquals("1/1", ((TextView) browser.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.right_bar).getVisibility());
        // The image view and its drawable may both appear only after loading, so the check tests
        // for both.
        waitFor(() -> browser.findViewById(R.id.browser_imageView) != null
                && ((ImageView) browser.findViewById(R.id.browser_imageView)).getDrawable() != null);
        ImageView image = browser.findViewById(R.id.browser_imageView);
        // Confirms the bitmap came from a request the backend saw for that host and path.
        assertTrue(BackendServer.shared().received().stream().anyMatch(
                r -> r.host.equals("static.photostore.example") && r.path.equals("/static/ask/AO20240001_1.png")));

        // The fitted scale is the baseline; the two taps 100 ms apart must double it exactly,
        // within 0.001.
        float fitted = scale(image);
        long now = SystemClock.uptimeMillis();
        tap(image, now);
        tap(image, now + 100);
        assertEquals(2 * fitted, scale(image), 0.001f);
    }

    @Test
    public void aTurnedScreenShowsTheSameImage() {
        // Opens the browser without the chat, with one image and isDelete false.
        ArrayList<String> images = new ArrayList<>(List.of("https://static.photostore.example/static/ask/AO20240001_1.png"));
        ActivityController<SZImageBrowserActivity> controller = Robolectric.buildActivity(SZImageBrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SZImageBrowserActivity.class).putStringArrayListExtra("images", images)
                        .putExtra("isDelete", false)).setup();
        waitFor(() -> shown(controller.get()));
        // recreate() tears the activity down and builds a new instance the way a rotation does, so
        // the second wait checks that the new instance loads the image again.
        controller.recreate();
        waitFor(() -> shown(controller.get()));
    }

    /**
     * True only if the view exists and holds a drawable with a positive intrinsic width; a
     * drawable whose width is 0 or -1 does not count.
     */
    private static boolean shown(SZImageBrowserActivity browser) {
        ImageView image = browser.findViewById(R.id.browser_imageView);
        return image != null && image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0; // not an empty bitmap
    }
}
