/*
 * Builds the main screen from plugin tiles that subclasses supply in fillPlugins. It fades out an
 * optional splash and opens AuthenticationDashboard on every resume while no server is activated.
 * Subclasses build tiles with addPlugin and place them with displayPlugins. An NFC sign-in intent
 * is parsed by doFirstTimeSignIn and handed to the subclass's onNfcTagParseSuccess.
 */
package com.hp.eprint.ppl.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.data.application.ApplicationSettings;
import com.hp.eprint.ppl.client.util.Animations;
import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.Log;
import com.hp.ttstarlib.nfc.NfcHandler;
import com.hp.ttstarlib.nfc.NfcResult;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The main screen: one tile per plugin, the splash, and the sign-in paths.
 */
public abstract class AbstractDashboard extends ActivityBase {

    /**
     * Length of the splash fade-out, in milliseconds.
     */
    private static final int SPLASH_FADE_MILLIS = 1000;

    protected LinearLayout mDashboard_printouts;
    /**
     * Found again under the "hpac_intro" tag in onCreate; null when no such dialog is attached.
     */
    protected HPACIntro mHPACIntroDialog;
    protected int mHPACIntroDialogStartPageNum;

    /**
     * A plugin's tile: its name and drawable, and the screen it opens. Its id and type are not
     * used by the dashboard.
     */
    protected static class Plugin {
        final String name;
        final Class<?> activity;
        final int drawable;

        /**
         * id and type are accepted but not kept.
         */
        public Plugin(String name, String id, String type, Class<?> activity, int drawable) {
            this.name = name;
            this.activity = activity;
            this.drawable = drawable;
        }
    }

    public AbstractDashboard() {
        super(R.layout.dashboard, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the framework has restored the intro dialog; it is the one on screen.
        mHPACIntroDialog = (HPACIntro) getSupportFragmentManager().findFragmentByTag("hpac_intro");
        // Runs after super.onCreate, so the layout the tiles go into is already set.
        fillPlugins();
    }

    protected abstract void fillPlugins();

    protected abstract void onNfcTagParseSuccess(NfcResult message);

    protected ApplicationSettings getMAppSettings() {
        return ApplicationData.getInstance().getApplicationSettings();
    }

    protected View addPlugin(final Plugin plugin) {
        // Inflated without a parent; displayPlugins supplies the layout parameters when it adds
        // the tile.
        View tile = getLayoutInflater().inflate(R.layout.dashboard_plugin, null);
        ((ImageView) tile.findViewById(R.id.dashboard_plugin_icon)).setImageResource(plugin.drawable);
        ((TextView) tile.findViewById(R.id.dashboard_plugin_name)).setText(plugin.name);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), plugin.activity));
            }
        });
        return tile;
    }

    protected void displayPlugins(ArrayList<View> plugins) {
        ViewGroup container = (ViewGroup) findViewById(R.id.dashboard_plugins);
        // Clearing first lets a repeat call replace the tiles instead of adding to them.
        container.removeAllViews();
        for (View plugin : plugins) {
            // A width of 0 with weight 1 gives each tile an equal share of the row, so three tiles
            // get a third each.
            container.addView(plugin, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * While the initial splash setting is on, the splash fades out over the dashboard.
     */
    protected void showSplash() {
        final View splash = findViewById(R.id.dashboard_splash);
        // The splash is shown and then faded. It is set to GONE when the fade ends so it stops
        // covering the dashboard. With the setting off, it is hidden at once.
        if (getMAppSettings().isShowInitialSplash()) {
            splash.setVisibility(View.VISIBLE);
            Animation fade = Animations.fadeOut(SPLASH_FADE_MILLIS);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    splash.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            splash.startAnimation(fade);
        } else {
            splash.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dashboard stays underneath, so it resumes again when the sign-in screen closes. The
        // check then runs again.
        if (!ApplicationData.getInstance().isAuthenticatedAny()) {
            startActivity(new Intent(getApplicationContext(), AuthenticationDashboard.class));
        }
    }

    /**
     * Hands a tag swiped to sign in to onNfcTagParseSuccess, once.
     */
    protected void doFirstTimeSignIn(Intent intent) {
        NfcResult result = NfcHandler.parse(intent);
        if (result != null) {
            intent.setAction(null);
            onNfcTagParseSuccess(result);
        }
    }

    /**
     * Drops what the key store holds for this application.
     */
    protected void cleanUpKeyStore() {
        try {
            // The Android key store is loaded with a null parameter and each of its aliases is
            // deleted.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Collections.list copies the aliases first, so entries are deleted while looping over
            // a copy rather than the live enumeration.
            for (String alias : Collections.list(keyStore.aliases())) {
                keyStore.deleteEntry(alias);
            }
        } catch (Exception e) {
            // The first failure is logged, and the aliases after it are left in place.
            Log.e(Constants.LOG_TAG, "AbstractDashboard::cleanUpKeyStore", e);
        }
    }
}
