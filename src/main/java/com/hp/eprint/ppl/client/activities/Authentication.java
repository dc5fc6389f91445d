/*
 * Builds the sign-in and activation screens and decides which one to show first. It reads one of
 * three inputs: saved instance state after a restart, a VIEW intent from an activation link, or
 * launch extras naming the server type. The chosen server entry is kept in the inherited
 * serverInfo field, alongside mType, activationCode and the fromURI and from_termsofuse flags.
 * Every dead end shows a generic error whose OK button cancels and finishes the activity.
 * setFormActions runs at the end of the restore and launch-extra paths, but the activation-link
 * path returns before reaching it.
 */
package com.hp.eprint.ppl.client.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.data.application.ApplicationSettings;
import com.hp.eprint.ppl.client.data.application.ServerInfo;
import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.Log;
import com.hp.eprint.ppl.client.util.UserMessage;

public class Authentication extends AbstractAuthentication {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the base class has already called finish during its setup, the isFinishing check
        // stops onCreate before any views are looked up.
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        // The progress dialog is only configured here and is not shown.
        sslProgressDialog = new ProgressDialog(this);
        sslProgressDialog.setIndeterminate(true);
        sslProgressDialog.setMessage(getText(R.string.loading));

        flipper = (ViewFlipper) findViewById(R.id.authentication_flipper);

        ed_servername = (EditText) findViewById(R.id.settings_edservername);
        ed_email = (EditText) findViewById(R.id.authentication_requestactivation_email);
        ed_code = (EditText) findViewById(R.id.authentication_activate_code);
        // Link that lets the user switch to a different server.
        authentication_change_server = (TextView) findViewById(R.id.authentication_change_server);
        authentication_settings_cancel = (TextView) findViewById(R.id.settings_cancel);
        authentication_request_activation_cancel = (TextView) findViewById(R.id.settings_request_activation_cancel);
        // Both cancel links share one listener that routes to back-press handling, so cancelling
        // behaves like pressing Back.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        };
        authentication_settings_cancel.setOnClickListener(cancelListener);
        authentication_request_activation_cancel.setOnClickListener(cancelListener);

