/*
 * The channel values that screens pass to each other as the Serializable CHANNEL_NAME extra.
 */
package com.ixnolin.mobile.otpapp.exchange.dto;

/**
 * The OTP channels that the bank's server activates.
 */
public enum ChannelNameInAAServer {
    MODERN,
    CARD,
    CARD_SECOND
}
