package com.hp.eprint.ppl.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.hp.eprint.ppl.client.common.R;
import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.Log;
import com.hp.keystorewrapper.SeedManager;
import com.hp.ttstarlib.nfc.NfcHandler;

/**
 * Activity shown if the NFC tag has been scanned but the credential
 * vault is not ready. Launches intent to set up the key store.
 */
public class CredentialStorage extends FragmentActivity {

	/**
	 * The launching intent. It is handed back with every result, so the caller gets its own extras
	 * back.
	 */
	private Intent mIntent;

	public CredentialStorage() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.credential_storage_prompt);

		mIntent = getIntent();

		findViewById(R.id.ok_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Request code 8 is matched in onActivityResult.
				startActivityForResult(SeedManager.getKeyStoreEnableIntent(), 8);
			}
		});

		findViewById(R.id.cancel_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		Log.d(Constants.LOG_TAG, getLocalClassName() + "::onResume");
		super.onResume();
		// NFC tags are dispatched to this activity only while it is in the foreground. This is
		// undone in onPause.
		NfcHandler.enableForegroundDispatch(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		NfcHandler.disableForgroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The launching intent is not replaced, so mIntent keeps the one from onCreate.
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(Constants.LOG_TAG, getLocalClassName() + "::Auth::onActivityResult");

        switch(requestCode) {
        	// Returned from the key store set-up
        case 8:
    		// resultCode is not checked here. Any return from the key store screen is reported as
    		// RESULT_OK.
    		setResult(RESULT_OK, mIntent);
    		finish();
        	break;

        default:
            // Unknown/unsupported code.. simply return the previous
            // things that came in back to the caller
            Log.e(Constants.LOG_TAG, getLocalClassName() + "onActivityResult unknown code");
            // Any other request code ends the activity as cancelled.
            setResult(RESULT_CANCELED, mIntent);
            finish();
            break;
        }
	}

	@Override
	public void onBackPressed() {
		// Back is treated like cancel, so the caller still gets its intent back.
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}

	@SuppressWarnings("unused")
    private void displayEnableWifiPromptView() {
        // Replace the current view with the Wi-Fi prompt
        setContentView(R.layout.auth_wifi_not_enabled);

        Log.d(Constants.LOG_TAG, getLocalClassName() + "displayEnableWifiPrompt()");

        findViewById(R.id.wifi_not_enabled_settings_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Bring up the settings dialog for WI-FI
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                finish();
            }
        });

        findViewById(R.id.wifi_not_enabled_cancel_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finish the activity
                finish();
            }
        });
    }
}
