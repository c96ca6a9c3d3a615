// Stand-in for the Tapjoy offers SDK's offer wall, which no registry serves. showOffers puts up a
// plain full-screen panel saying that no offers are available; a tap on it closes it.
package com.tapjoy.offers;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TapjoyOffers {
    private static TapjoyOffers instance = null;

    public static TapjoyOffers getTapjoyOffersInstance() {
        if (instance == null) {
            instance = new TapjoyOffers();
        }
        return instance;
    }

    public void showOffers(Activity activity, String userID) {
        final Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(activity);
        text.setText("No offers are available.");
        text.setTextSize(20);
        text.setGravity(Gravity.CENTER);
        text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                screen.dismiss();
            }
        });
        screen.setContentView(text);
        screen.show();
    }

    @Override
    public void finalize() {
        instance = null;
    }
}
