/*
 * Lets the user type or pick a phone number, then dials it repeatedly: each call is placed with
 * ACTION_CALL, hung up after the chosen wait, and redialed after a fixed pause until the retry
 * count is used up or the user stops. The loop runs on one Handler through two runnables that post
 * each other. They share the repeating flag, the attempt counter and callUri, which
 * startRepeatCall must set before placeCall runs. Picker values persist in shared preferences, and
 * permissions are requested before calling or picking a contact. On create the screen also loads
 * an ad, sets up a rating dialog and writes a device record to Firebase.
 */
package com.zenritia.autorepeatcall.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import angtrim.com.fivestarslibrary.FiveStarsDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jaredrummler.android.device.DeviceName;
import com.zenritia.autorepeatcall.AppInfo;
import com.zenritia.autorepeatcall.R;
import com.zenritia.autorepeatcall.model.ActiveUser;
import com.zenritia.autorepeatcall.model.Contact;
import com.zenritia.commontools.activity.BaseActivity;
import com.zenritia.commontools.util.PermissionHelper;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.GET_ACCOUNTS;
import static butterknife.OnTextChanged.Callback.AFTER_TEXT_CHANGED;

public class MainActivity extends BaseActivity {
    private final String TAG = "MainActivity";

    @BindView(R.id.adView)
    AdView adView;
    @BindView(R.id.waitTimePicker)
    NumberPicker waitTimePicker;
    @BindView(R.id.callPhoneButton)
    Button callPhoneButton;
    @BindView(R.id.retryPicker)
    NumberPicker retryPicker;
    @BindView(R.id.txtPhoneNumber)
    EditText txtPhoneNumber;
    @BindView(R.id.lblContactName)
    TextView lblContactName;

    /**
     * Set in startRepeatCall and cleared whenever repeating stops; placeCall only dials while it
     * is non-null.
     */
    private Uri callUri;
    /**
     * Holds either the contact returned by the picker or one built from the typed number when a
     * loop starts; any edit of the number field resets it to null.
     */
    private Contact contact;
    private SharedPreferences prefs;
    private DatabaseReference dbRef;

    private boolean repeating = false;
    /**
     * Counts hang-ups in the current loop and is compared with maxRetries before each redial.
     */
    private int attempt = 0;
    /**
     * Overwritten from the pickers on every start; these initial values only matter before the
     * first start.
     */
    private int maxRetries = 3;
    /**
     * Picker seconds times 1000, e.g. a picker value of 10 waits 10000 ms before hanging up.
     */
    private int waitMillis = 10000;
    /**
     * Pause between hanging up and dialing again.
     */
    private final int redialDelayMillis = 5000;
    /**
     * Created with the activity, so the hang-up and redial runnables run on the thread that
     * constructed it.
     */
    private final Handler handler = new Handler();

    /**
     * Stopping also clears callUri, so no later dial can reuse the old number.
     */
    private void updateCallButton(boolean repeating) {
        if (repeating) {
            callPhoneButton.setText(getString(R.string.stop_repeat_call));
        } else {
            callPhoneButton.setText(getString(R.string.start_repeat_call));
            callUri = null;
        }
        this.repeating = repeating;
    }

    @OnTextChanged(value = R.id.txtPhoneNumber,
            callback = AFTER_TEXT_CHANGED)
    public void afterPhoneNumberChangeAction(Editable editable) {
        lblContactName.setVisibility(View.GONE);
        // An edited number no longer belongs to the previously chosen contact
        contact = null;
        // The pickers and call button are enabled only when more than three characters are
        // present, e.g. four digits enable them and deleting one disables them again.
        if (editable.length() > 3) {
            retryPicker.setEnabled(true);
            waitTimePicker.setEnabled(true);
            callPhoneButton.setEnabled(true);
        } else {
            retryPicker.setEnabled(false);
            waitTimePicker.setEnabled(false);
            callPhoneButton.setEnabled(false);
        }

        Log.d(TAG, editable.toString());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @OnClick(R.id.callPhoneButton)
    public void callPhoneAction() {
        // One button toggles the loop: if a loop is running it is stopped, otherwise it is
        // started.
        if (isRepeating()) {
            updateCallButton(false);
        } else {
            // Saves the picker values before starting so onCreate can restore them next time.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("RetryPref", retryPicker.getValue());
            editor.putInt("WaitPref", waitTimePicker.getValue());
            editor.apply();
            // If CALL_PHONE is not yet granted, onRequestPermissionsResult with code 9002 starts
            // the loop once the user grants it.
            if (PermissionHelper.checkPermissions(this, Collections.singletonList(CALL_PHONE), 9002)) {
                startRepeatCall();
            }
        }
    }

    @OnClick(R.id.chooseContactButton)
    public void chooseContactAction() {
        // Without GET_ACCOUNTS, the picker opens later from onRequestPermissionsResult with code
        // 9001.
        if (PermissionHelper.checkPermissions(this, Collections.singletonList(GET_ACCOUNTS), 9001)) {
            pickContact();
        }
    }

    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        // Request code 1001 is the one onActivityResult checks.
        startActivityForResult(intent, 1001);
    }

