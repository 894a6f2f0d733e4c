// Stand-in for Google Play services' GoogleAuthUtil (Play services are a host program on a phone):
// issues an OAuth2 access token for a Google account on this device and a scope. The token is
// "ya29." + the base64url of "account|scope", which the local cloud stand-in accepts for that account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        boolean onDevice = false;
        for (Account a : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            onDevice |= a.name.equals(accountName);
        }
        if (!onDevice) throw new GoogleAuthException("BadUsername");
        // No consent step here: any device account with an oauth2: scope gets a token, where Play
        // services may first throw UserRecoverableAuthException.
        if (scope == null || !scope.startsWith("oauth2:")) throw new GoogleAuthException("BadRequest");
        return "ya29." + Base64.encodeToString((accountName + "|" + scope).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static void clearToken(Context context, String token) {
        // Tokens are not cached here, so there is nothing to clear.
    }
}
