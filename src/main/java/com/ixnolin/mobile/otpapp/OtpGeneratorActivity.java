/*
 * Shows time-based one-time codes for three channels (modern, card and second card), each built
 * from stored per-channel settings and the PIN passed in the launching intent under "PINCODE".
 * onCreate builds one GenerateOtpDto per active channel and shows a first code, then onStart runs
 * a TotpCountdownTask whose listener redraws the three progress bars on each tick and regenerates
 * every active code when the counter value changes. An inactive channel shows an activation button
 * that opens a help screen, while an active one offers a confirmation dialog that clears that
 * channel's stored data. Pausing or backing out finishes the activity and drops the PIN, and
 * onDestroy stops the countdown.
 */
package com.ixnolin.mobile.otpapp;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kishware.ebank.aaserver.GenerateOtpDto;
import com.kishware.ebank.aaserver.OtpGenerationException;
import com.kishware.ebank.aaserver.OtpGenerator;
import com.kishware.ebank.aaserver.OtpGeneratorFactory;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.otpclock.TotpClock;
import com.ixnolin.mobile.otpapp.otpclock.TotpCountdownTask;
import com.ixnolin.mobile.otpapp.otpclock.TotpCounter;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;
import com.ixnolin.mobile.otpapp.utils.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtpGeneratorActivity extends BaseActivity {

    private static final Logger logger = LoggerFactory.getLogger(OtpGeneratorActivity.class);
    /**
     * Fetched once, when the class is loaded, and shared by all instances; it can be null, which
     * onCreate checks before sending the screen view.
     */
    private static final Tracker mTracker = App.getInstance().getDefaultTracker();

    private ProgressBar modernProgressBar, cardProgressBar, cardSecondProgressBar;
    private LinearLayout modernActiveLayout, cardActiveLayout, cardSecondActiveLayout;
    private FrameLayout modernInactiveLayout, cardInactiveLayout, cardSecondInactiveLayout;
    private TextView modernOtpText, cardOtpText, cardSecondOtpText;
    /**
     * Created along with the activity, which Android constructs on the main thread, so runnables
     * posted here touch views on that thread whatever thread the countdown callbacks arrive on.
     */
    private Handler handler = new Handler();

    /**
     * Scale of every progress bar, so a countdown phase maps onto 10000 steps (a resolution of
     * 0.0001).
     */
    private static final int PROGRESSBAR_MAX_RANGE = 10000;
    /**
     * Tick period handed to each new TotpCountdownTask.
     */
    private static final long TOTP_COUNTDOWN_REFRESH_PERIOD = 10;
    private TotpCountdownTask mTotpCountdownTask;
    private TotpCounter mTotpCounter;
    private TotpClock mTotpClock;
    /**
     * PIN from the intent, copied into each DTO by createGenerateOtpDto; clearData sets this field
     * to null.
     */
    private String userPin;
    /**
     * Extra key under which startActivation passes the chosen channel to the help screen.
     */
    static final String CHANNEL_NAME = "CHANNEL_NAME";
    Intent incomingIntent;

    OtpGenerator otpGenerator;
    OtpSharedPref otpSharedPref;
    /**
     * Each DTO is built once in onCreate and reused for every refresh; generateOtpPass only
     * overwrites its current time.
     */
    private GenerateOtpDto modernGenerateOtpDto;
    private GenerateOtpDto cardGenerateOtpDto;
    private GenerateOtpDto cardSecondGenerateOtpDto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        if (mTracker != null) {
            mTracker.setScreenName("OTP Generator Activity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        forceRTLIfSupported();
        getActionBar().setDisplayHomeAsUpEnabled(false);
        otpGenerator = OtpGeneratorFactory.getInstance();
        otpSharedPref = OtpSharedPref.getInstance();
        incomingIntent = getIntent();
        // getStringExtra returns null when the intent has no "PINCODE" extra, and that null is
        // then placed in the DTOs unchanged.
        userPin = incomingIntent.getStringExtra("PINCODE");

        modernOtpText = findViewById(R.id.ib_generated_code);
        cardOtpText = findViewById(R.id.card_generated_code);
        cardSecondOtpText = findViewById(R.id.card_second_generated_code);
        // A DTO is built only for a channel that is active here. refreshVerificationCodes checks
        // the same flags before using each DTO, and deactivate only turns flags off, so a null DTO
        // is never passed to the generator.
        if (otpSharedPref.isModernOtpActivated()) {
            modernGenerateOtpDto = createGenerateOtpDto(otpSharedPref.getModernOtpLength(), otpSharedPref.getModernOtpSecretkey());
            modernOtpText.setText(generateOtpPass(modernGenerateOtpDto));
        }
        if (otpSharedPref.isCardOtpActivated()) {
            cardGenerateOtpDto = createGenerateOtpDto(otpSharedPref.getCardOtpLength(), otpSharedPref.getCardOtpSecretkey());
            cardOtpText.setText(generateOtpPass(cardGenerateOtpDto));
        }
        if (otpSharedPref.isCardSecondOtpActivated()) {
            cardSecondGenerateOtpDto = createGenerateOtpDto(otpSharedPref.getCardSecondOtpLength(), otpSharedPref.getCardOtpSecretkey());
            cardSecondOtpText.setText(generateOtpPass(cardSecondGenerateOtpDto));
        }
        // Counter and clock are built under the same condition onStart tests before starting the
        // task, so the task started from onStart is never given a null counter. The stored period
        // is divided by 1000 with integer division: 30000 gives a 30-second step, 1500 gives 1.
        if (otpSharedPref.isModernOtpActivated() || otpSharedPref.isCardOtpActivated() || otpSharedPref.isCardSecondOtpActivated()) {
            mTotpCounter = new TotpCounter(otpSharedPref.getRefreshPeriod().intValue() / 1000);
            mTotpClock = new TotpClock(this);
        }

        // Copies whatever the view shows, which can be the error text generateOtpPass substitutes
        // when generation fails.
        modernOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCodeToClipboard(modernOtpText.getText().toString());
            }
        });
        cardOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCodeToClipboard(cardOtpText.getText().toString());
            }
        });
        cardSecondOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCodeToClipboard(cardSecondOtpText.getText().toString());
            }
        });

        modernProgressBar = findViewById(R.id.ib_progressbar);
        // Each bar is tinted with its channel's colour and scaled to PROGRESSBAR_MAX_RANGE so
        // updateCountdownIndicators can write the same value to all three.
        modernProgressBar.setMax(PROGRESSBAR_MAX_RANGE);
        modernProgressBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.ib_otp), PorterDuff.Mode.SRC_IN);
        modernActiveLayout = findViewById(R.id.ib_active_layout);
        modernInactiveLayout = findViewById(R.id.ib_inactive_layout);
        Button modernActivationButton = findViewById(R.id.ib_activation_button);
        modernActivationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivation(ChannelNameInAAServer.MODERN);
            }
        });
        LinearLayout modernReactive = findViewById(R.id.ib_reactive);
        modernReactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deactivate(ChannelNameInAAServer.MODERN);
            }
        });
        // Must run after both layouts are looked up, since it sets the visibility of each.
        setModernLayout();

        cardProgressBar = findViewById(R.id.card_progressbar);
        cardProgressBar.setMax(PROGRESSBAR_MAX_RANGE);
        cardProgressBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.card_otp), PorterDuff.Mode.SRC_IN);
        cardActiveLayout = findViewById(R.id.card_active_layout);
        cardInactiveLayout = findViewById(R.id.card_inactive_layout);
        Button cardActivationButton = findViewById(R.id.card_activation_button);
        cardActivationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivation(ChannelNameInAAServer.CARD);
            }
        });
        LinearLayout cardReactive = findViewById(R.id.card_reactive);
        cardReactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deactivate(ChannelNameInAAServer.CARD);
            }
        });
        setCardLayout();
        // Hides the whole card section by resource setting regardless of activation; its views are
        // still looked up and wired, so updateCountdownIndicators can keep setting its progress
        // bar.
        if (!getResources().getBoolean(R.bool.card_layout_is_visible)) {
            findViewById(R.id.card_active_main_layout).setVisibility(View.GONE);
        }

        cardSecondProgressBar = findViewById(R.id.card_second_progressbar);
        cardSecondProgressBar.setMax(PROGRESSBAR_MAX_RANGE);
        cardSecondProgressBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.card_second_otp), PorterDuff.Mode.SRC_IN);
        cardSecondActiveLayout = findViewById(R.id.card_second_active_layout);
        cardSecondInactiveLayout = findViewById(R.id.card_second_inactive_layout);
        Button cardSecondActivationButton = findViewById(R.id.card_second_activation_button);
        cardSecondActivationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivation(ChannelNameInAAServer.CARD_SECOND);
            }
        });
        LinearLayout cardSecondReactive = findViewById(R.id.card_second_reactive);
        cardSecondReactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deactivate(ChannelNameInAAServer.CARD_SECOND);
            }
        });
        setCardSecondLayout();
        if (!getResources().getBoolean(R.bool.card_second_layout_is_visible)) {
            findViewById(R.id.card_second_active_main_layout).setVisibility(View.GONE);
        }

    }

    /**
     * The DTO gets the stored refresh period as read, unlike TotpCounter, which gets it divided by
     * 1000; the current time is left for generateOtpPass to set on each use.
     */
    private GenerateOtpDto createGenerateOtpDto(int otpLength, String secretkey) {
        GenerateOtpDto generateOtpDto = new GenerateOtpDto();
        generateOtpDto.setTimePeriod(otpSharedPref.getRefreshPeriod());
        generateOtpDto.setOtpLength(otpLength);
        generateOtpDto.setPin(userPin);
        generateOtpDto.setSecretKey(secretkey);
        return generateOtpDto;
    }

    private void setModernLayout() {
        // Both views read the same flag, so exactly one of the active and inactive layouts is
        // visible; the deactivate dialog calls this again after clearing data to redraw the pair.
        modernActiveLayout.setVisibility(otpSharedPref.isModernOtpActivated() ? View.VISIBLE : View.GONE);
        modernInactiveLayout.setVisibility(otpSharedPref.isModernOtpActivated() ? View.GONE : View.VISIBLE);
    }

    private void setCardLayout() {
        cardActiveLayout.setVisibility(otpSharedPref.isCardOtpActivated() ? View.VISIBLE : View.GONE);
        cardInactiveLayout.setVisibility(otpSharedPref.isCardOtpActivated() ? View.GONE : View.VISIBLE);
    }

    private void setCardSecondLayout() {
        cardSecondActiveLayout.setVisibility(otpSharedPref.isCardSecondOtpActivated() ? View.VISIBLE : View.GONE);
        cardSecondInactiveLayout.setVisibility(otpSharedPref.isCardSecondOtpActivated() ? View.GONE : View.VISIBLE);
    }

    private void startActivation(ChannelNameInAAServer channel) {
        Intent intent;
        // The second card channel always gets SecondHelpActivity, the card channel gets it only
        // when the app runs under that one package name, and every other case, including the
        // modern channel, gets FirstHelpActivity.
        if (channel == ChannelNameInAAServer.CARD_SECOND ||
                (channel == ChannelNameInAAServer.CARD && "com.ixnolin.mobile.otpapp.iranzamin".equals(this.getPackageName()))) {
            intent = new Intent(this, SecondHelpActivity.class);
        } else {
            intent = new Intent(this, FirstHelpActivity.class);
        }
        // The enum is stored as a Serializable extra under CHANNEL_NAME.
        intent.putExtra(CHANNEL_NAME, channel);
        // Starting another activity pauses this one, and onPause then finishes it and clears the
        // PIN.
        startActivity(intent);
    }

    private void copyCodeToClipboard(String code) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", code);
        clipboard.setPrimaryClip(clip);
        // Uses the application context for the toast, so it does not depend on this activity,
        // which may be finishing.
        Toast.makeText(getApplication(), this.getResources().getString(R.string.pass_copy_clip_board), Toast.LENGTH_SHORT).show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported() {
        logger.debug("forceRTLIfSupported");
        // Layout direction on views exists only from API 17, hence the runtime check matching the
        // TargetApi annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.debug("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        logger.debug("onBackPressed");
        // Clears the PIN and finishes the activity after the default back handling runs.
        super.onBackPressed();
        clearData();
        finish();
    }

    private void deactivate(final ChannelNameInAAServer channel) {
        logger.debug("reactive channel '{}'", channel);
        // The dialog cannot be dismissed by tapping outside; only its positive button clears data,
        // and the negative button just closes it.
        new MaterialDialog.Builder(this)
                .title(R.string.reactive)
                .content(R.string.time_sync_content)
                .cancelable(false)
                .positiveText(R.string.time_sync_positive)
                .negativeText(R.string.time_sync_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        logger.debug("Re-config application.");
                        // Any channel other than MODERN or CARD falls through to clearing the
                        // second card's data.
                        if (ChannelNameInAAServer.MODERN == channel) {
                            OtpSharedPref.getInstance().clearModernData();
                            // The layout method rereads the stored flag, so the view switches to
                            // the inactive layout only if clearing the data turned that flag off.
                            setModernLayout();
                        } else if (ChannelNameInAAServer.CARD == channel) {
                            OtpSharedPref.getInstance().clearCardData();
                            setCardLayout();
                        } else {
                            OtpSharedPref.getInstance().clearCardSecondData();
                            setCardSecondLayout();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onStart() {
        logger.debug("onStart");
        super.onStart();
        // Runs on every start of this instance; updateCodesAndStartTotpCountdownTask stops any
        // previous task first, so repeated starts never leave two tasks running.
        if (otpSharedPref.isModernOtpActivated() || otpSharedPref.isCardOtpActivated() || otpSharedPref.isCardSecondOtpActivated()) {
            updateCodesAndStartTotpCountdownTask();
        }
    }

    @Override
    public void onResume() {
        logger.debug("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
        // Leaving the foreground for any reason ends this activity and drops the PIN, so a later
        // screen of this class rereads the flags and intent in onCreate.
        clearData();
        finish();
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
        // Stops the countdown so its listener no longer refreshes views of a destroyed activity.
        stopTotpCountdownTask();
        clearData();
    }

    private void clearData() {
        // Only this field is cleared.
        userPin = null;
    }

    private String generateOtpPass(GenerateOtpDto generateOtpDto) {
        // Stamps the shared DTO with the wall-clock time right before generation, so each call
        // yields the code for the current time window.
        generateOtpDto.setCurrentTime(getTime());
        String otpCode;
        try {
            otpCode = otpGenerator.generateOtp(generateOtpDto);
        } catch (OtpGenerationException e) {
            logger.warn("Otp generation exception occurred.", e);
            otpCode = getResources().getString(R.string.otp_generation_exception);
        } catch (Exception e) {
            logger.warn("Unknown exception occurred.", e);
            otpCode = getResources().getString(R.string.otp_generation_unknown_exception);
        }
        return otpCode;
    }

    private long getTime() {
        return System.currentTimeMillis();
    }

    private void updateCountdownIndicators(final double phase) {
        // Posted to the main-thread handler because this is reached from the countdown listener.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Progress is the fraction of the window already used: phase 0.25 (a quarter of
                // the time left) gives 10000 - 2500 = 7500; phase 1.0 gives 0. All three bars are
                // set even when their channel is inactive and hidden.
                modernProgressBar.setProgress((int) (PROGRESSBAR_MAX_RANGE - phase * PROGRESSBAR_MAX_RANGE));
                cardProgressBar.setProgress((int) (PROGRESSBAR_MAX_RANGE - phase * PROGRESSBAR_MAX_RANGE));
                cardSecondProgressBar.setProgress((int) (PROGRESSBAR_MAX_RANGE - phase * PROGRESSBAR_MAX_RANGE));
            }
        });
    }

    private void setTotpCountdownPhase(double phase) {
        updateCountdownIndicators(phase);
    }

    private void stopTotpCountdownTask() {
        if (mTotpCountdownTask != null) {
            mTotpCountdownTask.stop();
            mTotpCountdownTask = null;
        }
    }

    private void setTotpCountdownPhaseFromTimeTillNextValue(long timeTillNextValueMillis) {
        // Phase is remaining time over the counter's step: with a 30-second step read as 30000 ms
        // and 7500 ms left, the phase is 0.25.
        setTotpCountdownPhase(
                ((double) timeTillNextValueMillis) / Utilities.secondsToMillis(mTotpCounter.getTimeStep()));
    }

    private void refreshVerificationCodes() {
        // Only active channels are regenerated, which keeps a null DTO away from generateOtpPass
        // and skips a channel just cleared by the deactivate dialog.
        if (otpSharedPref.isModernOtpActivated()) {
            modernOtpText.setText(generateOtpPass(modernGenerateOtpDto));
        }
        if (otpSharedPref.isCardOtpActivated()) {
            cardOtpText.setText(generateOtpPass(cardGenerateOtpDto));
        }
        if (otpSharedPref.isCardSecondOtpActivated()) {
            cardSecondOtpText.setText(generateOtpPass(cardSecondGenerateOtpDto));
        }
        // A new code has a full window ahead of it, so the phase is set to 1.0, which empties the
        // bars to 0 and lets them refill as time passes.
        setTotpCountdownPhase(1.0);
    }

    private void updateCodesAndStartTotpCountdownTask() {
        // Any running task is stopped and discarded before a new one is built, so only one task
        // ever drives these views.
        stopTotpCountdownTask();
        mTotpCountdownTask =
                new TotpCountdownTask(mTotpCounter, mTotpClock, TOTP_COUNTDOWN_REFRESH_PERIOD);
        // Both callbacks skip work once the activity is finishing, because onPause and
        // onBackPressed call finish while the task may still be running until onDestroy.
        mTotpCountdownTask.setListener(new TotpCountdownTask.Listener() {

            @Override
            public void onTotpCountdown(long millisRemaining) {
                if (isFinishing()) {
                    // Nothing to update once the activity is finishing
                    return;
                }
                setTotpCountdownPhaseFromTimeTillNextValue(millisRemaining);
            }

            @Override
            public void onTotpCounterValueChanged() {
                if (isFinishing()) {
                    // Nothing to update once the activity is finishing
                    return;
                }
                refreshVerificationCodes();
            }
        });
        // Besides starting the task, this call notifies the listener.
        mTotpCountdownTask.startAndNotifyListener();
    }

}
