package com.hp.eprint.ppl.client.fragments;

import androidx.fragment.app.Fragment;

/**
 * The file list of the HPAC advanced settings; the sources give only its name.
 */
public class HPACAdvancedSettingsFileListFragment extends Fragment {
}
