/*
 * Finds the files-to-print context whose id arrives as the ePrint_PrintableDataContextId extra and
 * lists each file's name, one per line. If the extra is missing, the id is -1, which matches no
 * context, so the list stays empty.
 */
package com.hp.eprint.ppl.client.activities.directory;

import android.os.Bundle;
import android.widget.TextView;

import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.activities.ActivityBase;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.data.application.PrintableData;
import com.hp.eprint.ppl.client.data.application.PrintableDataContext;

/**
 * Where the files to print arrive, by their context's id. The printer search itself is not in the
 * sources.
 */
public class DirectorySearch extends ActivityBase {

    PrintableDataContext printableDataContext;

    public DirectorySearch() {
        super(R.layout.directory_search, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context ids from createPrintableDataContext start at 1, so the default -1 never matches
        // one.
        printableDataContext = ApplicationData.getInstance()
                .getPrintableDataContext(getIntent().getIntExtra("ePrint_PrintableDataContextId", -1));
        StringBuilder files = new StringBuilder();
        if (printableDataContext != null) {
            for (PrintableData data : printableDataContext.getPrintableDataList()) {
                // Every name is followed by a newline, so the last line also ends with one.
                files.append(data.getFile().getName()).append('\n');
            }
        }
        ((TextView) findViewById(R.id.directory_search_files)).setText(files);
    }
}
