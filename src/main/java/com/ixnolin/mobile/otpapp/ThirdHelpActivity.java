/*
 * Walks the user through the third help screen before QR scanning, showing a picture and text
 * chosen by the inherited channel. It makes sure camera permission is held before opening the
 * scanner. The continue button either starts the scanner at once or asks for permission. The
 * permission result callback then starts the scanner only when the grant succeeded, so both paths
 * end in startScanQRActivity.
 */
package com.ixnolin.mobile.otpapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdHelpActivity extends ActivationActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final Logger logger = LoggerFactory.getLogger(ThirdHelpActivity.class);

    /**
     * Static and read once, when the class loads, from the app's shared tracker; onCreate checks
     * it for null before sending the screen view.
     */
    private static final Tracker mTracker = App.getInstance().getDefaultTracker();

    private ImageView helpImage;
    private TextView helpText;
    private Button continueButton;

    /**
     * Request code echoed back in onRequestPermissionsResult so the callback can tell this camera
     * request from any other.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        setContentView(R.layout.activity_help);

        if (mTracker != null) {
            mTracker.setScreenName("ThirdHelpActivity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        helpImage = findViewById(R.id.help_image);
        helpText = findViewById(R.id.help_text);
        continueButton = findViewById(R.id.help_page_continue_button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the three listed channels change the view; any other value leaves whatever image
        // and text the layout sets.
        switch (channelName) {
            case MODERN: {
                helpImage.setImageResource(R.drawable.help_modern_3);
                helpText.setText(R.string.please_scan_qr_from_ib);
            }
            break;
            case CARD: {
                helpImage.setImageResource(R.drawable.help_card_3);
                helpText.setText(R.string.please_scan_qr_from_atm);
            }
            break;
            case CARD_SECOND: {
                helpImage.setImageResource(R.drawable.help_card_second_2);
                helpText.setText(R.string.please_scan_qr_from_bank);
            }
            break;
        }
        // The listener is set again on every resume, replacing the previous one, so it always acts
        // on the current channel.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(ThirdHelpActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ThirdHelpActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_READ_CAMERA);
                } else {
                    startScanQRActivity();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CAMERA) {
            // An empty result array, as when the request is cancelled, counts as denied; denial
            // only logs and leaves the user on this screen.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                logger.debug("ACCESS: Camera permission is Granted.");
                startScanQRActivity();
            } else {
                logger.debug("DENIED: Camera permission not Granted.");
            }
        }
    }

    private void startScanQRActivity() {
        Intent intent = new Intent(this, ScanQRActivity.class);
        // Passes the channel on under "CHANNEL_NAME" so the scanner works for the same channel
        // this screen showed.
        intent.putExtra("CHANNEL_NAME", channelName);
        startActivity(intent);
    }
}
