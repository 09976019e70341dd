/*
 * Exercises two features one after the other. First it enables ad removal in the default shared
 * preferences, shows the dialog and clicks its positive button. It then prints the started
 * checkout intent and the show and click counters kept in the same preferences. Next it mounts
 * external storage, sets the stats file name, clears it, records a fixed series of events and
 * prints the query built from them. The main looper is idled after each UI step so posted work
 * runs before results are read.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.raldalin.ads.LocalStats;
import com.raldalin.ads.RemoveAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * An app that offers ad removal and keeps local ad statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes synchronously, so the flag is stored before the dialog call.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("can_remove_ad", true).commit();
        RemoveAdManager.showRemoveAdDialog(activity);
        // Runs queued main-thread work before the latest dialog is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("[remove-ad] dialog: " + shadowOf(dialog).getTitle() + " ["
                + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        System.out.println("[remove-ad] Remove started " + checkout.getAction() + " charge point "
                + checkout.getIntExtra("extra_of_pay_param_charge_point", 0));
        System.out.println("[remove-ad] counters: shown " + PreferenceManager.getDefaultSharedPreferences(activity).getInt("show_remove", 0)
                + ", clicked " + PreferenceManager.getDefaultSharedPreferences(activity).getInt("click_remove", 0));

        // External storage is marked mounted before any LocalStats call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalStats.setStatsFileName("example-app");
        // Cleared after the file name is set and before anything is recorded.
        LocalStats.clearStats();
        // Interstitial is shown twice, opened once and skipped once, while video is shown, clicked
        // and completed once each.
        LocalStats.recordShow("interstitial");
        LocalStats.recordShow("interstitial");
        LocalStats.recordShow("video");
        LocalStats.recordOpened("interstitial");
        LocalStats.recordClicked("video");
        LocalStats.recordCompleted("video");
        LocalStats.recordSkipped("interstitial");
        System.out.println("[stats] query: " + LocalStats.buildStatsQuery());
    }
}
