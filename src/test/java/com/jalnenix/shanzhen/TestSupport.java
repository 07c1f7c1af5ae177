package com.jalnenix.shanzhen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import backend.Received;

import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.extern.utils.SZDateUtil;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZServiceEnum;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting for the app's network callbacks, reading a screen's texts, and counting
 * what the backend stand-in received.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until nothing is left to do now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where loopj posts its results) until the condition holds, for up to 60 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper's clock run on, for delayed posts (splash, countdowns). */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Stores the session of a user the backend stand-in seeds (stubs/data/backend.json), as a login
     * would: "U10001" user, "U10002" VIP, "U10003" doctor D001, "U10004" doctor D002 and VIP.
     */
    public static void signIn(String szUserId) {
        String token;
        String vip = "0";
        String doctor = "0";
        switch (szUserId) {
            case "U10001": token = "token-user-10001"; break;
            case "U10002": token = "token-vip-10002"; vip = "1"; break;
            case "U10003": token = "token-doctor-10003"; doctor = "1"; break;
            case "U10004": token = "token-doctor-10004"; vip = "1"; doctor = "1"; break;
            default: throw new IllegalArgumentException("not a seeded user: " + szUserId);
        }
        SZDataManagerUtil.getInstance().setSession("138****" + szUserId.substring(2), szUserId, token,
                "M" + szUserId.substring(1), vip, doctor);
        SZDataManagerUtil.getInstance().setSessionTimestamp(SZDateUtil.getCurrentTimeSeconds());
    }

    /** The texts of every shown TextView (buttons included) under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Swipes the list to its end, as a person would to see more. */
    public static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        advance(50);
    }

    /** How many requests for this service the server has received. */
    public static int requests(SZServiceEnum service) {
        return all(service).size();
    }

    public static List<Received> all(SZServiceEnum service) {
        String path = service.getUrl().replaceFirst("^https?://[^/]+", "");
        List<Received> out = new ArrayList<>();
        for (Received r : BackendServer.shared().received()) {
            if (r.path.equals(path)) {
                out.add(r);
            }
        }
        return out;
    }
}
