/*
 * Shows the first activation help page for the channel passed in CHANNEL_NAME, then hands that
 * channel on to SecondHelpActivity. The parent's onCreate reads the channel and its onResume sets
 * the title, so this class only picks the help image and text on each resume. It reports one
 * screen view when it is created.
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

public class FirstHelpActivity extends ActivationActivity {
    private static final Logger logger = LoggerFactory.getLogger(FirstHelpActivity.class);

    /**
     * Read once when the class loads and may be null, so its use in onCreate is guarded.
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
            mTracker.setScreenName("FirstHelpActivity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        helpImage = findViewById(R.id.help_image);
        helpText = findViewById(R.id.help_text);
        continueButton = findViewById(R.id.help_page_continue_button);

    }

    @Override
    protected void onResume() {
        super.onResume();
        switch (channelName) {
            case MODERN:
                helpImage.setImageResource(R.drawable.help_modern_1);
                helpText.setText(R.string.please_active_from_ib);
                break;
            case CARD:
                helpImage.setImageResource(R.drawable.help_card_1);
                helpText.setText(R.string.please_active_from_atm);
                break;
            // CARD_SECOND leaves the image and text unchanged.
            default:
                break;
        }

        // The listener is set again on every resume, replacing the previous one. channelName is
        // read when the button is clicked, so a channel changed by a new intent is the one
        // forwarded.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FirstHelpActivity.this, SecondHelpActivity.class);
                intent.putExtra("CHANNEL_NAME", channelName);
                startActivity(intent);
            }
        });

    }
}
