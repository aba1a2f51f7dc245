package unnamed;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.ClientAuthentication;

/**
 * Token-endpoint authentication of a public client (no secret) for a sign-in that named its
 * account: the request carries client_id and the login hint.
 */
public class LoginHintParams implements ClientAuthentication {
    private final String loginHint;

    public LoginHintParams(String loginHint) {
        this.loginHint = loginHint;
    }

    @Override
    public Map<String, String> getRequestHeaders(String clientId) {
        return null;
    }

    @Override
    public Map<String, String> getRequestParameters(String clientId) {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("login_hint", loginHint);
        return params;
    }
}
