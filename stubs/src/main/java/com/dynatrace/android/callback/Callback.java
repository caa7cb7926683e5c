// Stand-in for the Dynatrace monitoring agent's click callback (com.dynatrace.android.callback),
// which no reachable registry serves. It records the view of the click in progress and nothing more.
package com.dynatrace.android.callback;

import android.view.View;

public final class Callback {
    private static View currentView;

    public static void onClick_enter(View view) {
        currentView = view;
    }

    public static void onClick_exit() {
        currentView = null;
    }
}
