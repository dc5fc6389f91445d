/*
 * Runs the main dashboard: a splash, a My Printouts tile that opens job history, and plugin tiles
 * for web, Dropbox and HPAC. onCreate records, once, that the authentication screen has been shown
 * after an enterprise or PPL button was enabled, and persists that setting. onResume syncs the
 * data, rebuilds the HPAC intro dialog on the page the user left, and then runs the first-time
 * sign-in check with the current intent. onNewIntent keeps that intent up to date. A parsed NFC
 * tag goes to SignIn if the key store is ready, and to CredentialStorage otherwise.
 */
package com.hp.eprint.ppl.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.activities.job.JobHistory;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.ImageGetter;
import com.hp.eprint.ppl.client.util.ImageLoader;
import com.hp.eprint.ppl.client.util.Log;
import com.hp.keystorewrapper.SeedManager;
import com.hp.ttstarlib.nfc.NfcResult;

import java.util.ArrayList;

/**
 * Main dashboard showing options to go into plugins.
 */
public class Dashboard extends AbstractDashboard {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showSplash();

		mDashboard_printouts = (LinearLayout) findViewById(R.id.dashboard_myprintouts);

		mDashboard_printouts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), JobHistory.class);
				// If JobHistory is already in the task, CLEAR_TOP returns to that instance and
				// clears the activities above it instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		ApplicationData applicationData = ApplicationData.getInstance();

		if (applicationData != null) {
			if (getMAppSettings() != null) {
				// The flag is set once: only when either sign-in button was enabled and the screen
				// is not yet marked as shown. Persisting SETTINGS writes the change straight away.
				if ((getMAppSettings().isButtonEnableEnterprise() || getMAppSettings().isButtonEnablePPL()) && !applicationData.getApplicationSettings().getHasAuthenticationScreenBeenShown()) {
					getMAppSettings().setHasAuthenticationScreenBeenShown(true);
					applicationData.persist(ApplicationData.PersistenceType.SETTINGS);
				}
				ImageLoader.init(getApplicationContext());
			} else {
				Log.e(Constants.LOG_TAG, "Dashboard:onCreate settings is null");
			}
		} else {
			Log.e(Constants.LOG_TAG, "Dashboard:onCreate appData is null");
		}

		showTopBarButton(Constants.TopBarButton.SETTINGS);
		
	}

	@Override
	public void onDestroy() {
		Log.d(Constants.LOG_TAG, "Dashboard:onDestroy ");
		if (getMAppSettings() != null) {
			// The initial splash flag is cleared when this dashboard is destroyed, so the next
			// dashboard starts with it off.
			if (getMAppSettings().isShowInitialSplash()) {
				getMAppSettings().setShowInitialSplash(false);
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Set the new intent so doFirstTimeSignIn sees it on resume
		setIntent(intent);
	}

	@Override
    public void onResume() {
        Log.d(Constants.LOG_TAG, "Dashboard::onResume");
        ImageGetter.stopProcessing();

        ApplicationData applicationData = ApplicationData.getInstance();
		if (applicationData != null) {
			ApplicationData.getInstance().checkSync();
		} else {
			Log.e(Constants.LOG_TAG, "Dashboard:onResume ApplicationData is null");
		}
		
        // If hpac intro dialog is up, resume it where the user left off
        if (applicationData != null && applicationData.isAuthenticatedAny() && getMAppSettings() != null && getMAppSettings().getShowHPACIntro()
        		&& getMAppSettings().isTermsOfUserAccepted()) {
        	
        	if(mHPACIntroDialog != null && mHPACIntroDialog.isAdded()) {
        		// The current page is captured before the old fragment is removed, so if the user
        		// was on page 2 the replacement opens on page 2. commitAllowingStateLoss lets the
        		// transaction go through even if state has already been saved.
        		mHPACIntroDialogStartPageNum = mHPACIntroDialog.getCurrentPage();
        		//Need to commit fragments each time we do a transaction.  Create a transaction that deletes the existing HPAC Intro dialog.
        		FragmentTransaction lFragmentTransaction = getSupportFragmentManager().beginTransaction();
        		lFragmentTransaction.remove(mHPACIntroDialog);
        		lFragmentTransaction.commitAllowingStateLoss();
        	}
        	//Now create a new HPACIntro fragment with the right page number and additional transaction 
        	mHPACIntroDialog = new HPACIntro(mHPACIntroDialogStartPageNum);
        	FragmentTransaction lFragmentTransaction = getSupportFragmentManager().beginTransaction();
        	lFragmentTransaction.add(mHPACIntroDialog, "hpac_intro");
        	lFragmentTransaction.commitAllowingStateLoss();
        }
        // The first-time sign-in check runs with the intent most recently stored by onNewIntent,
        // before super.onResume.
        doFirstTimeSignIn(getIntent());
		super.onResume();
    }
	
	@Override
	protected void fillPlugins() {
        ArrayList<View> plugins = new ArrayList<View>();
        Plugin web = new Plugin(this.getString(R.string.dashboard_icon_web), "web", "BROWSER", Web.class, R.drawable.dashboard_web_selector);
        Plugin dropbox = new Plugin("Dropbox", "dropbox", "DROPBOX", Dbox.class, R.drawable.dashboard_dropbox_selector);
        Plugin hpac = new Plugin("HPAC", "hpac", "HPAC", HPAC.class, R.drawable.dashboard_hpac_selector);
		
        // displayPlugins receives the tiles in the order web, Dropbox, HPAC.
        plugins.add(addPlugin(web));
        plugins.add(addPlugin(dropbox));
        plugins.add(addPlugin(hpac));

        displayPlugins(plugins);
	}

        /**
         * Method to set extras if user swiped the tag to sign in
         * {@inheritDoc}
         * @see com.hp.eprint.ppl.client.activities.AbstractDashboard#onNfcTagParseSuccess(com.hp.ttstarlib.nfc.NfcResult)
         */
        @Override
        protected void onNfcTagParseSuccess(NfcResult message) {
                // With a ready key store, the raw tag bytes go to SignIn. Otherwise the key store
                // is cleaned up and CredentialStorage is opened with request code 9; it returns OK
                // after its key-store setup and CANCELED if the user backs out.
                if (SeedManager.getInstance().isKeyStoreReady()) {
                        Intent intent = new Intent(getApplicationContext(), SignIn.class);
                        intent.putExtra("NFC_MESSAGE_BYTES", message.getMsgBytes());
                        startActivity(intent);
                } else {
                        // If the keystore is null/not ready, prompt user to create key store
                        cleanUpKeyStore();
                        // Bring up activity to set the key store
                        startActivityForResult(new Intent(getApplicationContext(), CredentialStorage.class), 9);
                }
        }
}
