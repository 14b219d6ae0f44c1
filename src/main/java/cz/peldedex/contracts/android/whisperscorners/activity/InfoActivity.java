/*
 * Static information screen: creation runs the shared base activity setup first, then inflates the
 * info layout as its whole content.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.os.Bundle;

import cz.peldedex.contracts.android.whisperscorners.R;

/**
 * Shows what corners and whisps are.
 */
public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
    }
}
