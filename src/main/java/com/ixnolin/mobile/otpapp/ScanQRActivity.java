/*
 * Reads activation QR codes from the back camera's preview frames and hands the first valid one to
 * LockScreen. The camera is opened in onResume and released in onPause, and the preview starts
 * only once both the camera and the preview surface exist. Each frame that reaches onPreviewFrame
 * is decoded from its luminance. Text that parses as a QrDto ends the scan: the camera is released
 * and LockScreen starts with the QrDto and the channel. Any other QR text shows a toast, and
 * scanning goes on.
 */
package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.exchange.dto.QrDto;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * Scans the activation QR code with the back camera. Each preview frame is decoded; an activation
 * code opens the lock screen with it and the channel, any other QR code is reported and scanning
 * goes on.
 */
public class ScanQRActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final Logger logger = LoggerFactory.getLogger(ScanQRActivity.class);

    public static final String QR_SCAN_RESULT = "QR_SCAN_RESULT";

    private final QRCodeReader qrCodeReader = new QRCodeReader();
    private ChannelNameInAAServer channelName;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);
        setTitle(R.string.scan_qr_title);
        // The channel is passed on unchanged to LockScreen; it is null when the extra is absent.
        channelName = (ChannelNameInAAServer) getIntent().getSerializableExtra("CHANNEL_NAME");
        surfaceHolder = ((SurfaceView) findViewById(R.id.scan_preview)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened on every resume and released on every pause, so the camera is held only while
        // this screen is in front.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // Called here and in surfaceCreated because the surface and the camera can become ready in
        // either order; startPreview acts only once both are ready.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Here camera is the callback's parameter, not the field; the whole preview (0, 0, width,
        // height) is used as the crop, and only its first width×height bytes, the luma plane, are
        // read.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false);
        String text;
        try {
            text = qrCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // No readable QR code in this frame.
            return;
        } finally {
            // Reset in finally, so the reader's state is cleared after every frame, whether
            // decoding succeeded or not.
            qrCodeReader.reset();
        }

        QrDto qrDto;
        try {
            qrDto = QrDto.fromJson(text);
        } catch (JSONException e) {
            logger.debug("Not an activation QR code.", e);
            // Every frame that shows a QR code other than an activation code gives another toast,
            // since the camera is kept and scanning goes on.
            Toast.makeText(this, R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
            return;
        }
        // Releasing first stops further frames from arriving, since the callback is cleared, and
        // frees the camera; finish() then removes the scanner.
        releaseCamera();
        Intent intent = new Intent(this, LockScreen.class);
        intent.putExtra(QR_SCAN_RESULT, qrDto);
        intent.putExtra("CHANNEL_NAME", channelName);
        startActivity(intent);
        finish();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            logger.warn("Camera preview could not start.", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before the preview stops and the camera is released, and
            // setting camera to null makes a second call, such as onPause after a successful scan,
            // do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
