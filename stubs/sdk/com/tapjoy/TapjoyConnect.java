// Stand-in for the Tapjoy offers SDK's connect class, which no registry serves. It only keeps the
// single instance the app asks for; nothing is sent anywhere.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
    private static TapjoyConnect instance = null;

    public static TapjoyConnect getTapjoyConnectInstance(Context context) {
        if (instance == null) {
            instance = new TapjoyConnect();
        }
        return instance;
    }

    @Override
    public void finalize() {
        instance = null;
    }
}
