package com.hp.eprint.ppl.client.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.hp.eprint.ppl.client.common.R;
import com.hp.eprint.ppl.client.fragments.HPACAdvancedSettingsFileListFragment;

/**
 * Hosts the file list fragment of the HPAC advanced settings.
 */
public class HPACAdvancedSettings extends AbstractFragmentActivityBase {

    private LinearLayout mContainer;

    public HPACAdvancedSettings() {
        // The layout must contain hpac_advanced_settings_container, which the fragment goes into.
        super(R.layout.hpac_advanced_settings);
    }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                mContainer = (LinearLayout) findViewById(R.id.hpac_advanced_settings_container);
                // commit() only schedules the transaction, so the fragment is attached after
                // onCreate returns. A recreated activity gets its fragment back from the saved state.
                if (savedInstanceState == null) {
                        getSupportFragmentManager().beginTransaction().add(R.id.hpac_advanced_settings_container, new HPACAdvancedSettingsFileListFragment()).commit();
                }
        }
}
