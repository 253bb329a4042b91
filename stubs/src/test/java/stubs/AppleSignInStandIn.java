// Stand-in for Apple's sign-in page (reached through AppAuth), which lies outside this machine: issues an
// authorization code at the portal stand-in and answers with the AppAuth result intent the page's redirect gives.
package stubs;

import android.content.Intent;
import android.net.Uri;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;

import java.io.IOException;

public final class AppleSignInStandIn {
    private AppleSignInStandIn() {
    }

    /**
     * The authorization result for this Apple identity, for the request WebActivity makes (its
     * service id, response type "code", redirect to the portal, response mode "query"); its code is
     * redeemed once at auth/sso/apple/token.
     */
    public static Intent authorizationResult(String sub, String email) throws IOException {
        PortalServer portal = PortalServer.start();
        String code = portal.issueAppleCode(sub, email);
        AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
                Uri.parse("https://appleid.apple.com/auth/authorize"),
                Uri.parse("https://appleid.apple.com/auth/token"));
        AuthorizationRequest request = new AuthorizationRequest.Builder(
                configuration,
                PortalServer.APPLE_CLIENT_ID,
                "code",
                Uri.parse(portal.url() + "/50/sso/apple/redirect"))
                .setResponseMode("query")
                .build();
        return new AuthorizationResponse.Builder(request)
                .setState(request.getState())
                .setAuthorizationCode(code)
                .build()
                .toIntent();
    }
}
