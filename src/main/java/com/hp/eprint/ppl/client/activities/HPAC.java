package com.hp.eprint.ppl.client.activities;

import com.hp.eprint.ppl.client.R;

/**
 * The sources only open this screen; its content is not in them.
 */
public class HPAC extends ActivityBase {

    public HPAC() {
        super(R.layout.topbar, true);
    }
}
