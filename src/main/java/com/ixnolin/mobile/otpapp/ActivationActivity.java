/*
 * Base screen for the activation flow. It reads the ChannelNameInAAServer extra "CHANNEL_NAME" on
 * creation and again on each new intent, and on every resume sets the title for that channel.
 * Subclasses can read channelName and rely on it being current.
 */
package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.os.Bundle;

import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;

public class ActivationActivity extends BaseActivity {
    ChannelNameInAAServer channelName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelName = (ChannelNameInAAServer) getIntent().getSerializableExtra("CHANNEL_NAME");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // CHANNEL_NAME must be present, because switching on a null channelName throws
        // NullPointerException.
        switch (channelName) {
            case MODERN:
                setTitle(R.string.modern_activation_title);
                break;
            case CARD:
                setTitle(R.string.card_activation_title);
                break;
            case CARD_SECOND:
                setTitle(R.string.card_second_activation_title);
                break;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Android calls onNewIntent before onResume, so the title set there follows the newest
        // channel.
        channelName = (ChannelNameInAAServer) intent.getSerializableExtra("CHANNEL_NAME");
    }
}
