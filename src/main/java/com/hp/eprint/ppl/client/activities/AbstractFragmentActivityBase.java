package com.hp.eprint.ppl.client.activities;

/**
 * A screen that hosts fragments, with a home button.
 */
public abstract class AbstractFragmentActivityBase extends ActivityBase {

    public AbstractFragmentActivityBase(int layoutId) {
        super(layoutId, true);
    }
}
