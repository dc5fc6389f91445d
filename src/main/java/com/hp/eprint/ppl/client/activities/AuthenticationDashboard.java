/*
 * Shows the sign-in choices: enterprise, HPAC and, when enabled, PPL. The enterprise and PPL tiles
 * set a button flag in the shared settings and start Authentication with the matching boolean
 * extra, while HPAC is started directly. The screen finishes in two cases: when onResume finds any
 * authenticated server, or when a local broadcast on the authentication action reports success. A
 * second broadcast, sent on GOOD policy updates, re-evaluates whether the PPL tile is shown. Both
 * receivers are registered in onCreate and removed in onDestroy.
 */
package com.hp.eprint.ppl.client.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hp.eprint.ppl.client.common.R;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.data.application.ApplicationSettings;
import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.Log;

/**
 * Class chooses which authentication activity to call based on the button
 * user taps.
 * @see ActivityBase
 * @see Authentication
 * @see HPAC
 */
public class AuthenticationDashboard extends ActivityBase {
	
	public AuthenticationDashboard(){
		super(R.layout.authentication_dashboard, false);
	}
	
	//This method calls Authentication and passes in a value that represents the Authentication setting.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(Constants.LOG_TAG, "AuthenticationDashboard:onCreate ");
		
		
		LinearLayout authdashEnterpriseImage = (LinearLayout) findViewById(R.id.authdash_enterprise);
		LinearLayout authdashHPACImage = (LinearLayout) findViewById(R.id.authdash_hpac);
		
	    // handle click at enterprise tap
	    authdashEnterpriseImage.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	ApplicationData applicationData = ApplicationData.getInstance();
	        	ApplicationSettings applicationSettings = applicationData.getApplicationSettings();
	        	// The enterprise button flag is saved before Authentication starts; Dashboard
	        	// later reads it to decide whether to record that the authentication screen has
	        	// been shown.
	        	applicationSettings.setButtonEnableEnterprise(true);
	        	Intent intent = new Intent();
	        	// "ENTERPRISE" is the extra key that Authentication.onCreate checks to choose the
	        	// enterprise path.
	        	intent.putExtra("ENTERPRISE", true);
	        	intent.setClass(getApplicationContext(), Authentication.class);
	            startActivity(intent);
	        }
	    });
	    
	    // handle click at hpac tap
	    authdashHPACImage.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Intent intent = new Intent(getApplicationContext(), HPAC.class);
	            startActivity(intent);
	        }
	    });
	    	    
	    // PPL visibility is decided once here and then again whenever the GOOD policy broadcast
	    // reports success.
	    showPPL(isPPLEnabled());
	    
	    showTopBarButton(Constants.TopBarButton.NONE);

	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Constants.AUTENTICATION_MUTE));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mGoodMessageReceiver, new IntentFilter(Constants.GOOD_ONUPDATEPOLICY));
	}
	
	/**
	 * Showing the tile attaches the PPL click handler. Hiding it sets both the title and the tile
	 * to GONE, so neither takes up layout space.
	 */
	private void showPPL(boolean show) {
		LinearLayout authDashPPLImage = (LinearLayout) findViewById(R.id.authdash_ppl);
		TextView pplTitle = (TextView) findViewById(R.id.authdash_title_ppl);

	    // handle click at ppl tap
	    if (show) {
	    	pplTitle.setVisibility(View.VISIBLE);
	    	authDashPPLImage.setVisibility(View.VISIBLE);
	    	authDashPPLImage.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			ApplicationData applicationData = ApplicationData.getInstance();
	    			ApplicationSettings applicationSettings = applicationData.getApplicationSettings();
	    			applicationSettings.setButtonEnablePPL(true);
	    			Intent intent = new Intent();
	    			intent.putExtra("PPL", true);		        
	    			intent.setClass(getApplicationContext(), Authentication.class);
	    			startActivity(intent);
	    		}
	    	});
	    } else {
	    	pplTitle.setVisibility(View.GONE);
	    	authDashPPLImage.setVisibility(View.GONE);
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(Constants.LOG_TAG, getLocalClassName() + "::onResume is authenticated?" + ApplicationData.getInstance().isAuthenticatedAny());
		// Returning here after a successful sign-in on any server closes the chooser.
		if (ApplicationData.getInstance().isAuthenticatedAny()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The receivers registered in onCreate would otherwise keep this activity after it is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGoodMessageReceiver);
		super.onDestroy();
	}

	@Override
    public void onBackPressed() {
        Log.d(Constants.LOG_TAG, getLocalClassName() + "::onBackPressed::about to use move task to back");
        // Back sends the whole task to the background instead of finishing, so this chooser stays
        // on top when the app is brought back.
        moveTaskToBack(true);
    }

    private BroadcastReceiver mGoodMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive ");
            String status = intent.getStringExtra(Constants.STATUS);
            // The status is compared without regard to case; any result other than success is only
            // logged.
            if (status.equalsIgnoreCase(Constants.SUCCESS)) {
            	Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mGoodMessageReceiver.new BroadcastReceiver() {...}:onReceive SUCCESS");
            	//Whenever we get notified there is a change in the GOOD policy, update whether or not HP ePrint is disabled
            	showPPL(isPPLEnabled());
            } else {
            	Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mGoodMessageReceiver.new BroadcastReceiver() {...}:onReceive FAIL");
            }
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive ");
            String status = intent.getStringExtra(Constants.STATUS);
            // Success from the authentication broadcast closes the chooser, just as onResume does
            // after a sign-in.
            if (status.equalsIgnoreCase(Constants.SUCCESS)) {
            	Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive SUCCESS");
            	finish();
            } else {
            	Log.d(Constants.LOG_TAG, "AuthenticationDashboard.mMessageReceiver.new BroadcastReceiver() {...}:onReceive FAIL");
            }
        }
    };
}
