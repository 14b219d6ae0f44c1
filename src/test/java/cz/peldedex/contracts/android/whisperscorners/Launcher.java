package cz.peldedex.contracts.android.whisperscorners;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import cz.peldedex.contracts.android.whisperscorners.activity.EntryActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, not one of the tests: Robolectric creates the application, the
 * backend stand-in starts, EntryActivity is launched and what its screen shows is printed.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Backend.start(Backend.SEED);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // Runs the main looper's pending tasks, so work posted during creation has finished before
        // the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + entry.getTitle());
        print(entry.getWindow().getDecorView());
        SupportMapFragment map = (SupportMapFragment) entry.getSupportFragmentManager().findFragmentById(R.id.map);
        for (Marker marker : map.getMap().getMarkers()) {
            // A marker with no title is labelled "you" in the output.
            System.out.println("  map marker: " + (marker.getTitle() == null ? "you" : marker.getTitle()));
        }
    }

    private static void print(View view) {
        // Returns at any view that is not VISIBLE, so the children of an invisible or gone group
        // are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Depth-first: each child is printed, with all of its own descendants, before its next
        // sibling.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
