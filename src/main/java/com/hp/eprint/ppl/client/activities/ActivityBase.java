package com.hp.eprint.ppl.client.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.util.Constants;

/**
 * A screen with its layout, whose top bar has the home button and one optional button.
 */
public class ActivityBase extends FragmentActivity {

    private final int layoutId;
    private final boolean homeButton;

    public ActivityBase(int layoutId, boolean homeButton) {
        this.layoutId = layoutId;
        this.homeButton = homeButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        View home = findViewById(R.id.topbar_home);
        home.setVisibility(homeButton ? View.VISIBLE : View.GONE);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickHomeButton();
            }
        });
    }

    public void onClickHomeButton() {
        finish();
    }

    public void showTopBarButton(Constants.TopBarButton button) {
        View settings = findViewById(R.id.topbar_settings);
        settings.setVisibility(button == Constants.TopBarButton.SETTINGS ? View.VISIBLE : View.GONE);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HPACAdvancedSettings.class));
            }
        });
    }

    /**
     * Holds the screen's orientation while a task runs, so the task's screen is not recreated.
     */
    protected void lockScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    protected void unlockScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The GOOD market's policy, which could allow it there, is not in the sources.
     */
    protected boolean isPPLEnabled() {
        return ApplicationData.getInstance().getCurrentApplicationMarketName() != Constants.ApplicationMarketName.GOOD;
    }
}
