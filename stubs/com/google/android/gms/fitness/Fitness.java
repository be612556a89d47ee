// Stand-in for Google Fit's entry point (play-services-fitness is not served here): the history
// client of the signed-in account.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {

    private Fitness() { }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        // Ignores both arguments; all clients share one store.
        return new HistoryClient();
    }
}
