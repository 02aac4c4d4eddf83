/*
 * Drives MainActivity under Robolectric and checks its behavior from the outside. Each test
 * launches it, types or picks a number, and answers the permission dialogs through clickAndAnswer.
 * It then moves the paused main looper's clock with passSeconds and reads the intents the activity
 * started, the latest alert, and the log lines written by the ad and database classes. Started
 * intents form a queue that assertDialed and the null checks consume, so a test must pop every
 * dial it expects before it checks that no more follow. Preferences written by one launch are read
 * by the next within a test, which the rating tests rely on.
 */
package com.zenritia.autorepeatcall.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.zenritia.autorepeatcall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application. Tests seed its default preferences, accounts and secure
     * settings before launching, so that onCreate reads them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so by the time this returns the activity has done its
     * launch work: the ad request, the database report and the rating count.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // The click listener ignores clicks until the one before is handled on the main looper.
    private static void click(View view) {
        view.performClick();
        // Runs the tasks already due on the paused main looper without moving its clock, so timed
        // dial and hang-up callbacks stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void passSeconds(int seconds) {
        // Moves the looper clock forward and runs each delayed task when its time comes, in order;
        // this is how the tests step through the wait and the gap between calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void assertDialed(Activity activity, String number) {
        // Pops the oldest intent the activity started, so each call checks one dial and the next
        // call sees the one after it.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    private static void assertEnabled(MainActivity activity, boolean enabled) {
        // The call button and both pickers are expected to switch on and off together.
        assertEquals(enabled, activity.callPhoneButton.isEnabled());
        assertEquals(enabled, activity.retryPicker.isEnabled());
        assertEquals(enabled, activity.waitTimePicker.isEnabled());
    }

    // Answers the permission request that a click made, as the system's permission dialog does.
    private static void clickAndAnswer(MainActivity activity, View button, int requestCode, String permission,
                                       int answer) {
        click(button);
        // Robolectric records the permission request as an activity started for a result, carrying
        // the requested permission names.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{permission},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Empties the plain started queue of the permission intent and anything before it, so
        // later checks see only what the answer causes.
        shadowOf(activity).clearNextStartedActivities();
        // The reply goes back for the matching request, so the activity gets its permission result
        // as if the user had allowed or denied it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
    }

    @Test
    public void deniedPermissionShowsTheAlertAndNeitherPicksNorDials() {
        MainActivity activity = launch();
        String denied = activity.getString(R.string.permission_denied);
        // Choosing a contact asks for GET_ACCOUNTS under code 9001 before any picker opens.
        clickAndAnswer(activity, activity.findViewById(R.id.chooseContactButton), 9001, GET_ACCOUNTS, PERMISSION_DENIED);
        assertEquals(denied, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Denied, so no pick screen was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Forgets the first alert, so the next message check cannot pass on it.
        ShadowAlertDialog.reset();
        // Seven characters is enough to enable the call button, so the click reaches the
        // CALL_PHONE request under 9002.
        activity.txtPhoneNumber.setText("5551234");
        clickAndAnswer(activity, activity.callPhoneButton, 9002, CALL_PHONE, PERMISSION_DENIED);
        assertEquals(denied, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The loop never started, so the button still offers to start it.
        assertEquals(activity.getString(R.string.start_repeat_call), activity.callPhoneButton.getText());
    }

    @Test
    public void launchRestoresSavedPickersAndWaitsForANumber() {
        // commit() writes at once, before onCreate reads the saved picker values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("RetryPref", 7).putInt("WaitPref", 25).commit();
        MainActivity activity = launch();
        // Retries range from 2 to 100 and the wait from 10 to 60, and the saved 7 and 25 are
        // restored.
        assertEquals(2, activity.retryPicker.getMinValue());
        assertEquals(100, activity.retryPicker.getMaxValue());
        assertEquals(7, activity.retryPicker.getValue());
        assertEquals(10, activity.waitTimePicker.getMinValue());
        assertEquals(60, activity.waitTimePicker.getMaxValue());
        assertEquals(25, activity.waitTimePicker.getValue());
        // The number field starts empty, so the controls start disabled.
        assertEnabled(activity, false);
        assertEquals(View.GONE, activity.lblContactName.getVisibility());
        // AdView logs one line per loadAd, so exactly one ad request is made per launch.
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
    }

    @Test
    public void moreThanThreeCharactersEnableTheCall() {
        MainActivity activity = launch();
        // Four characters is the least that enables the call; dropping back to three disables it,
        // so the check runs on each text change.
        activity.txtPhoneNumber.setText("1234");
        assertEnabled(activity, true);
        activity.txtPhoneNumber.setText("123");
        assertEnabled(activity, false);
    }

    // Stands in for the contacts app's provider: one phone row.
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets this one row whatever its URI, projection or selection, so the id
            // in the picked URI does not matter.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME});
            cursor.addRow(new Object[]{"+1 (555) 123-4567", "Ann"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chosenContactFillsTheNumberUntilItIsEdited() {
        // Registered under the contacts authority before launch, so the activity's lookup of the
        // picked phone row reaches this provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        MainActivity activity = launch();
        // Granting GET_ACCOUNTS opens the phone picker, which must come under code 1001 as a pick
        // of the phone content type.
        clickAndAnswer(activity, activity.findViewById(R.id.chooseContactButton), 9001, GET_ACCOUNTS, PERMISSION_GRANTED);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.intent.getType());

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
        // Only the digits of "+1 (555) 123-4567" are kept: 15551234567.
        assertEquals("15551234567", activity.txtPhoneNumber.getText().toString());
        assertEquals("Ann", activity.lblContactName.getText().toString());
        assertEquals(View.VISIBLE, activity.lblContactName.getVisibility());
        // Eleven digits is past the three-character limit, so calling is enabled.
        assertEnabled(activity, true);

        // Any edit after the pick hides the contact's name, and the dial uses the edited text.
        activity.txtPhoneNumber.append("8");
        assertEquals(View.GONE, activity.lblContactName.getVisibility());
        clickAndAnswer(activity, activity.callPhoneButton, 9002, CALL_PHONE, PERMISSION_GRANTED);
        assertDialed(activity, "155512345678");
    }

    @Test
    public void repeatCallDialsUntilTheRetriesAreUsedUp() {
        MainActivity activity = launch();
        // Dialed as 15551234, because the plus, space and dash are dropped.
        activity.txtPhoneNumber.setText("+1 555-1234");
        // With 2 retries the loop places two calls. Each cycle lasts 25 s: the 20 s wait plus a 5
        // s gap.
        activity.retryPicker.setValue(2);
        activity.waitTimePicker.setValue(20);
        clickAndAnswer(activity, activity.callPhoneButton, 9002, CALL_PHONE, PERMISSION_GRANTED);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Starting the loop saves both picker values for the next launch.
        assertEquals(2, prefs.getInt("RetryPref", 0));
        assertEquals(20, prefs.getInt("WaitPref", 0));
        // While the loop runs, the same button offers to stop it.
        assertEquals(activity.getString(R.string.stop_repeat_call), activity.callPhoneButton.getText());
        assertDialed(activity, "15551234");

        // Hang-up after the 20 s wait, then the next dial 5 s later
        passSeconds(24);
        assertNull(shadowOf(activity).getNextStartedActivity());
        passSeconds(1);
        assertDialed(activity, "15551234");

        // At 50 s the second cycle ends, and with the retries used up the button goes back to
        // start instead of dialing.
        passSeconds(25);
        assertEquals(activity.getString(R.string.start_repeat_call), activity.callPhoneButton.getText());
        // No dial comes later, so no callback is left pending.
        passSeconds(60);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stopEndsTheLoopAndARestartLeavesNoOldCallbacks() {
        MainActivity activity = launch();
        activity.txtPhoneNumber.setText("5551234");
        clickAndAnswer(activity, activity.callPhoneButton, 9002, CALL_PHONE, PERMISSION_GRANTED);
        assertDialed(activity, "5551234");
        // Stops 12 s in, before the next dial is due.
        passSeconds(12);
        click(activity.callPhoneButton);
        assertEquals(activity.getString(R.string.start_repeat_call), activity.callPhoneButton.getText());
        passSeconds(60);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Stopped mid-call and started again: only the new loop dials, and none once recreated
        activity.retryPicker.setValue(3);
        clickAndAnswer(activity, activity.callPhoneButton, 9002, CALL_PHONE, PERMISSION_GRANTED);
        passSeconds(3);
        click(activity.callPhoneButton);
        // Clearing this click's permission intent also drops the old loop's first dial, so the
        // next assertDialed sees the restarted loop's dial.
        clickAndAnswer(activity, activity.callPhoneButton, 9002, CALL_PHONE, PERMISSION_GRANTED);
        assertDialed(activity, "5551234");
        // The cycle here is 15 s. A callback left by the loop stopped 3 s in would dial 12 s after
        // the restart, inside this silent stretch.
        passSeconds(14);
        assertNull(shadowOf(activity).getNextStartedActivity());
        passSeconds(1);
        assertDialed(activity, "5551234");
        // Recreating ends this activity, and the third dial, due 30 s after the restart, never
        // comes.
        activity.recreate();
        passSeconds(60);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchReportsTheActiveUser() {
        AccountManager accounts = AccountManager.get(app);
        // Not an email address, so it is skipped.
        shadowOf(accounts).addAccount(new Account("Ann", "com.example.chat"));
        // The first account whose name is an email address becomes the report's email.
        shadowOf(accounts).addAccount(new Account("ann@mail.example", "com.example.mail"));
        // The value read back as deviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        launch();
        // The database class logs one line per setValue, so launch writes the report exactly once.
        List<ShadowLog.LogItem> writes = ShadowLog.getLogsForTag("FirebaseDatabase");
        assertEquals(1, writes.size());
        String write = writes.get(0).msg;
        // The report sits under active_user, then 1_0, then today's date, then a key that must be
        // nine digits.
        assertTrue(write, write.matches("set /active_user/1_0/" + today + "/\\d{9} = \\{.*\\}"));
        // The written map prints as name=value pairs taken from ActiveUser's getters.
        for (String property : new String[]{"appName=" + app.getString(R.string.app_name),
                "deviceId=a1b2c3", "deviceVersion=" + Build.VERSION.RELEASE,
                "deviceManufacturer=" + Build.MANUFACTURER, "deviceModel=" + Build.MODEL,
                "email=ann@mail.example", "timeZone=" + TimeZone.getDefault().getID()}) {
            assertTrue(write, write.contains(property));
        }
    }

    // Rates on the third launch, the first that prompts, and returns what OK started.
    private static Intent rateOnThirdLaunch(int stars) {
        // Launches one and two are counted but do not prompt; the third reaches the count and
        // does.
        launch();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity activity = launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ratethisapp), shadowOf(prompt).getTitle());
        assertEquals(activity.getString(R.string.rate_message), shadowOf(prompt).getMessage());
        ((RatingBar) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0)).setRating(stars);
        // OK records the answer and starts either the store intent or the mail intent.
        click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void fiveStarsOpenTheStorePage() {
        // Five stars is above the activity's upper bound for an unhappy rating, so OK opens the
        // store page for this package.
        Intent store = rateOnThirdLaunch(5);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zenritia.autorepeatcall", store.getDataString());
    }

    @Test
    public void twoStarsMailSupport() {
        // Two stars is at or below that bound, so OK opens an email to support.
        Intent mail = rateOnThirdLaunch(2);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@mail.example", mail.getDataString());
    }
}
