/*
 * Walks a user through adding a print server, asking it for an activation code by email and
 * trading that code for a token. Each step is a flipper child chosen by a Screen ordinal. The
 * add-server submit starts an SSL probe whose result comes back through onPostSslVerification,
 * which stores the server with the scheme the probe found and moves on. The two later steps go
 * through request, which runs a GET off the UI thread and hands a 200 body to an Answer. The
 * shared serverInfo record is changed and persisted after each successful step. This class reads
 * serverInfo and the view fields but never looks up the views itself.
 */
package com.hp.eprint.ppl.client.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hp.epe.security.network.SslConsultant;
import com.hp.epe.security.network.SslType;
import com.hp.epe.security.network.UserSslState;
import com.hp.epe.security.network.VerifySslTypeAsyncTask;
import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.core.networking.AbstractNetworkManager;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.data.application.ApplicationSettings;
import com.hp.eprint.ppl.client.data.application.ServerInfo;
import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.Log;
import com.hp.eprint.ppl.client.util.UserMessage;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Adds a server, asks it for an activation code for the user's email and activates the device with
 * that code. Each step is one child of the flipper.
 */
public abstract class AbstractAuthentication extends ActivityBase implements SslConsultant {

    /**
     * Milliseconds, used by request as both the socket timeout and the connection timeout.
     */
    private static final int TIMEOUT = 20000;

    /**
     * The constant order must match the flipper's children, because the ordinal is the child
     * index. getValue maps an index back, for example 2 to REQUEST_ACTIVATION; an index outside 0
     * to 3 throws ArrayIndexOutOfBoundsException.
     */
    public enum Screen {
        BLANK, ADDENTERPRISE, REQUEST_ACTIVATION, ACTIVATE;

        public static Screen getValue(int value) {
            return values()[value];
        }
    }

    protected ProgressDialog sslProgressDialog;
    protected ViewFlipper flipper;
    protected EditText ed_servername;
    protected EditText ed_email;
    protected EditText ed_code;
    protected TextView authentication_change_server;
    protected TextView authentication_settings_cancel;
    protected TextView authentication_request_activation_cancel;
    protected boolean fromURI;
    protected boolean from_termsofuse;
    protected String activationCode;
    /**
     * The server record that every step reads and updates. It lives inside the application
     * settings, so persist() saves the changes.
     */
    protected ServerInfo serverInfo;
    /**
     * The server type key, saved with the state so that serverInfo can be found again after
     * recreation.
     */
    protected String mType;
    /**
     * Mirrors the flipper's displayed child so onSaveInstanceState can store it. Change it only
     * through changeScreen so the two stay in step.
     */
    private Screen currentScreen = Screen.BLANK;
    /** The server being added, with the scheme the SSL check starts from. */
    private String serverUrl;

    public AbstractAuthentication() {
        super(R.layout.authentication, true);
    }

