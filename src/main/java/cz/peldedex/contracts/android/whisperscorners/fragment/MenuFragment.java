/*
 * Builds the navigation drawer menu: onCreateView inflates the drawer layout, finds its buttons
 * and nickname label, makes this fragment their single click listener, and shows the nickname
 * loaded from SharedPrefUtils. onClick dispatches on the clicked view's id. Most entries close the
 * host's drawer through startActivityDelayed and launch their screen 350 ms later. Logout instead
 * clears stored user data and goes to EntryActivity at once. The host activity must be a
 * RadarActivity, because the drawer is closed through a cast to that type.
 */
package cz.peldedex.contracts.android.whisperscorners.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.activity.EntryActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.FeedbackActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.InfoActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.SettingsActivity;
import cz.peldedex.contracts.android.whisperscorners.utils.Constants;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

public class MenuFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "menuFragment";

    //UI
    private Button myCorners;
    private Button nearbyCorners;
    private Button shareApp;
    private Button showInfo;
    private Button settings;
    private Button feedback;
    private Button logout;
    private TextView nickname;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so the layout is not attached here; the fragment framework
        // attaches the returned view.
        View rootView = inflater.inflate(R.layout.drawer, null);
        // getUI must run before setupUI, which dereferences every field getUI fills; an id missing
        // from the layout would leave a field null and fail there.
        getUI(rootView);
        setupUI();

        return rootView;
    }

    private void getUI(View rootView) {
        nearbyCorners = (Button) rootView.findViewById(R.id.nearby_corners);
        myCorners = (Button) rootView.findViewById(R.id.my_corners);
        nickname = (TextView) rootView.findViewById(R.id.nickname);
        logout = (Button) rootView.findViewById(R.id.logout);
        feedback = (Button) rootView.findViewById(R.id.send_feedback);
        shareApp = (Button) rootView.findViewById(R.id.share_with_friends);
        settings = (Button) rootView.findViewById(R.id.settings);
        showInfo = (Button) rootView.findViewById(R.id.show_info);
    }

    private void setupUI() {
        nearbyCorners.setOnClickListener(this);
        myCorners.setOnClickListener(this);
        logout.setOnClickListener(this);
        feedback.setOnClickListener(this);
        shareApp.setOnClickListener(this);
        settings.setOnClickListener(this);
        showInfo.setOnClickListener(this);

        // Read once when the view is created, so a nickname saved later is not shown until the
        // view is recreated.
        nickname.setText(SharedPrefUtils.getInstance(getActivity()).loadNick());
    }

    /**
     * Closes the drawer first, then starts intent from activity after 350 ms on a Handler bound to
     * the calling thread's looper, which is the main thread when called from onClick. When finish
     * is true, the current activity ends right after the start with no transition animation, so
     * the new screen replaces it instead of stacking on top.
     */
    private void startActivityDelayed(final Activity activity, final Intent intent, final boolean finish) {
        ((RadarActivity)getActivity()).getDrawerLayout().closeDrawer(Gravity.LEFT);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
                if (finish) {
                    activity.overridePendingTransition(0, 0);
                    activity.finish();
                }
            }
        }, 350);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both corner entries relaunch RadarActivity with FRESH_START false and finish the
            // current one; my_corners differs only by also setting MY_CORNERS to true.
            case R.id.nearby_corners:
                Intent radar = new Intent(getActivity(), RadarActivity.class);
                radar.putExtra(RadarActivity.FRESH_START, false);
                startActivityDelayed(getActivity(), radar, true);
                break;
            case R.id.my_corners:
                Intent favorite = new Intent(getActivity(), RadarActivity.class);
                favorite.putExtra(RadarActivity.MY_CORNERS, true);
                favorite.putExtra(RadarActivity.FRESH_START, false);
                startActivityDelayed(getActivity(), favorite, true);
                break;
            case R.id.settings:
                Intent settings = new Intent(getActivity(), SettingsActivity.class);
                startActivityDelayed(getActivity(), settings, false);
                break;
            case R.id.share_with_friends:
                // With no explicit component, the system resolves which app handles ACTION_SEND
                // with the app name as subject and the store link as plain text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, Constants.GOOGLE_PLAY_APP_LINK);
                sendIntent.setType("text/plain");
                startActivityDelayed(getActivity(), sendIntent, false);
                break;
            case R.id.send_feedback:
                Intent sendFeedback = new Intent(getActivity(), FeedbackActivity.class);
                startActivityDelayed(getActivity(), sendFeedback, false);
                break;
            case R.id.show_info:
                Intent showInfo = new Intent(getActivity(), InfoActivity.class);
                startActivityDelayed(getActivity(), showInfo, false);
                break;
            case R.id.logout:
                // Stored user data is cleared before leaving, so EntryActivity starts without the
                // old session values.
                SharedPrefUtils.getInstance(getActivity()).deleteUserData();
                // finish only schedules the end of the activity, so getActivity still returns it
                // for the intent and transition below.
                getActivity().finish();

                Intent intent = new Intent(getActivity(), EntryActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
                break;
            default:
                break;
        }
    }
}
