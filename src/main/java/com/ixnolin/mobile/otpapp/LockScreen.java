/*
 * Asks for the PIN on a custom keypad and, once enough digits are entered, opens
 * OtpGeneratorActivity with that PIN. When started with a scanned QrDto and a CHANNEL_NAME, the
 * PIN length comes from the QR. In that case a completed PIN first saves the QR's key, lengths and
 * refresh period in OtpSharedPref. The keypad is sized from the screen's physical width. A
 * cancelled SMS-reader result sends the user back to ScanQRActivity with the channel.
 */
package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.exchange.dto.QrDto;
import com.ixnolin.mobile.otpapp.ui.component.LockScreenPasscode;
import com.ixnolin.mobile.otpapp.utils.LogConfigLoader;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockScreen extends BaseActivity {
    static final Logger logger = LoggerFactory.getLogger(LockScreen.class);

    private static final double LARGE_SCREEN_INCHES = 2.1;
    private static final double NORMAL_SCREEN_INCHES = 1.8;
    private static final double LARGE_SCREEN = 2.6;
    /**
     * Keypad width in inches on screens wider than LARGE_SCREEN. It equals LARGE_SCREEN_INCHES,
     * the width below which the keypad fills the screen.
     */
    private static final double NORMAL_SCREEN = LARGE_SCREEN_INCHES;

    private static final Tracker mTracker = App.getInstance().getDefaultTracker();

    LockScreenPasscode lockScreenPasscode;
    /**
     * Both are read only when the intent carries both extras, so a non-null qrDto means
     * channelName was read as well.
     */
    QrDto qrDto;
    ChannelNameInAAServer channelName;

    private static final String LOG_TAG = "LockScreen";
    public static final int SMS_READER_REQUEST_CODE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");

        super.onCreate(savedInstanceState);

        new LogConfigLoader().execute();

        if (mTracker != null) {
            mTracker.setScreenName("Lock Screen Activity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // With only one of the two extras present, neither is read and the stored PIN length is
        // used.
        if (getIntent().hasExtra(ScanQRActivity.QR_SCAN_RESULT) && getIntent().hasExtra("CHANNEL_NAME")) {
            qrDto = (QrDto) getIntent().getSerializableExtra(ScanQRActivity.QR_SCAN_RESULT);
            channelName = (ChannelNameInAAServer) getIntent().getSerializableExtra("CHANNEL_NAME");
        }

        setContentView(R.layout.lock_screen);
        setTitle(R.string.pass_dialog_txt);

        int width = calculateLockScreenWidth();

        LinearLayout lockScreenKeypad = findViewById(R.id.lockScreenKeypad);
        lockScreenKeypad.getLayoutParams().width = width;
        // Height is 1.2 times the width. For example, 672 px wide gives 806 px tall, because the
        // cast drops the .4.
        lockScreenKeypad.getLayoutParams().height = (int) (width * 1.2);
        lockScreenKeypad.requestLayout();

        lockScreenPasscode = findViewById(R.id.lockScreenPasscode);
        // The PIN view expects as many digits as the stored PIN length, or as the scanned QR's
        // PIN length for the channel being activated.
        lockScreenPasscode.setPinSize(qrDto != null ? qrDto.getPinLength() : OtpSharedPref.getInstance().getOtpPinLength());

        // One listener serves all ten digit buttons. It shows the pressed state while the finger
        // is down or moving, and on release it performs the click and appends the button's label.
        // Returning true consumes every event, so the button's own press and click handling run
        // only through these calls.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((Button) v).setPressed(event.getActionMasked() == MotionEvent.ACTION_DOWN
                        || event.getActionMasked() == MotionEvent.ACTION_MOVE);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    ((Button) v).performClick();
                    // An empty label adds nothing. Completion is checked after each digit, so it
                    // fires on the digit that reaches the PIN size.
                    if (!TextUtils.isEmpty(((Button) v).getText())) {
                        lockScreenPasscode.add(((Button) v).getText().toString());
                        if (lockScreenPasscode.isComplete()) {
                            onPinComplete(lockScreenPasscode.getPassword());
                        }
                    }
                }

                return true;
            }
        };

        findViewById(R.id.firstButton).setOnTouchListener(touchListener);
        findViewById(R.id.secondButton).setOnTouchListener(touchListener);
        findViewById(R.id.thirdButton).setOnTouchListener(touchListener);
        findViewById(R.id.fourthButton).setOnTouchListener(touchListener);
        findViewById(R.id.fifthButton).setOnTouchListener(touchListener);
        findViewById(R.id.sixthButton).setOnTouchListener(touchListener);
        findViewById(R.id.seventhButton).setOnTouchListener(touchListener);
        findViewById(R.id.eighthButton).setOnTouchListener(touchListener);
        findViewById(R.id.ninthButton).setOnTouchListener(touchListener);
        findViewById(R.id.zeroButton).setOnTouchListener(touchListener);
        // Delete uses a plain click listener, so it keeps the default touch handling.
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockScreenPasscode.delete();
            }
        });

    }

    @Override
    protected void onStart() {
        logger.debug("onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        logger.debug("onResume");
        super.onResume();
        // Any partial PIN is dropped whenever the screen comes back, for example after a pause in
        // the middle of entry.
        if (lockScreenPasscode.getPassword().length() > 0) {
            lockScreenPasscode.clear();
        }
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {

            case SMS_READER_REQUEST_CODE:
                // Only a cancelled result acts: it restarts QR scanning for the same channel and
                // closes this screen. Other results and request codes are ignored.
                if (resultCode == RESULT_CANCELED) {
                    Intent qrScanIntent = new Intent(LockScreen.this, ScanQRActivity.class);
                    qrScanIntent.putExtra("CHANNEL_NAME", channelName);
                    startActivity(qrScanIntent);
                    this.finish();
                }
                break;
        }
    }

    /**
     * A complete PIN first stores the channel that a scanned QR activates, then opens the codes.
     */
    private void onPinComplete(String pin) {
        // Without a scanned QR the PIN is passed on unchanged. finish removes the lock screen so
        // that Back does not return to it.
        if (qrDto != null) {
            activateChannel();
        }
        Intent intent = new Intent(this, OtpGeneratorActivity.class);
        intent.putExtra(PINCODE, pin);
        startActivity(intent);
        finish();
    }

    /**
     * The card channels share one secret key.
     */
    private void activateChannel() {
        OtpSharedPref otpSharedPref = OtpSharedPref.getInstance();
        // CARD_SECOND overwrites the key that CARD uses but stores its own OTP length.
        switch (channelName) {
            case MODERN:
                otpSharedPref.setModernOtpSecretKey(qrDto.getSecretKey());
                otpSharedPref.setModernOtpLength(qrDto.getOtpLength());
                break;
            case CARD:
                otpSharedPref.setCardOtpSecretKey(qrDto.getSecretKey());
                otpSharedPref.setCardOtpLength(qrDto.getOtpLength());
                break;
            case CARD_SECOND:
                otpSharedPref.setCardOtpSecretKey(qrDto.getSecretKey());
                otpSharedPref.setCardSecondOtpLength(qrDto.getOtpLength());
                break;
        }
        // These two values are stored without a channel, so each activation overwrites them for
        // all channels.
        otpSharedPref.setRefreshPeriod(qrDto.getRefreshPeriod());
        otpSharedPref.setOtpPinLength(qrDto.getPinLength());
    }

    /**
     * widthInches holds the screen width in inches. Below 2.1 in the keypad takes the full width,
     * above 2.6 in it is 2.1 in wide, and between those it is 1.8 in wide. For example, 1080 px at
     * 320 xdpi is 3.375 in, which gives 672 px.
     */
    private int calculateLockScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixel width divided by horizontal dots per inch gives the physical width; dividing by
        // the float xdpi makes this floating division. For example, 720 px at 400 xdpi is 1.8 in,
        // below 2.1, so the keypad is the full 720 px wide. 960 px at 400 xdpi is 2.4 in, which
        // falls in the middle band, so the keypad is 400 × 1.8 = 720 px.
        double widthInches = metrics.widthPixels / metrics.xdpi;
        int lockScreenWidth = 0;
        if (widthInches < LARGE_SCREEN_INCHES) {
            lockScreenWidth = metrics.widthPixels;
        } else if (widthInches > LARGE_SCREEN) {
            lockScreenWidth = (int) (metrics.xdpi * NORMAL_SCREEN);
        } else {
            lockScreenWidth = (int) (metrics.xdpi * NORMAL_SCREEN_INCHES);
        }
        return lockScreenWidth;
    }

    /**
     * Intent extra key under which the entered PIN is passed to OtpGeneratorActivity.
     */
    public static final String PINCODE = "PINCODE";
}
