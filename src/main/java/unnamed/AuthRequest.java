package unnamed;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * An OAuth authorization request being put together for one cloud provider. Unlike AppAuth's
 * AuthorizationRequest, its extra parameters can still be added after build(); AppAuth gets the
 * finished request from toAuthorizationRequest(). The provider name and client secret stay here;
 * the secrets are kept by client id for the token requests (getClientSecret).
 */
public class AuthRequest {
    private static final Map<String, String> clientSecrets = new HashMap<>();
    public final Map<String, String> additionalParameters = new HashMap<>();
    private final String providerName;
    private final String clientSecret;
    private final AuthorizationRequest.Builder builder;

    private AuthRequest(Builder b) {
        builder = b.builder;
        providerName = b.providerName;
        clientSecret = b.clientSecret;
        additionalParameters.putAll(b.additionalParameters);
        if (clientSecret != null) {
            synchronized (clientSecrets) {
                clientSecrets.put(b.clientId, clientSecret);
            }
        }
    }

    /** The secret a client's requests were built with (a confidential client: Box, pCloud), or null. */
    public static String getClientSecret(String clientId) {
        synchronized (clientSecrets) {
            return clientSecrets.get(clientId);
        }
    }

    public AuthorizationRequest toAuthorizationRequest() {
        return builder.setAdditionalParameters(additionalParameters).build();
    }

    public static class Builder {
        private final AuthorizationRequest.Builder builder;
        private final Map<String, String> additionalParameters = new HashMap<>();
        private final String clientId;
        private String providerName;
        private String clientSecret;

        public Builder(AuthorizationServiceConfiguration configuration, String clientId, String responseType, Uri redirectUri) {
            builder = new AuthorizationRequest.Builder(configuration, clientId, responseType, redirectUri);
            this.clientId = clientId;
        }

        public Builder setScope(String scope) {
            builder.setScope(scope);
            return this;
        }

        public Builder setLoginHint(String loginHint) {
            builder.setLoginHint(loginHint);
            return this;
        }

        public Builder setProviderName(String name) {
            providerName = name;
            return this;
        }

        public Builder setClientSecret(String secret) {
            clientSecret = secret;
            return this;
        }

        public Builder setAdditionalParameters(Map<String, String> parameters) {
            additionalParameters.putAll(parameters);
            return this;
        }

        public AuthRequest build() {
            return new AuthRequest(this);
        }
    }
}
