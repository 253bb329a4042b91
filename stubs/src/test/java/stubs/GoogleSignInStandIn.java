// Stand-in for Google's sign-in screen (Play services auth), which needs Google Play services and Google's
// servers: issues a server auth code at the portal stand-in and answers with the result intent the screen returns.
package stubs;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleSignInStandIn {
    private GoogleSignInStandIn() {
    }

    /**
     * The sign-in screen's result for this Google account: the account (id, email and a fresh
     * server auth code that auth/sso/google redeems) and a success status.
     */
    public static Intent signInResult(String ssoUserId, String email) throws Exception {
        String serverAuthCode = PortalServer.start().issueGoogleCode(ssoUserId, email);
        // The account is built the way Play services restores a stored one.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject()
                .put("id", ssoUserId)
                .put("email", email)
                .put("serverAuthCode", serverAuthCode)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", ssoUserId)
                .put("grantedScopes", new JSONArray().put("openid").put("email").put("profile"))
                .toString());
        return new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
