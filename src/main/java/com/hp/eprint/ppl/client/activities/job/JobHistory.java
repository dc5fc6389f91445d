package com.hp.eprint.ppl.client.activities.job;

import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.activities.ActivityBase;

/**
 * The sources only open this screen; its content is not in them.
 */
public class JobHistory extends ActivityBase {

    public JobHistory() {
        super(R.layout.topbar, true);
    }
}
