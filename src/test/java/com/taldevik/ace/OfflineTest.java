/*
 * Checks that the main menu handles an unreachable server. The server URL property is pointed at a
 * local port that was bound and then released, so nothing listens there. The test then starts the
 * app from Splash and waits for StartUp to finish loading. It asserts that five online buttons are
 * disabled and three overlays are visible. Finally it delivers a real down-and-up touch at the
 * centre of the friends button and expects the No Network dialog, with no activity started.
 */
package com.taldevik.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1's error path: with the server unreachable the main menu's online buttons are disabled and say why. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineTest {

    @Test
    public void unreachableServerDisablesTheOnlineButtons() throws Exception {
        AppRunner.setUpDevice();
        // ServerSocket(0) takes a free port, and closing it at the end of the try leaves the port
        // empty. The property is set before Splash is launched.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ace.server.url", "http://127.0.0.1:" + closed.getLocalPort() + "/blackjack");
        }
        // Unlike the other tests, this one starts from Splash instead of startToMainMenu, with
        // waits of 30000 ms for StartUp and 20000 ms for loading.
        Splash splash = AppRunner.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
        StartUp menu = AppRunner.waitForNext(splash, StartUp.class, 30000);
        AppRunner.runUntil("the main menu", 20000, menu::isDoneLoading);
        AppRunner.runFor(300);
        AppRunner.picture(menu, "menu-offline");

        for (int id : new int[] {R.id.play_button, R.id.select_table_button, R.id.friends_button, R.id.chips_button, R.id.moregames_button}) {
            assertFalse(menu.findViewById(id).isEnabled());
        }
        // Overlays are checked only for the friends, chips and more-games buttons.
        for (int id : new int[] {R.id.friends_button_overlay, R.id.chips_button_overlay, R.id.moregames_button_overlay}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }

        // A finger's tap on the disabled button, through the screen as a device delivers it.
        View friends = menu.findViewById(R.id.friends_button);
        // getLocationInWindow gives the button's top-left corner, and half its size is added to
        // reach the centre. For example, a corner at (40, 300) and a 200 by 80 button give a touch
        // at (140, 340).
        int[] at = new int[2];
        friends.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Both events share down time t, and the up event is stamped 50 ms later. They go to the
        // activity rather than to the button, so the touch is routed by position through the view
        // tree.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, action == MotionEvent.ACTION_UP ? t + 50 : t, action, at[0] + friends.getWidth() / 2f, at[1] + friends.getHeight() / 2f, 0);
            menu.dispatchTouchEvent(event);
            event.recycle();
        }
        Dialog dialog = AppRunner.showingDialog();
        assertEquals("No Network", ((TextView) dialog.findViewById(R.id.popup_modal_title)).getText().toString());
        assertEquals("An internet connection is required for this option. Please enable a connection and then restart.",
                ((TextView) dialog.findViewById(R.id.popup_modal_text)).getText().toString());
        // The tap must not have started any activity.
        assertNull(shadowOf(menu).getNextStartedActivity());
        AppRunner.runFor(300);
        AppRunner.picture(menu, "menu-offline-no-network");
    }
}
