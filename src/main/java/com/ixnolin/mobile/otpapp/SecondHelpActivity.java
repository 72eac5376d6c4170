/*
 * Shows the second activation help page, choosing image and text in onResume by the channelName
 * field inherited from ActivationActivity; Continue starts ThirdHelpActivity with the same channel
 * as CHANNEL_NAME.
 */
package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Second help page of activation, between the first and the third. CARD_SECOND starts here; its
 * page after this one is the third.
 */
public class SecondHelpActivity extends ActivationActivity {
    private static final Logger logger = LoggerFactory.getLogger(SecondHelpActivity.class);

    /**
     * Taken once, when the class loads, from the App instance, and null-checked before each use.
     */
    private static final Tracker mTracker = App.getInstance().getDefaultTracker();

    private ImageView helpImage;
    private TextView helpText;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        setContentView(R.layout.activity_help);

        if (mTracker != null) {
            mTracker.setScreenName("SecondHelpActivity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        helpImage = findViewById(R.id.help_image);
        helpText = findViewById(R.id.help_text);
        continueButton = findViewById(R.id.help_page_continue_button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CARD_SECOND shows its first help image here because its flow begins on this page.
        switch (channelName) {
            case MODERN:
                helpImage.setImageResource(R.drawable.help_modern_2);
                helpText.setText(R.string.please_open_qr_from_ib);
                break;
            case CARD:
                helpImage.setImageResource(R.drawable.help_card_2);
                helpText.setText(R.string.please_open_qr_from_atm);
                break;
            case CARD_SECOND:
                helpImage.setImageResource(R.drawable.help_card_second_1);
                helpText.setText(R.string.please_active_from_bank);
                break;
        }

        // The listener is set again on each resume, replacing the previous one; this page is not
        // finished when the third starts, so it stays below it.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SecondHelpActivity.this, ThirdHelpActivity.class);
                intent.putExtra("CHANNEL_NAME", channelName);
                startActivity(intent);
            }
        });
    }
}
