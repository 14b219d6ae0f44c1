/*
 * Shows and edits two stored preferences: whether notifications are on, and which notify-time
 * option is chosen. Each control is first set from SharedPrefUtils and then given a listener that
 * writes every change straight back, so there is no separate save step. The time spinner is
 * enabled and fully opaque only while notifications are on.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

public class SettingsActivity extends BaseActivity {

    /**
     * Public table of seven values, from 10 up to 300; this class itself stores only spinner
     * positions, never these values.
     */
    public static int[] notifyTimes = new int[]{10, 15, 20, 30, 60, 120, 300};

    private SwitchCompat notificationsSwitch;
    private AppCompatSpinner notifyTimeSpinner;
    private LinearLayout notifyTimeWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        getUI();
        setupUI();
    }

    private void getUI(){
        notificationsSwitch = (SwitchCompat) findViewById(R.id.notification_switch);
        notifyTimeSpinner = (AppCompatSpinner) findViewById(R.id.notify_time_spinner);
        notifyTimeWrapper = (LinearLayout) findViewById(R.id.notify_time_wrapper);
    }

    private void setupUI(){
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.settings));
        }

        notificationsSwitch.setChecked(SharedPrefUtils.getInstance(this).getNotificationsOption());
        // The listener is attached after setChecked, so restoring the saved state neither writes
        // it back nor runs this code.
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefUtils.getInstance(SettingsActivity.this)
                        .saveNotificationsOption(isChecked);
                notifyTimeSpinner.setEnabled(isChecked);

                if (isChecked){
                    notifyTimeWrapper.setAlpha(1f);
                }else {
                    // Half alpha greys out the time row to show it has no effect while
                    // notifications are off.
                    notifyTimeWrapper.setAlpha(0.5f);
                }
            }
        });

        // Repeats the listener's enable and alpha logic once for the initial state, since the
        // listener did not run for the restored value.
        if (notificationsSwitch.isChecked()){
            notifyTimeSpinner.setEnabled(true);
            notifyTimeWrapper.setAlpha(1f);
        }else{
            notifyTimeSpinner.setEnabled(false);
            notifyTimeWrapper.setAlpha(0.5f);
        }

        // The stored value is a spinner position, for example 0 for the first entry, not a time.
        notifyTimeSpinner.setSelection(SharedPrefUtils.getInstance(this).loadNotifyTimeWindow());
        notifyTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPrefUtils.getInstance(SettingsActivity.this).saveNotifyTimeWindow(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // When nothing is selected, position 1 is stored as the fallback.
                SharedPrefUtils.getInstance(SettingsActivity.this).saveNotifyTimeWindow(1);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }
}