    private void startRepeatCall() {
        updateCallButton(true);
        // Each start counts its attempts from zero.
        attempt = 0;
        // Drops a stopped loop's queued hang-up or redial.
        handler.removeCallbacksAndMessages(null);
        // Reading the pickers here means changes made between loops take effect on the next start.
        maxRetries = retryPicker.getValue();
        waitMillis = waitTimePicker.getValue() * 1000;
        if (contact == null) {
            // Keeps only digits, dots and commas, e.g. "(555) 123" becomes "555123"; a leading
            // plus sign is removed too.
            String phoneNumber = txtPhoneNumber.getText().toString().replaceAll("[^0-9.,]+", "");
            contact = new Contact("", phoneNumber);
        }
        // A picked contact wins over the typed text only while the field is unedited, because any
        // edit nulls contact.
        callUri = Uri.fromParts("tel", contact.getPhoneNumber(), "");
        placeCall();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only a successful contact pick is handled; cancelled picks and other request codes are
        // ignored.
        if (reqCode == 1001 && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME};
            Cursor c = getContentResolver().query(contactData, projection, null, null, null);

            if (c != null) {
                // Only the first row of the result is read.
                c.moveToFirst();

                int numberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phoneNumber = c.getString(numberIndex);
                // Applies the same stripping as a typed number.
                phoneNumber = phoneNumber.replaceAll("[^0-9.,]+", "");

                int nameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String name = c.getString(nameIndex);
                lblContactName.setText(name);
                // setText fires afterPhoneNumberChangeAction, which hides the label and nulls
                // contact, so the contact and label visibility must be set after this line.
                txtPhoneNumber.setText(phoneNumber);
                contact = new Contact(name, phoneNumber);
                lblContactName.setVisibility(View.VISIBLE);
                c.close();
            }
        }
    }

    private void placeCall() {
        if (callUri != null) {
            Intent intent = new Intent(Intent.ACTION_CALL, callUri);
            try {
                startActivity(intent);
                // The hang-up is scheduled only after the call intent starts; if startActivity
                // throws, nothing is posted and the loop ends there.
                handler.postDelayed(endCallRunnable, waitMillis);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else
            Log.e(TAG, "Call URI is null");
    }

    /**
     * Hangs up, counts the attempt, then schedules the redial check after redialDelayMillis.
     */
    private final Runnable endCallRunnable = new Runnable() {
        @Override
        public void run() {
            endCall();
            attempt++;
            handler.postDelayed(retryRunnable, redialDelayMillis);
        }
    };

    /**
     * With maxRetries 3: the first call runs at start; after each hang-up attempt becomes 1, 2 and
     * then 3. The checks at 1 and 2 redial, and the check at 3 stops, so three calls are placed in
     * total. Stopping by the button also ends the loop here.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (attempt < maxRetries && isRepeating())
                placeCall();
            else
                updateCallButton(false);
        }
    };

    // Hangs up the current call through the hidden ITelephony interface via reflection
    private void endCall() {
        try {
            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";
            Class<?> telephonyClass;
            Class<?> telephonyStubClass;
            Class<?> serviceManagerClass;
            Class<?> serviceManagerNativeClass;
            Method telephonyEndCall;
            Object telephonyObject;
            Object serviceManagerObject;
            telephonyClass = Class.forName(telephonyName);
            // Takes the first nested class of ITelephony as the class whose asInterface turns the
            // phone binder into a callable object.
            telephonyStubClass = telephonyClass.getClasses()[0];
            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface",
                    IBinder.class);
            // A local Binder is passed to ServiceManagerNative.asInterface only to get a
            // ServiceManager object on which getService("phone") can be invoked.
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
            telephonyObject = serviceMethod.invoke(null, retbinder);
            telephonyEndCall = telephonyClass.getMethod("endCall");
            telephonyEndCall.invoke(telephonyObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Controls stay disabled until afterPhoneNumberChangeAction sees a number long enough.
        retryPicker.setEnabled(false);
        waitTimePicker.setEnabled(false);
        callPhoneButton.setEnabled(false);

        prefs = PreferenceManager.getDefaultSharedPreferences(AppInfo.context);
        // Retries range from 2 to 100 and the wait from 10 to 60 seconds, with the wheels wrapping
        // at the ends.
        retryPicker.setMinValue(2);
        retryPicker.setMaxValue(100);
        retryPicker.setWrapSelectorWheel(true);
        waitTimePicker.setMinValue(10);
        waitTimePicker.setMaxValue(60);
        waitTimePicker.setWrapSelectorWheel(true);

        // With nothing saved, each picker starts at its minimum, e.g. 2 retries and a 10 second
        // wait on first run.
        int retryPref = prefs.getInt("RetryPref", retryPicker.getMinValue());
        retryPicker.setValue(retryPref);

        int waitPref = prefs.getInt("WaitPref", waitTimePicker.getMinValue());
        waitTimePicker.setValue(waitPref);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        dbRef = FirebaseDatabase.getInstance().getReference();
        // Needs dbRef, which is assigned on the line before.
        sendActiveUserInfo();

        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(this, "developer@mail.example");
        fiveStarsDialog.setUpperBound(4);
        fiveStarsDialog.showAfter(3);
        fiveStarsDialog.setTitle(getResources().getString(R.string.ratethisapp));
        fiveStarsDialog.setRateText(getResources().getString(R.string.rate_message));

        adView.loadAd(adRequestBuilder.build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 9001 and 9002 match those passed in chooseContactAction and callPhoneAction; an
        // empty or denied result shows an alert instead of continuing.
        if (requestCode == 9001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickContact();
            } else {
                this.showAlert(getString(R.string.permission_denied), null);
            }

        } else if (requestCode == 9002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRepeatCall();
            } else {
                this.showAlert(getString(R.string.permission_denied), null);
            }

        }
    }

    private void sendActiveUserInfo() {
        // Seconds since the epoch, used as the request id.
        long unixTime = System.currentTimeMillis() / 1000L;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);
        // Date and time use the device's default time zone, taken from the same Calendar so both
        // describe one instant.
        String formattedDate = dateFormat.format(calendar.getTime());
        String formattedTime = timeFormat.format(calendar.getTime());

        ActiveUser activeUser = new ActiveUser();
        activeUser.setRequestId(String.valueOf(unixTime));
        activeUser.setAppName(getResources().getString(R.string.app_name));
        activeUser.setDeviceId(AppInfo.getInstance().getDeviceId());
        activeUser.setDeviceVersion(Build.VERSION.RELEASE);
        activeUser.setDeviceManufacturer(DeviceName.getDeviceInfo(this).manufacturer);
        activeUser.setDeviceModel(DeviceName.getDeviceName());
        activeUser.setEmail(AppInfo.getInstance().getEmail());
        activeUser.setTimeZone(TimeZone.getDefault().getID());

        // Writes under active_user/1_0/date/time; the dot is replaced because Firebase keys cannot
        // contain '.', and two writes in the same millisecond share a path.
        dbRef.child("active_user")
                .child("1.0".replace(".", "_"))
                .child(formattedDate)
                .child(formattedTime)
                .setValue(activeUser);
    }

    @Override
    protected void onDestroy() {
        // Removes any pending hang-up or redial so none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private boolean isRepeating() {
        return repeating;
    }
}
