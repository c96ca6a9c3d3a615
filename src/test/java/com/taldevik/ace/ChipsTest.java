/*
 * Drives the Chips screen from the main menu and checks each purchase against both the screen and
 * the server's account, which cash() reads. open waits until the daily row has loaded, and every
 * later row lookup relies on that. One test feeds options straight into loadFromRemote to see how
 * each entry becomes a header, a row or nothing.
 */
package com.taldevik.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 10: chips, from Chips on the main menu: the free daily chips, and a paid pack left unpaid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChipsTest {

    @Test
    public void dailyChipsAreCollected() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        TextView badge = menu.findViewById(R.id.chip_badge);
        // A fresh user starts with the badge showing 500; after the collect below, the badge is
        // hidden.
        assertEquals("500", badge.getText().toString());
        int cash = cash();
        Chips chips = open(menu);
        AppRunner.runFor(300);
        AppRunner.picture(chips, "menu-chips");

        // Selecting a row sets the shared purchase button to that option's button text, COLLECT
        // here.
        row(chips, "daily").performClick();
        TextView button = chips.findViewById(R.id.chips_purchase_button);
        assertEquals("COLLECT", button.getText().toString());
        button.performClick();
        View success = chips.findViewById(R.id.chips_purchase_success);
        AppRunner.runUntil("the collected chips", 5000, () -> success.getVisibility() == View.VISIBLE);
        // The collect is checked in three places: the screen's value, the server's totalCash and
        // the user character's own total, each 500 above the start.
        assertEquals(String.valueOf(cash + 500), ((TextView) chips.findViewById(R.id.chips_currentchips_value)).getText().toString());
        assertEquals(cash + 500, cash());
        assertEquals(cash + 500, Character.getUserCharacter().getTotalCash());

        // close takes down an activity only after it has finished, and resumes the menu, whose
        // badge then updates.
        chips.finish();
        AppRunner.close(chips, menu);
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void paidPackOpensItsPaymentPageAndAddsNoChips() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        int cash = cash();
        Chips chips = open(menu);
        // For a paid pack the row's action value is the payment page's URL on the server.
        row(chips, System.getProperty("ace.server.url") + "/payment/bronze").performClick();
        TextView button = chips.findViewById(R.id.chips_purchase_button);
        assertEquals("BUY", button.getText().toString());
        button.performClick();
        // follow needs no wait, because the click starts ChipPurchaseActivity at once. Its WebView
        // is the first child of the content view.
        ChipPurchaseActivity page = AppRunner.follow(chips, ChipPurchaseActivity.class);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(System.getProperty("ace.server.url") + "/payment/bronze", shadowOf(web).getLastLoadedUrl());

        // Back from the page, unpaid: the options are loaded again and the chips are as they were.
        page.finish();
        AppRunner.close(page, chips);
        // Coming back loads the options again, so the test waits for the daily row again before
        // reading the value.
        AppRunner.runUntil("the options again", 5000, () -> row(chips, "daily") != null);
        assertEquals(String.valueOf(cash), ((TextView) chips.findViewById(R.id.chips_currentchips_value)).getText().toString());
        assertEquals(cash, cash());
        assertFalse(chips.findViewById(R.id.chips_purchase_success).getVisibility() == View.VISIBLE);
    }

    @Test
    public void optionsBecomeHeadersAndRowsAndAnUnpaidAnswerAddsNoChips() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        int cash = cash();
        Chips chips = open(menu);
        // The null option yields no child and the plain string becomes a header, so three children
        // remain: GEMS, Ruby and Opal. Opal's enabled false disables its row.
        chips.loadFromRemote(new JSONObject("{\"splashText\":\"Two\\nlines\",\"options\":[\"GEMS\",null,"
                + "{\"nameText\":\"Ruby\",\"buttonText\":\"GET\",\"buttonAction\":\"buychips\",\"buttonActionValue\":\"ruby\"},"
                + "{\"nameText\":\"Opal\",\"enabled\":false,\"buttonActionValue\":\"opal\"}]}"));
        ViewGroup table = chips.findViewById(R.id.chips_table_layout);
        assertEquals(3, table.getChildCount());
        assertEquals("GEMS", ((TextView) table.getChildAt(0)).getText().toString());
        assertTrue(row(chips, "ruby").isEnabled());
        assertFalse(row(chips, "opal").isEnabled());
        // The splash text's two lines give a maximum height of 2 × 23 = 46.
        assertEquals(2 * 23, ((TextView) chips.findViewById(R.id.chips_splash)).getMaxHeight());

        // A pack bought through the server that the stand-in's billing leaves unpaid.
        row(chips, "ruby").performClick();
        TextView button = chips.findViewById(R.id.chips_purchase_button);
        assertEquals("GET", button.getText().toString());
        button.performClick();
        // The overlay shows while the request is out and hides when the answer arrives. An unpaid
        // answer leaves the button visible and both cash totals unchanged.
        View overlay = chips.findViewById(R.id.chips_transaction_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        AppRunner.runUntil("the answer", 5000, () -> overlay.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, chips.findViewById(R.id.chips_purchase_success).getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(cash, Character.getUserCharacter().getTotalCash());
        assertEquals(cash, cash());
    }

    static Chips open(StartUp menu) {
        menu.findViewById(R.id.chips_button).performClick();
        Chips chips = AppRunner.waitForNext(menu, Chips.class, 5000);
        AppRunner.runUntil("the chip options", 5000, () -> row(chips, "daily") != null);
        return chips;
    }

    /** The option row whose purchase button does the given action value, or null. */
    static MoreChipsTableRow row(Chips chips, String actionValue) {
        ViewGroup table = chips.findViewById(R.id.chips_table_layout);
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof MoreChipsTableRow
                    && actionValue.equals(((MoreChipsTableRow) table.getChildAt(i)).getButtonActionValue())) {
                return (MoreChipsTableRow) table.getChildAt(i);
            }
        }
        return null;
    }

    /** The user's chips as the stand-in has them. */
    static int cash() throws Exception {
        // Reads the account from the server, not from the app, so a total that only the screen
        // changed would not pass.
        return TableDriver.userAccount().getInt("totalCash");
    }
}
