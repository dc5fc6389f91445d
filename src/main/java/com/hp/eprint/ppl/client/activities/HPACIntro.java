/*
 * A dialog fragment that shows the strings of the hpac_intro_pages array one at a time, moving on
 * with each tap. It starts at a given page and keeps its place across recreation through saved
 * state. On the last page the button turns off the setting that shows the intro, persists the
 * settings and dismisses the dialog.
 */
package com.hp.eprint.ppl.client.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.data.ApplicationData;

/**
 * The HPAC introduction: a few pages; the last page's button closes it for good.
 */
public class HPACIntro extends DialogFragment {

    private int currentPage;
    private String[] pages;
    private TextView text;
    private Button next;

    /**
     * The framework recreates fragments through the no-argument constructor, which starts at page
     * 0.
     */
    public HPACIntro() {
        this(0);
    }

    public HPACIntro(int startPage) {
        currentPage = startPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved page overrides the constructor's start page after recreation.
            currentPage = savedInstanceState.getInt("current_page");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_page", currentPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hpac_intro, container, false);
        pages = getResources().getStringArray(R.array.hpac_intro_pages);
        text = (TextView) view.findViewById(R.id.hpac_intro_text);
        next = (Button) view.findViewById(R.id.hpac_intro_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three pages, taps on pages 0 and 1 move forward and the tap on page 2
                // closes the intro.
                if (currentPage < pages.length - 1) {
                    currentPage++;
                    showPage();
                } else {
                    ApplicationData.getInstance().getApplicationSettings().setShowHPACIntro(false);
                    ApplicationData.getInstance().persist(ApplicationData.PersistenceType.SETTINGS);
                    dismiss();
                }
            }
        });
        showPage();
        return view;
    }

    private void showPage() {
        // currentPage must be a valid index into pages, including a start page passed to the
        // constructor.
        text.setText(pages[currentPage]);
        // The last page shows the done label, because its tap closes the dialog.
        next.setText(currentPage < pages.length - 1 ? R.string.hpac_intro_next : R.string.hpac_intro_done);
    }
}
