/*
 * Keeps the OAuth sign-in state of cloud storage accounts, built on AppAuth. authorize builds a
 * provider-specific request from the path's URL type, and authorize_start tags it with an index
 * and a scheme and opens the browser flow. When the user returns, handleAuthResponse exchanges the
 * code for tokens and handleTokenResponse stores a new AuthState under a uid such as "ms.abc.d",
 * asking a user info endpoint when the token response has no account id. All states live in one
 * static map guarded by mLock; init loads it from a private file and saveStates rewrites the file
 * after each change. init must run first: until then lookups return null and additions are
 * dropped.
 */
package com.selneria.jetaudio.networkBrowser;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.selneria.jetaudio.JDav;
import com.selneria.jetaudioplut.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;
import net.openid.appauth.internal.UriUtil;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.AuthRequest;
import unnamed.BackgroundTask;
import unnamed.CloudStorageBrowser;
import unnamed.FeatureFlags;
import unnamed.FileUtils;
import unnamed.ListResult;
import unnamed.LoginHintParams;
import unnamed.Logger;
import unnamed.TagReader;

public class
    JAuthManager
{
  /**
   * Request code for both launch modes in authorize_start: the startActivityForResult call and the
   * two PendingIntents.
   */
  public static final int  REQUEST_CODE_AUTORIZE  = 6500;
  /**
   * Status codes returned by refreshToken: NE_OK when the token is fresh or was refreshed, NE_AUTH
   * when no state exists or a new sign-in is needed, NE_CONNECT for a plain network failure, and
   * NE_ERROR for anything else.
   */
  public static final int NE_OK       = 0;
  public static final int NE_ERROR    = 1;
  public static final int NE_AUTH     = 3;
  public static final int NE_CONNECT  = 5;  // network error

  public static final int INDEX_NONE = -2;
  /**
   * Index reported when the authorization response carries no usable "index" parameter, and on
   * failures that have no response.
   */
  public static final int INDEX_DEFAULT = -1;

  /**
   * The file holds a sequence of pairs written with writeUTF: a uid, then the JSON of its
   * AuthState.
   */
  private static final String AUTHSTATES_FILENAME = "authstates_v1.bin";

  // AuthState map
  private static HashMap<String, AuthState> mAuthStatesMap = null;

  /**
   * One lock for the map, the context and the shared service. Methods nest synchronized blocks on
   * it, which works because Java monitors are reentrant.
   */
  private static Object mLock = new Object();

  /**
   * Set by init and cleared by destroy. createService, saveStates (after a refresh),
   * authorize_start and the user info lookup all use it.
   */
  private static Context mContext = null;
  /**
   * Created lazily by createService and disposed by destroyService.
   */
  private static AuthorizationService mAuthService = null;  // synchronize

  /**
   * Stores the state under uid, replacing any earlier state for the same account, then rewrites
   * the whole file. Before init or after destroy the map is null, so nothing is stored.
   */
  private static void
    addAuthState(
        Context context,
        AuthState authState,
        String uid
        )
  {
    synchronized(mLock)
    {
      if(mAuthStatesMap != null)
      {
        mAuthStatesMap.put(uid, authState);
        saveStates(context);
      }
    }
  } // addAuthState()

  /**
   * Chooses the provider from the URL type of path. Other types start nothing. index is carried
   * through the flow and returned to the AuthResultCallback.
   */
  public static void
    authorize(Activity activity, String path, int index)
  {
    switch(FileUtils.getUrlType(path))
    {
      case URLTYPE_DBX :
        authorize_dropbox(activity, index);
        break;
      case URLTYPE_MS :
        authorize_ms(activity, index);
        break;
      case URLTYPE_BOX :
        authorize_box(activity, index);
        break;
      case URLTYPE_GD :
        authorize_gd(activity, index);
        break;
      case URLTYPE_PC:
        authorize_pc(activity, index);
        break;
      default:
        break;
    }
  } // authorize()

  /**
   * Box is a confidential client: the request carries a client secret, which
   * getClientAuthentication and newAuthState later look up by client id. No scope is sent. Each
   * endpoint URL first passes through CloudStorageBrowser.endpoint. Any exception is only logged,
   * so the user sees no error.
   */
  private static void
    authorize_box(Activity activity, int index)
  {
    try
    {
      final String provider = "box";
      final String client_id = "YOUR_BOX_CLIENT_ID";
      final String client_secret = "YOUR_BOX_CLIENT_SECRET";
      final Uri redirectUri = Uri.parse("jetaudio-appauth://oauth2/redirect");
      final String loginHint = null;

      AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
          Uri.parse(CloudStorageBrowser.endpoint("https://account.box.com/api/oauth2/authorize")), // authorization endpoint
          Uri.parse(CloudStorageBrowser.endpoint("https://api.box.com/oauth2/token"))); // token endpoint

      AuthRequest authRequest = new AuthRequest.Builder(
          serviceConfig,
          client_id,
          "code",
          redirectUri)
          .setProviderName(provider)
          .setLoginHint(loginHint)
          .setClientSecret(client_secret)
          .build();

      authorize_start(activity, authRequest, provider, index);
    }
    catch(Exception ex)
    {
      Logger.log("DBX: authorize ERROR: " + ex.toString());
    }
  } // authorize_box()

  /**
   * Dropbox is used as a public client with read-only scopes. The extra parameter
   * token_access_type=offline asks for a refresh token, so later refreshes can run without the
   * user.
   */
  private static void
    authorize_dropbox(Activity activity, int index)
  {
    try
    {
      final String provider = "dbx";
      final String client_id = "YOUR_DROPBOX_CLIENT_ID";
      final String scopes = "account_info.read files.metadata.read files.content.read";
      final Uri redirectUri = Uri.parse("jetaudio-appauth://oauth2/redirect");
      final String loginHint = null;

      AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
          Uri.parse(CloudStorageBrowser.endpoint("https://www.dropbox.com/oauth2/authorize")), // authorization endpoint
          Uri.parse(CloudStorageBrowser.endpoint("https://api.dropboxapi.com/oauth2/token"))); // token endpoint

      Map<String,String> additionalParameters = new HashMap<>();
      additionalParameters.put("token_access_type", "offline");

      AuthRequest authRequest = new AuthRequest.Builder(
          serviceConfig,
          client_id,
          "code",
          redirectUri)
          .setScope(scopes)
          .setProviderName(provider)
          .setLoginHint(loginHint)
          .setAdditionalParameters(additionalParameters)
          .build();

      authorize_start(activity, authRequest, provider, index);
    }
    catch(Exception ex)
    {
      Logger.log("DBX: authorize ERROR: " + ex.toString());
    }
  } // authorize_dropbox()

  /**
   * Google's endpoints come from its discovery document, which is fetched asynchronously. The
   * request is built in the callback, so authorize returns before the browser opens.
   */
  private static void
    authorize_gd(Activity activity, int index)
  {
    try
    {
      final Uri authUri = Uri.parse(CloudStorageBrowser.endpoint("https://accounts.google.com"));

      AuthorizationServiceConfiguration.fetchFromIssuer(authUri,
          new AuthorizationServiceConfiguration.RetrieveConfigurationCallback()
          {
            @Override
            public void onFetchConfigurationCompleted(
                final AuthorizationServiceConfiguration serviceConfig,
                AuthorizationException ex)
            {
              // The do/while(false) lets the success path break out before the toast, so the toast
              // shows only when the fetch failed.
              do {
                if (serviceConfig != null && ex == null) {
                  // fetch was successful.
                  try {
                    final String provider = "gd";
                    final String client_id;
                    final String client_id_dev = "YOUR_GOOGLE_CLIENT_ID_DEV";
                    final String client_id_live = "YOUR_GOOGLE_CLIENT_ID_LIVE";
                    final String client_id_staging = "YOUR_GOOGLE_CLIENT_ID_STAGING";

                    // The client id depends on the build: the debug id, then the staging id,
                    // otherwise the live id.
                    if (FeatureFlags.isDebug()) {
                      client_id = client_id_dev;
                    } else if (FeatureFlags.isStagingBuild(activity)) {
                      client_id = client_id_staging;
                    } else {
                      client_id = client_id_live;
                    }

                    // With client_id "abc", the client id sent is "abc.apps.googleusercontent.com"
                    // and the redirect is "com.googleusercontent.apps.abc:/oauth2redirect".
                    final String client_id_android = String.format("%s.apps.googleusercontent.com", client_id);
                    final String scopes = "openid email profile https://www.googleapis.com/auth/drive.readonly";
                    final Uri redirectUri = Uri.parse(String.format("com.googleusercontent.apps.%s:/oauth2redirect", client_id));
                    final String loginHint = null;

                    AuthRequest authRequest = new AuthRequest.Builder(
                        serviceConfig,
                        client_id_android,
                        "code",
                        redirectUri)
                        .setScope(scopes)
                        .setProviderName(provider)
                        .setLoginHint(loginHint)
                        .build();

                    authorize_start(activity, authRequest, provider, index);
                  } catch (Exception ex2) {
                    Logger.log("DBX: authorize ERROR: " + ex2.toString());
                  }
                  break;
                }

                // Reached when the configuration is null or the fetch reported an exception. The
                // message names the provider as unreachable.
                final String msg = String.format(activity.getString(R.string.network_unknown_host_msg), TagReader.getProviderName("gd"));
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

              } while (false);
            } // onFetchConfigurationCompleted()
          });
    }
    catch(Exception ex)
    {
      Logger.log("DBX: authorize ERROR: " + ex.toString());
    }
  } // authorize_gd()

  /**
   * Microsoft is a public client. The offline_access scope is what makes the token response
   * include a refresh token.
   */
  private static void
    authorize_ms(Activity activity, int index)
  {
    try
    {
      final String provider = "ms";
      final String client_id = "YOUR_MS_CLIENT_ID";
      final String scopes = "user.read files.read.all offline_access";
      final Uri redirectUri = Uri.parse("jetaudio-appauth://oauth2/redirect");
      final String loginHint = null;

      AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
          Uri.parse(CloudStorageBrowser.endpoint("https://login.microsoftonline.com/common/oauth2/v2.0/authorize")), // authorization endpoint
          Uri.parse(CloudStorageBrowser.endpoint("https://login.microsoftonline.com/common/oauth2/v2.0/token"))); // token endpoint

      AuthRequest authRequest = new AuthRequest.Builder(
          serviceConfig,
          client_id,
          "code",
          redirectUri)
          .setScope(scopes)
          .setProviderName(provider)
          .setLoginHint(loginHint)
          .build();

      authorize_start(activity, authRequest, provider, index);
    }
    catch(Exception ex)
    {
      Logger.log("DBX: authorize ERROR: " + ex.toString());
    }
  } // authorize_ms()

  /**
   * pCloud is a confidential client with a client secret.
   */
  private static void
    authorize_pc(Activity activity, int index)
  {
    try
    {
      final String provider = "pcloud";
      final String client_id = "YOUR_PCLOUD_CLIENT_ID";
      final String client_secret = "YOUR_PCLOUD_CLIENT_SECRET";
      final Uri redirectUri = Uri.parse("jetaudio-appauth://oauth2/redirect");
      final String loginHint = null;

      AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
          Uri.parse(CloudStorageBrowser.endpoint("https://my.pcloud.com/oauth2/authorize")), // authorization endpoint
          Uri.parse(CloudStorageBrowser.endpoint("https://api.pcloud.com/oauth2_token"))); // token endpoint

      AuthRequest authRequest = new AuthRequest.Builder(
          serviceConfig,
          client_id,
          "code",
          redirectUri)
          .setProviderName(provider)
          .setLoginHint(loginHint)
          .setClientSecret(client_secret)
          .build();

      // The scheme passed is "pc", not the provider name "pcloud". handleTokenResponse checks for
      // "pc" to build the account id from userid and locationid.
      authorize_start(activity, authRequest, "pc", index);
    }
    catch(Exception ex)
    {
      Logger.log("DBX: authorize ERROR: " + ex.toString());
    }
  } // authorize_pc()

  /**
   * index and scheme travel as additional parameters inside the authorization request. AppAuth
   * hands that request back in the AuthorizationResponse, which is how handleTokenResponse and
   * getIndexFromAuthResponse recover them.
   */
  private static void
    authorize_start(Activity activity, AuthRequest request, String scheme, int index)
  {
    // Set additional parameters
    request.additionalParameters.put("index", Integer.toString(index));
    request.additionalParameters.put("scheme", scheme);

    // With the shared service, the result returns to the activity through onActivityResult.
    // Otherwise AppAuth reports completion and cancellation through PendingIntents that reopen the
    // activity.
    if(AppSettings.useAuthService())
    {
      // Create a single AuthorizationService instance and use for entire app
      createService();

      // Start the authorization activity
      activity.startActivityForResult(mAuthService.getAuthorizationRequestIntent(request.toAuthorizationRequest()), REQUEST_CODE_AUTORIZE);
    }
    else
    {
      // A throwaway service, used only to start this request and then disposed.
      AuthorizationService authService = new AuthorizationService(activity);

      // CLEAR_TOP with SINGLE_TOP lets an existing instance of the activity receive the result
      // instead of a new one. Both PendingIntents use the same intent, so success and cancel
      // arrive the same way, and handleAuthResponse tells them apart by whether the intent holds a
      // response. Uses mContext, so init must have run.
      Intent intent = new Intent(mContext, activity.getClass());
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      authService.performAuthorizationRequest(request.toAuthorizationRequest(),
          PendingIntent.getActivity(mContext, REQUEST_CODE_AUTORIZE, intent, FeatureFlags.getPendingIntentFlags()),
          PendingIntent.getActivity(mContext, REQUEST_CODE_AUTORIZE, intent, FeatureFlags.getPendingIntentFlags()));
      authService.dispose();
    }
  } // authorize_start()

  private static String
    buildUid(String scheme, String accountId)
  {
    // Normalize email
    final String id = accountId.replace(":", "").replace("@", "");
    return String.format("%s.%s", scheme, id);
  }

  /**
   * Creates the shared service at most once, under the lock.
   */
  private static void
    createService()
  {
    synchronized(mLock)
    {
      if(mAuthService == null)
      {
        mAuthService = new AuthorizationService(mContext);
      }
    }
  }

  /**
   * Disposes the service and drops the context and the in-memory states. The file is kept, so a
   * later init reloads them.
   */
  public static void
    destroy()
  {
    Logger.log("DBX: Destroy Auth States");
    synchronized(mLock)
    {
      destroyService();
      mContext = null;
      mAuthStatesMap = null;
    }
  } // destroy()

  private static void
    destroyService()
  {
    synchronized(mLock)
    {
      if(mAuthService != null)
      {
        mAuthService.dispose();
      }

      mAuthService = null;
    }
  } // destroyService()

  /**
   * Refreshes the token first if it is due, then returns it. Returns null when there is no state,
   * the refresh does not return NE_OK, the state is not authorized, or anything throws. The lock
   * is held throughout, so a refresh blocks other callers.
   */
  public static String
    getAccessToken(String uid)
  {
    synchronized(mLock)
    {
      try
      {
        if(refreshToken(uid) == NE_OK)
        {
          AuthState authState = getAuthState(uid);
          if(authState != null && authState.isAuthorized())
          {
            Logger.log("DBX: getAccessToken");
            return authState.getAccessToken();
          }
        }
      } catch(Exception ex)
      {
      }
    }

    return null;
  } // getAccessToken()

  /**
   * Returns null before init, after destroy, or for an unknown uid.
   */
  private static AuthState
    getAuthState(String uid)
  {
    synchronized(mLock)
    {
      if(mAuthStatesMap != null)
      {
        return mAuthStatesMap.get(uid);
      }
    }

    return null;
  } // getAuthState()

  /**
   * Refreshes on the calling thread. If the original sign-in used a login hint, the hint
   * parameters act as client authentication; otherwise the state's own authentication is used,
   * which includes the secret for confidential clients. Any exception here is returned as the
   * general NETWORK_ERROR without updating the state, and refreshToken treats that as a connection
   * failure.
   */
  private static AuthorizationException
    getFreshToken_sync(final AuthState authState)
  {
    try
    {
      if(authState.getLastAuthorizationResponse().request.loginHint != null)
      {
        LoginHintParams mNoClientAuthParams = new LoginHintParams(
            authState.getLastAuthorizationResponse().request.loginHint);

        return refreshTokenSync(authState, mNoClientAuthParams);
      }

      return refreshTokenSync(authState, authState.getClientAuthentication());
    } catch(Exception ex)
    {
      return AuthorizationException.GeneralErrors.NETWORK_ERROR;
    }
  } // getFreshToken_sync()

  /**
   * AppAuth refreshes only asynchronously and answers on the main thread, which refreshToken may be
   * blocking. This sends the same refresh request on the calling thread, updates the state with
   * the outcome and returns the error (null on success).
   */
  private static AuthorizationException
    refreshTokenSync(AuthState authState, ClientAuthentication clientAuth)
  {
    TokenRequest request = authState.createTokenRefreshRequest();
    TokenResponse response = null;
    AuthorizationException ex = null;
    InputStream in = null;

    try
    {
      // Builds the request the way AppAuth's own token request does: form-encoded POST, JSON
      // accepted, and any headers the client authentication supplies.
      HttpURLConnection conn = DefaultConnectionBuilder.INSTANCE.openConnection(request.configuration.tokenEndpoint);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setRequestProperty("Accept", "application/json");
      conn.setDoOutput(true);

      Map<String, String> headers = clientAuth.getRequestHeaders(request.clientId);
      if(headers != null)
      {
        for(Map.Entry<String, String> header : headers.entrySet())
        {
          conn.setRequestProperty(header.getKey(), header.getValue());
        }
      }

      // A copy, so that merging the client parameters, such as client_id or client_secret, leaves
      // the request's own map unchanged. Client parameters override request parameters with the
      // same key.
      Map<String, String> params = new HashMap<>(request.getRequestParameters());
      Map<String, String> clientParams = clientAuth.getRequestParameters(request.clientId);
      if(clientParams != null)
      {
        params.putAll(clientParams);
      }

      OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
      writer.write(UriUtil.formUrlEncode(params));
      writer.flush();

      in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
      // The "\\A" delimiter makes next() return the whole body as one string. An error status is
      // read from the error stream, so OAuth error JSON is still parsed.
      JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());

      // An "error" field becomes an OAuth token error. The code is mapped with byString, and the
      // description and URI are kept.
      if(json.has("error"))
      {
        String error = json.getString("error");
        ex = AuthorizationException.fromOAuthTemplate(AuthorizationException.TokenRequestErrors.byString(error),
            error, json.optString("error_description", null), UriUtil.parseUriIfAvailable(json.optString("error_uri")));
      }
      else
      {
        response = new TokenResponse.Builder(request).fromResponseJson(json).build();
      }
    } catch(IOException ioEx)
    {
      // I/O failures become NETWORK_ERROR, which refreshToken maps to NE_CONNECT; malformed JSON
      // becomes a deserialization error, which maps to NE_ERROR.
      ex = AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.NETWORK_ERROR, ioEx);
    } catch(JSONException jsonEx)
    {
      ex = AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR, jsonEx);
    } finally
    {
      try
      {
        if(in != null)
        {
          in.close();
        }
      } catch(IOException closeEx)
      {
      }
    }

    // The state is updated with either the new tokens or the exception. refreshToken then checks
    // getAuthorizationException to see whether the failure was recorded in the state, which
    // requires a new sign-in.
    authState.update(response, ex);
    return ex;
  } // refreshTokenSync()

  /**
   * Parses the "index" parameter carried by the request. For example, "3" gives 3; a missing,
   * empty or non-numeric value gives INDEX_DEFAULT (-1).
   */
  private static int
    getIndexFromAuthResponse(AuthorizationResponse authResponse)
  {
    int index = INDEX_DEFAULT;

    try
    {
      if(authResponse != null)
      {
        String si = authResponse.request.additionalParameters.get("index");
        if(!TextUtils.isEmpty(si))
        {
          index = Integer.parseInt(si);
        }
      }
    } catch(Exception ex)
    {
    }

    Logger.log("DBX: indexFromResponse: " + index);
    return index;
  } // getIndexFromAuthResponse()

  /**
   * Takes the intent that returned from the browser flow. Without a response, the callback gets
   * INDEX_DEFAULT and the exception from the intent. Otherwise the authorization code is exchanged
   * asynchronously, and handleTokenResponse completes the sign-in.
   */
  public static void
    handleAuthResponse(final Activity activity, Intent intent, final AuthResultCallback callback)
  {
    // When user returns to the app
    AuthorizationResponse authResp = AuthorizationResponse.fromIntent(intent);
    AuthorizationException exception = AuthorizationException.fromIntent(intent);

    if(authResp == null)
    {
      Logger.log("DBX: Authorization Failed: " + exception.toString());

      if(callback != null)
      {
        callback.onAuthResult(null, null, INDEX_DEFAULT, exception);
      }

      return;
    }

    // The token exchange needs the shared service.
    createService();

    // Exchange authorization code for tokens - request completed. Provide a callback for notification.
    // Store the AuthState for future token requests

    if(authResp.request.loginHint != null)
    {
      LoginHintParams mNoClientAuthParams = new LoginHintParams(authResp.request.loginHint);

      // Sign-ins that used a login hint authenticate with the hint parameters instead of a client
      // secret.
      mAuthService.performTokenRequest(authResp.createTokenExchangeRequest(), mNoClientAuthParams,
          new AuthorizationService.TokenResponseCallback()
          {
            @Override
            public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex)
            {
              handleTokenResponse(activity, authResp, tokenResponse, ex, callback);
            }
          });
    }
    else
    {
      mAuthService.performTokenRequest(authResp.createTokenExchangeRequest(), getClientAuthentication(authResp),
          new AuthorizationService.TokenResponseCallback()
          {
            @Override
            public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex)
            {
              handleTokenResponse(activity, authResp, tokenResponse, ex, callback);
            }
          });
    }
  } // handleAuthResponse()

  /**
   * How the client authenticates at the token endpoint: a confidential one (Box, pCloud, built with
   * a client secret) sends its secret in the form, the others only their client id.
   */
  private static ClientAuthentication
    getClientAuthentication(AuthorizationResponse authResponse)
  {
    // The secret is looked up by client id; null means a public client.
    String secret = AuthRequest.getClientSecret(authResponse.request.clientId);
    return secret == null ? NoClientAuthentication.INSTANCE : new ClientSecretPost(secret);
  }

  /**
   * The state of a new sign-in. A confidential client keeps its secret in it as its registration,
   * so that the refreshes (the state's getClientAuthentication) send it too, after a restart as well.
   */
  private static AuthState
    newAuthState(AuthorizationResponse authResponse, TokenResponse tokenResponse, AuthorizationException ex)
  {
    // Public clients keep the plain constructor.
    String secret = AuthRequest.getClientSecret(authResponse.request.clientId);
    if (secret == null)
      return new AuthState(authResponse, tokenResponse, ex);

    // Building the state from a registration response that holds the secret and the
    // client_secret_post method is what makes the state's getClientAuthentication send the secret
    // on refresh. Because the registration is serialized with the state, this still works after
    // init reloads it.
    AuthState authState = new AuthState(new RegistrationResponse.Builder(new RegistrationRequest.Builder(
        authResponse.request.configuration, Collections.singletonList(authResponse.request.redirectUri)).build())
        .setClientId(authResponse.request.clientId)
        .setClientSecret(secret)
        .setTokenEndpointAuthMethod(ClientSecretPost.NAME)
        .build());
    // The authorization response is applied before the token response, so the state holds the
    // configuration and request that later refresh requests are built from.
    authState.update(authResponse, null);
    authState.update(tokenResponse, ex);
    return authState;
  }

  /**
   * Failure reports the scheme and index with a null uid. Success builds the state and derives an
   * account id. With an account id, the state is stored at once; without one, the user info
   * endpoint is queried in the background, and the callback runs when that finishes.
   */
  private static void
    handleTokenResponse(final Activity activity, final AuthorizationResponse authResponse,
        final TokenResponse tokenResponse, final AuthorizationException ex, final AuthResultCallback callback)
  {

    do
    {
      if (tokenResponse == null || ex != null) {
        Logger.log("DBX: Token Error: authResponse: " + authResponse);
        Logger.log("DBX: Token Error: tokenResponse: " + tokenResponse);
        Logger.log("DBX: Token Error: ex: " + ex);

        if (callback != null) {
          if (authResponse != null) {
            callback.onAuthResult(
                authResponse.request.additionalParameters.get("scheme"),
                null,
                getIndexFromAuthResponse(authResponse),
                ex);
          } else {
            callback.onAuthResult(null, null, INDEX_DEFAULT, ex);
          }
        }

        break;
      }

      final AuthState authState = newAuthState(authResponse, tokenResponse, ex);
      final String scheme = authResponse.request.additionalParameters.get("scheme");
      final int index = getIndexFromAuthResponse(authResponse);

      Logger.log(String.format("DBX: Got authorization tokens: %d (%s), %s",
          index, scheme, authState.toString()));

      // Taken from the token response when the provider returns it there.
      String account_id = tokenResponse.additionalParameters.get("account_id");

      // pCloud's account id is "userid_locationid". For example, userid 12 and locationid 1 give
      // "12_1", so the uid is "pc.12_1".
      if (scheme.equalsIgnoreCase("pc"))
      {
        account_id = String.format("%s_%s",
            tokenResponse.additionalParameters.get("userid"),
            tokenResponse.additionalParameters.get("locationid"));
      }

      // An exception while storing is swallowed, and the callback is then skipped.
      if (!TextUtils.isEmpty(account_id))
      {
        try {
          final String uid = buildUid(scheme, account_id);
          addAuthState(activity, authState, uid);

          if (callback != null)
          {
            callback.onAuthResult(scheme, uid, index, ex);
          }
        } catch (Exception ex2)
        {
        }

        break;
      }

      // No account id in the token response: query the user info endpoint
      BackgroundTask.execute(activity,
          true,
          new BackgroundTask.TaskCallback()
          {
            // Holds the lookup result from doInBackground until onPostExecute reads it.
            public ListResult userInfo;

            @Override
            public boolean
            doInBackground()
            {
              Uri uri = null;

              try
              {
                // Only a configuration fetched from discovery (Google) has a user info endpoint.
                // For the other providers, uri stays null.
                if (authResponse.request.configuration.discoveryDoc != null)
                {
                  uri = authResponse.request.configuration.discoveryDoc.getUserinfoEndpoint();
                }
              } catch (Exception ex2)
              {
              }

              try
              {
                userInfo = JDavUtils.getUserInfo(
                    mContext,
                    tokenResponse.accessToken,
                    scheme,
                    uri);
              } catch (Exception ex2)
              {
              }

              // Always returns true; a failed lookup shows up as a null userInfo instead.
              return true;
            }

            @Override
            public void
            onPostExecute(boolean success)
            {
              // If no account id is found, nothing is stored and the callback gets a null uid with
              // a null exception.
              String uid = null;

              if (userInfo != null && userInfo.accountInfo != null)
              {
                final String fieldName = "account_id";
                uid = userInfo.accountInfo.get(fieldName);

                if (!TextUtils.isEmpty(uid))
                {
                  uid = buildUid(scheme, uid);
                  addAuthState(activity, authState, uid);
                }
              }

              if(callback != null)
              {
                callback.onAuthResult(scheme, uid, index, ex);
              }
            }
          });

    } while(false);
  } // handleTokenResponse()

  /**
   * Loads the states once. A second call returns early while both the map and the context are set.
   * Records are read until readUTF fails at end of file or a key or value is empty. A missing file
   * leaves the map empty. A record that fails to deserialize stops the loading, but states read
   * before it are kept.
   */
  public static void
    init(Context context)
  {
    Logger.log("DBX: Loading Auth States");

    synchronized(mLock)
    {
      if(mAuthStatesMap != null && mContext != null)
      {
        // NOTE: Already Loaded
        return;
      }

      mContext = context;
      mAuthStatesMap = new HashMap<String, AuthState>();

      FileInputStream fileIn = null;
      BufferedInputStream bufferedIn = null;

      try
      {
        fileIn = context.openFileInput(AUTHSTATES_FILENAME);
        bufferedIn = new BufferedInputStream(fileIn);
        DataInputStream dataIn = new DataInputStream(bufferedIn);

        do
        {
          String key;
          String value;

          try
          {
            key = dataIn.readUTF();
            value = dataIn.readUTF();

          } catch(Exception ex)
          {
            // EOF here
            break;
          }

          if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
          {
            // EOF here
            break;
          }

          AuthState authState = AuthState.jsonDeserialize(value);
          mAuthStatesMap.put(key, authState);

        } while(true);
      }
      catch(Exception ex)
      {
      }

      try
      {
        if(bufferedIn != null)
        {
          bufferedIn.close();
        }

        if(fileIn != null)
        {
          fileIn.close();
        }
      } catch(Exception ex)
      {
      }
    }

    JDav.isAuthError();

  } // init()

  /**
   * Checks only the stored state and never refreshes. It is false for an unknown uid and on any
   * exception.
   */
  public static boolean
    isAuthorized(String uid)
  {
    synchronized(mLock)
    {
      try
      {
        AuthState authState = getAuthState(uid);

        if(authState == null)
        {
          return false;
        }

        if(authState.isAuthorized())
        {
          return true;
        }

      } catch(Exception ex)
      {
      }
    }

    return false;
  } // isAuthorized()

  /**
   * True when there is no state, when the recorded exception is anything other than the general
   * NETWORK_ERROR, or when anything throws. False when the state is authorized, when the only
   * failure was that network error, or when it is unauthorized but has no recorded exception.
   */
  public static boolean
    needAuthorization(String uid)
  {
    synchronized(mLock)
    {
      try
      {
        AuthState authState = getAuthState(uid);

        if(authState == null)
        {
          return true;
        }

        if(authState.isAuthorized())
        {
          return false;
        }

        AuthorizationException ex = authState.getAuthorizationException();

        if(ex != null)
        {
          if(ex.type == AuthorizationException.GeneralErrors.NETWORK_ERROR.type)
          {
            // Network errors alone do not require a new authorization
            if(ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code)
            {
              return false;
            }

            return true;
          }
          else
          {
            return true;
          }
        }

      } catch(Exception ex)
      {
        return true;
      }
    }

    return false;
  } // needAuthorization()

  public static void
    onClose()
  {
    Logger.log("DBX: onClose");
    synchronized(mLock)
    {
    }
  } // onClose()

  public static void
    onOpen()
  {
    Logger.log("DBX: onOpen");
    synchronized(mLock)
    {
    }
  } // onOpen()

  /**
   * Returns one of the NE_ codes. The whole check and refresh run under the lock, so concurrent
   * callers wait and do not refresh the same state twice.
   */
  public static int
    refreshToken(String uid)
  {
    synchronized(mLock)
    {
      try
      {
        Logger.log("DBX: refreshToken: START");

        final AuthState authState = getAuthState(uid);

        if(authState != null)
        {
          if(!authState.isAuthorized())
          {
            // NOT Authorized
            // Client will need to authorize (refresh token is bad)
            Logger.log("DBX: refreshToken: NOT Authorized");
            return NE_AUTH;
          }

          // No network call while the access token is still valid.
          if(!authState.getNeedsTokenRefresh())
          {
            // Token is already FRESH
            Logger.log("DBX: refreshToken: Token is FRESH");
            return NE_OK;
          }

          createService();

          AuthorizationException ex2;

          // On the main thread, the refresh runs in a background task. get() waits for it, so the
          // caller still blocks, but the network I/O runs off the main thread.
          if(Looper.getMainLooper().getThread() == Thread.currentThread())
          {
            Logger.log("DBX: refreshToken: ASYNC");

            // Main Thread
            AsyncTask<String, Integer, AuthorizationException> task =
                new BackgroundTask<String, Integer, AuthorizationException>()
                {
                  @Override
                  public AuthorizationException
                    doInBackground(String...param)
                  {
                    return getFreshToken_sync(authState);
                  }
                };

            task.execute();
            ex2 = task.get();
          }
          else
          {
            Logger.log("DBX: refreshToken: SYNC");

            // Task thread
            ex2 = getFreshToken_sync(authState);
          }

          // Only a successful refresh is saved; the file is rewritten with all states.
          if(ex2 == null)
          {
            Logger.log("DBX: refreshToken OK");
            saveStates(mContext);
            return NE_OK;
          }

          // The error was recorded in the state, so the user must sign in again.
          if(authState.getAuthorizationException() != null)
          {
            // NOT Authorized
            // Client will need to authorize
            Logger.error("DBX: refreshToken Error: ex1: " + ex2 + ", ex2: " + authState.getAuthorizationException());
            return NE_AUTH;
          }

          // Both type and code must match the general NETWORK_ERROR. This covers I/O failures and
          // every exception caught in getFreshToken_sync. The state is not saved, so the next call
          // tries again.
          if(ex2.type == AuthorizationException.GeneralErrors.NETWORK_ERROR.type)
          {
            if(ex2.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code)
            {
              // Do NOT save new "tokens" to File
              Logger.error("DBX: refreshToken Network Error: IGNORE (no save)");
              return NE_CONNECT;
            }
          }

          // For example, a malformed response that gave JSON_DESERIALIZATION_ERROR.
          Logger.error("DBX: refreshToken Other Error: " + ex2.toString());
          return NE_ERROR;
        }

        Logger.log("DBX: refreshToken: NO AuthState");
        return NE_AUTH;

      } catch(Exception ex1)
      {
        Logger.error("DBX: refreshToken ERROR: " + ex1.toString());
        return NE_ERROR;
      }
    }
  } // refreshToken()

  /**
   * Forgets the account and rewrites the file. Before init, nothing happens.
   */
  public static void
    removeAuthState(Context context, String uid)
  {
    synchronized(mLock)
    {
      if(mAuthStatesMap != null)
      {
        mAuthStatesMap.remove(uid);
        saveStates(context);
      }
    }
  } // removeAuthState()

  /**
   * Truncates the file and writes every entry as uid followed by JSON, in the format init reads.
   * Mode 0 is private to the app. An exception stops the write and is swallowed, leaving only the
   * entries written so far.
   */
  private static void
    saveStates(Context context)
  {
    Logger.log("DBX: Saving Auth States");

    synchronized(mLock)
    {
      if(mAuthStatesMap != null)
      {
        FileOutputStream fileOut = null;
        BufferedOutputStream bufferedOut = null;

        try
        {
          fileOut = context.openFileOutput(AUTHSTATES_FILENAME, 0);
          bufferedOut = new BufferedOutputStream(fileOut);

          DataOutputStream dataOut = new DataOutputStream(bufferedOut);

          for(Map.Entry<String, AuthState> entry : mAuthStatesMap.entrySet())
          {
            dataOut.writeUTF(entry.getKey());
            final String serialization = entry.getValue().jsonSerializeString();
            dataOut.writeUTF(serialization);
          }

          // Closing the data stream flushes the buffer into the file. The closes below then repeat
          // on streams that are already closed.
          dataOut.close();

        } catch(Exception ex)
        {
        }

        try
        {
          if(bufferedOut != null)
          {
            bufferedOut.close();
          }

          if(fileOut != null)
          {
            fileOut.close();
          }
        } catch(Exception ex)
        {
        }
      }
    }
  } // saveStates()

  /**
   * scheme and index come from the original request. uid is null unless an account was stored, and
   * ex is non-null on failure.
   */
  public static interface AuthResultCallback
  {
    public void onAuthResult(String scheme, String uid, int index, Exception ex);
  }
}