        // Switching servers opens the add-enterprise form and also clears the enterprise SSL state
        // stored in the shared application settings.
        authentication_change_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreen(Screen.ADDENTERPRISE);
                ApplicationData.getInstance().getApplicationSettings().cleanEnterpriseSSLState();
            }
        });

        // Starting on the blank screen keeps any form from showing until one of the paths below
        // has picked the right screen.
        changeScreen(Screen.BLANK);

        // restore from saved instance state
        if (savedInstanceState != null) {
            // The screen saved under "current_screen" is restored and the intent is not processed
            // again, so recreating the activity does not repeat an activation.
            changeScreen(AbstractAuthentication.Screen.getValue(savedInstanceState.getInt("current_screen")));
            setFormActions();
            return;
        }

        ApplicationData applicationData = ApplicationData.getInstance();
        ApplicationSettings applicationSettings = applicationData.getApplicationSettings();
        Intent intentThis = getIntent();

        String action = intentThis.getAction();
        // Here I check to see that the Activity was invoked via a VIEW, which tells me a URI is
        // involved.
        if (action != null && Intent.ACTION_VIEW.equals(action)) {
            // Only a link that passes the inherited eligibility check is treated as an activation
            // link; other links get the market-specific error below.
            if (super.isElegibleForLinkAuthentication()) {

                Uri storedData = intentThis.getData();

                String code = storedData.getQueryParameter(Constants.ACTIVATION_TAG);
                String act = storedData.getQueryParameter(Constants.AUTHENTICATION_CODE);
                String dir = storedData.getQueryParameter("dir");

                String actTag = null;

                // The activation-tag parameter takes priority over the authentication-code
                // parameter. If the link carries neither, activationCode ends up null.
                if (code == null) {
                    actTag = act;
                } else {
                    actTag = code;
                }

                fromURI = true;
                activationCode = actTag;
                // The "dir" parameter picks the server entry, compared case-insensitively. Any
                // value other than ENTERPRISE or PPL leaves serverInfo as it was.
                if (dir.equalsIgnoreCase("ENTERPRISE")) {
                    serverInfo = applicationData.getServerInfoByType("ENTERPRISE");
                } else if (dir.equalsIgnoreCase("PPL")) {
                    serverInfo = applicationData.getServerInfoByType("PPL");
                }

                if (serverInfo == null) {
                    new UserMessage(UserMessage.MessageCode.GENERIC_ERROR, this) {

                        @Override
                        public void onClickOK() {
                            setResult(RESULT_CANCELED);
                            finish();
                        };
                    };

                    return;
                }

                // Status 0 or -1 starts activation. Status 1 only shows an "already activated"
                // toast and keeps the activity open. Any other value, for example 2, shows the
                // error and finishes.
                if ((serverInfo.getActivationStatus() == 0)
                        || (serverInfo.getActivationStatus() == -1)) {

                    onActivate();
                } else if (serverInfo.getActivationStatus() == 1) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.authentication_usertag_alreadyactivated),
                            Toast.LENGTH_LONG).show();
                } else {
                    new UserMessage(UserMessage.MessageCode.GENERIC_ERROR, this) {
                        @Override
                        public void onClickOK() {
                            setResult(RESULT_CANCELED);
                            finish();
                        };
                    };
                    return;
                }

            } else {
                Log.d(Constants.LOG_TAG, "Authentication - Invalid parameters");
                // The failure response depends on the market build. CANONICAL shows an error
                // dialog that finishes the activity, GOOD only shows a toast, and any other market
                // shows nothing.
                if (applicationData.getCurrentApplicationMarketName() == Constants.ApplicationMarketName.CANONICAL) {
                    new UserMessage(UserMessage.MessageCode.GENERIC_ERROR, this) {

                        @Override
                        public void onClickOK() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    };
                } else if (applicationData.getCurrentApplicationMarketName() == Constants.ApplicationMarketName.GOOD) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.authentication_genericerror),
                            Toast.LENGTH_LONG).show();
                }
            }
            return;

        } else {
            // The boolean extras set by the launcher choose the server type. PARTNER is handled as
            // PPL.
            if (intentThis.getExtras().getBoolean("ENTERPRISE")) {
                mType = "ENTERPRISE";

                // TODO would be nice to not have to do this check
                ServerInfo enterpriseServerInfo = applicationData.getServerInfoByType("ENTERPRISE");
                // A missing enterprise entry is created and added to the settings, so the lookup
                // by mType below finds it.
                if (enterpriseServerInfo == null) {
                    enterpriseServerInfo = new ServerInfo();
                    enterpriseServerInfo.setType("ENTERPRISE");
                    applicationSettings.add(enterpriseServerInfo);
                }
            } else if ((intentThis.getExtras().getBoolean("PPL"))
                    || (intentThis.getExtras().getBoolean("PARTNER"))) {
                mType = "PPL";

                if (intentThis.getExtras().getBoolean("from_termsofuse")) {
                    from_termsofuse = true;
                }

            } else {
                // If none of the ENTERPRISE, PPL or PARTNER extras is true, the launch cannot be
                // routed and the activity closes as cancelled.
                new UserMessage(UserMessage.MessageCode.GENERIC_ERROR, this) {
                    @Override
                    public void onClickOK() {
                        setResult(RESULT_CANCELED);
                        finish();
                    };
                };
                return;
            }

            changeScreen(Screen.BLANK);

            serverInfo = applicationData.getServerInfoByType(mType);

            if (serverInfo == null) {
                new UserMessage(UserMessage.MessageCode.GENERIC_ERROR, this) {
                    @Override
                    public void onClickOK() {
                        setResult(RESULT_CANCELED);
                        finish();
                    };
                };
                return;
            }

            // A token counts only if it is non-null and non-empty.
            boolean hasToken = serverInfo.getToken() != null && serverInfo.getToken().length() > 0;

            // For an enterprise server that already has a token, the email and server fields are
            // locked if they are already filled. Every other case leaves both fields editable.
            if (mType.equals("ENTERPRISE") && hasToken) {
                if (serverInfo.getUserEmail() != null && serverInfo.getUserEmail().length() > 0) {
                    ed_email.setEnabled(false);
                }
                if (serverInfo.getBaseURL() != null && serverInfo.getBaseURL().length() > 0) {
                    ed_servername.setEnabled(false);
                }
            } else {
                ed_servername.setEnabled(true);
                ed_email.setEnabled(true);
            }

            // fillFields runs after the enabled states are set, so the fields get their values
            // whether they are locked or editable.
            fillFields();

            // if user tag exists just
            // tries to register the device
            if (serverInfo.getType().equalsIgnoreCase("PPL")
                    || serverInfo.getType().equalsIgnoreCase("PARTNER")) {
                checkUserTagAndValidation();
            } else {
                // Enterprise goes straight to the user-tag check only if a base URL is set and the
                // status is not -1. Otherwise the "server_verified" extra picks the
                // activation-request form over the add-server form.
                if (serverInfo.getBaseURL() != null && serverInfo.getBaseURL().length() > 0
                        && serverInfo.getActivationStatus() != -1) {

                    checkUserTagAndValidation();
                } else {

                    if (getIntent().getExtras().getBoolean("server_verified")) {
                        changeScreen(Screen.REQUEST_ACTIVATION);
                    } else {
                        changeScreen(Screen.ADDENTERPRISE);
                    }
                }
            }
        }

        // The form actions are attached only after the screen has been chosen.
        setFormActions();
    }

}