    protected void changeScreen(Screen screen) {
        currentScreen = screen;
        flipper.setDisplayedChild(screen.ordinal());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen goes on with the record and the server it had.
        if (savedInstanceState != null) {
            // The record is looked up again by type rather than restored itself.
            // getServerInfoByType returns null when no server of that type exists any more.
            mType = savedInstanceState.getString("type");
            serverUrl = savedInstanceState.getString("server_url");
            if (mType != null) {
                serverInfo = ApplicationData.getInstance().getServerInfoByType(mType);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The screen is saved by ordinal, next to the type and the server URL that onCreate reads
        // back.
        outState.putInt("current_screen", currentScreen.ordinal());
        outState.putString("type", mType);
        outState.putString("server_url", serverUrl);
    }

    /**
     * Requires serverInfo to be non-null.
     */
    protected void fillFields() {
        ed_servername.setText(serverInfo.getBaseURL());
        ed_email.setText(serverInfo.getUserEmail());
    }

    private ApplicationSettings settings() {
        return ApplicationData.getInstance().getApplicationSettings();
    }

    private void persist() {
        ApplicationData.getInstance().persist(ApplicationData.PersistenceType.SETTINGS);
    }

    protected void setFormActions() {
        findViewById(R.id.authentication_addenterprise_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name after trimming shows a message and stops before any network work.
                String name = ed_servername.getText().toString().trim();
                if (name.isEmpty()) {
                    new UserMessage(UserMessage.MessageCode.EMPTY_SERVER_NAME, AbstractAuthentication.this);
                    return;
                }
                serverUrl = name.contains("://") ? name : "https://" + name;
                // This activity is the SslConsultant, so the probe's verdict arrives in
                // onPostSslVerification.
                new VerifySslTypeAsyncTask<AbstractAuthentication>(AbstractAuthentication.this, sslProgressDialog)
                        .execute(serverUrl);
            }
        });
        findViewById(R.id.authentication_requestactivation_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = ed_email.getText().toString().trim();
                if (email.isEmpty()) {
                    new UserMessage(UserMessage.MessageCode.EMPTY_EMAIL, AbstractAuthentication.this);
                    return;
                }
                // The email is URL-encoded as UTF-8, so "a+b@x" is sent as "a%2Bb%40x".
                request("/activation?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8),
                        UserMessage.MessageCode.CONNECTION_ERROR, new Answer() {
                            @Override
                            public void onAnswer(String body) {
                                // Status 0 marks a code as requested but not yet used;
                                // checkUserTagAndValidation sends that state straight to the
                                // ACTIVATE screen.
                                serverInfo.setUserEmail(email);
                                serverInfo.setActivationStatus(0);
                                persist();
                                changeScreen(Screen.ACTIVATE);
                            }
                        });
            }
        });
        findViewById(R.id.authentication_activate_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed code is kept in the field because onActivate reads it from there.
                activationCode = ed_code.getText().toString().trim();
                onActivate();
            }
        });
    }

    @Override
    public void onPostSslVerification(final SslType sslType) {
        // A trusted https server or a plain http server is stored at once. The three certificate
        // problems ask the user first, and any other verdict shows a connection error.
        switch (sslType) {
            case https_trusted:
            case http:
                storeServer(sslType);
                break;
            case https_self_signed:
            case https_hostname_does_not_match:
            case https_certificate_invalid:
                new UserMessage(R.string.authentication_untrusted_server, this,
                        UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {
                    @Override
                    public void onClickOK() {
                        // Allowing always makes request use the trust-all client for ENTERPRISE
                        // servers from now on.
                        settings().setEnterpriseSSLState(UserSslState.user_allowed_always);
                        storeServer(sslType);
                    }

                    @Override
                    public void onClickCancel() {
                        // Cancelling records the denial and leaves the user on the add-server
                        // screen.
                        settings().setEnterpriseSSLState(UserSslState.user_denied_prompt);
                    }
                };
                break;
            default:
                new UserMessage(UserMessage.MessageCode.CONNECTION_ERROR, this);
                break;
        }
    }

    private void storeServer(SslType sslType) {
        String scheme = sslType == SslType.http ? "http" : "https";
        serverInfo.setBaseURL(scheme + serverUrl.substring(serverUrl.indexOf("://")));
        persist();
        changeScreen(Screen.REQUEST_ACTIVATION);
    }

    /**
     * Exchanges activationCode for the account's token.
     */
    protected void onActivate() {
        // String.valueOf turns a null code into the text "null" instead of throwing.
        request("/token?code=" + URLEncoder.encode(String.valueOf(activationCode), StandardCharsets.UTF_8),
                UserMessage.MessageCode.INVALID_CODE, new Answer() {
                    @Override
                    public void onAnswer(String token) {
                        // Status 1 together with a non-empty token is what isAuthenticatedAny and
                        // checkUserTagAndValidation treat as activated.
                        serverInfo.setToken(token);
                        serverInfo.setActivationStatus(1);
                        persist();
                        Intent intent = new Intent(Constants.AUTENTICATION_MUTE);
                        intent.putExtra(Constants.STATUS, Constants.SUCCESS);
                        // Sent through LocalBroadcastManager, so only receivers in this process
                        // get the success notice.
                        LocalBroadcastManager.getInstance(AbstractAuthentication.this).sendBroadcast(intent);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    protected void checkUserTagAndValidation() {
        boolean hasToken = serverInfo.getToken() != null && serverInfo.getToken().length() > 0;
        // No email leads to REQUEST_ACTIVATION. Status 1 with a token means already activated, so
        // the screen finishes. Status 0 leads to ACTIVATE. Anything else, such as status 1 without
        // a token, goes back to REQUEST_ACTIVATION.
        if (serverInfo.getUserEmail() == null || serverInfo.getUserEmail().length() == 0) {
            changeScreen(Screen.REQUEST_ACTIVATION);
        } else if (serverInfo.getActivationStatus() == 1 && hasToken) {
            Toast.makeText(getApplicationContext(), R.string.authentication_usertag_alreadyactivated, Toast.LENGTH_LONG)
                    .show();
            setResult(RESULT_OK);
            finish();
        } else if (serverInfo.getActivationStatus() == 0) {
            changeScreen(Screen.ACTIVATE);
        } else {
            changeScreen(Screen.REQUEST_ACTIVATION);
        }
    }

    protected boolean isElegibleForLinkAuthentication() {
        Uri link = getIntent().getData();
        // getQueryParameter only works on hierarchical URIs, so that check comes first. The link
        // also needs a "dir" parameter and either an activation tag or an authentication code.
        return link != null && link.isHierarchical() && link.getQueryParameter("dir") != null
                && (link.getQueryParameter(Constants.ACTIVATION_TAG) != null
                        || link.getQueryParameter(Constants.AUTHENTICATION_CODE) != null);
    }

    /**
     * Runs on the UI thread with the body of a 200 response.
     */
    private interface Answer {
        void onAnswer(String body);
    }

    /**
     * Asks the server off the UI thread; a 200 answer goes to the answer, anything else shows the
     * error. An enterprise server the user allowed always is asked with the trust-all client.
     */
    private void request(String path, final UserMessage.MessageCode error, final Answer answer) {
        // The trust-all client is used only when the server type is ENTERPRISE, compared
        // case-insensitively, and the user chose to allow it always.
        final boolean trustAll = "ENTERPRISE".equalsIgnoreCase(serverInfo.getType())
                && settings().getEnterpriseSSLState() == UserSslState.user_allowed_always;
        final String url = serverInfo.getBaseURL() + path;
        // Keeps rotation from recreating the activity while the task runs; onPostExecute unlocks
        // it again.
        lockScreen();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    AbstractNetworkManager networkManager = ApplicationData.getInstance().getNetworkManager();
                    DefaultHttpClient client = trustAll ? networkManager.getTrustAllCertsDefaultHttpClient(TIMEOUT, TIMEOUT)
                            : networkManager.getDefaultHttpClient(TIMEOUT, TIMEOUT);
                    HttpResponse response = client.execute(new HttpGet(url));
                    // A response with no entity counts as an empty body, so a 200 with no content
                    // still reaches the answer as "". Any other status gives null, which shows the
                    // error.
                    String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
                    return response.getStatusLine().getStatusCode() == 200 ? body : null;
                } catch (IOException | RuntimeException e) {
                    Log.e(Constants.LOG_TAG, "AbstractAuthentication::request " + url, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String body) {
                // The screen is unlocked before either outcome is shown.
                unlockScreen();
                if (body == null) {
                    new UserMessage(error, AbstractAuthentication.this);
                } else {
                    answer.onAnswer(body);
                }
            }
        }.execute();
    }
}
