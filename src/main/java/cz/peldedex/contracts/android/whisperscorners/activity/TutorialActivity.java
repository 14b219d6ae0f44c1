/*
 * Static tutorial screen: creation runs the shared base activity setup first, then inflates the
 * tutorial layout as its only content.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.os.Bundle;

import cz.peldedex.contracts.android.whisperscorners.R;

/**
 * Shows how the app works.
 */
public class TutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
    }
}
