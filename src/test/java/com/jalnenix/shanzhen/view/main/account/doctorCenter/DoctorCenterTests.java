package com.jalnenix.shanzhen.view.main.account.doctorCenter;

import static com.jalnenix.shanzhen.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalnenix.shanzhen.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

/** What the doctor center's tests share: its channel lists and rows, started screens, and the server's log. */
public final class DoctorCenterTests {

    private DoctorCenterTests() {
    }

    /** The doctor D001 signed in, with the microphone and storage permissions the answer screens ask for granted. */
    public static void signInDoctorWithMicrophone() {
        signIn("U10003");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The host's channel fragment of this type. */
    public static <T extends Fragment> T channel(FragmentActivity host, Class<T> type) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static RecyclerView list(View root) {
        return root.findViewById(R.id.content_listView);
    }

    /** The app's rows in the list, its refresh header and load-more footer left out. */
    public static int rowCount(RecyclerView list) {
        return list.getAdapter().getItemCount() - 2;
    }

    /** The shown row whose TextView with this id reads the text. */
    public static View row(RecyclerView list, int textId, String text) {
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView view = list.getChildAt(k).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(k);
            }
        }
        throw new AssertionError("no row " + text);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The screen the activity started for a result, checked to be of this class and request code. */
    public static Intent startedForResult(Activity activity, Class<?> screen, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** The texts the view draws itself (a badge is drawn, not a child view). */
    public static List<String> drawnTexts(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> out = new ArrayList<>();
        for (int k = 0; k < shadow.getTextHistoryCount(); k++) {
            out.add(shadow.getDrawnTextEvent(k).text);
        }
        return out;
    }
}
