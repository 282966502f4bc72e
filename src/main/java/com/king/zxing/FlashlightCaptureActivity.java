/*
 * Builds a vertical layout with a flashlight switch above a camera preview, opens the back camera
 * once the preview surface exists, and sends every preview frame to ZXing for decoding. The first
 * decoded text comes back with RESULT_OK under the SCAN_RESULT extra, and the activity then
 * finishes. surfaceCreated sets the camera and preview size. onPreviewFrame and the switch handler
 * both depend on those, and surfaceDestroyed releases the camera again.
 */
package com.king.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.king.zxing.camera.open.CameraFacing;

import java.io.IOException;

/**
 * 扫码界面: back camera preview, flashlight switch; returns the first code decoded.
 */
public class FlashlightCaptureActivity extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback, CompoundButton.OnCheckedChangeListener {

    /**
     * One reader serves every preview frame, and decodeWithState keeps its setup between calls
     * rather than resetting it for each frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; the switch handler checks for null,
     * so a toggle outside that window does nothing.
     */
    private Camera camera;
    /**
     * Read once after the camera opens; onPreviewFrame uses these dimensions to read each raw
     * frame.
     */
    private Camera.Size size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Switch flashlight = new Switch(this);
        flashlight.setText("Flashlight");
        flashlight.setOnCheckedChangeListener(this);
        layout.addView(flashlight);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        layout.addView(preview);
        setContentView(layout);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Scans from the highest id down; with camera 0 front and camera 1 back, id starts at 1,
        // matches BACK at once, and camera 1 opens.
        int id = Camera.getNumberOfCameras() - 1;
        // the back camera (CameraInfo.facing is CameraFacing's ordinal), else camera 0
        for (; id > 0; id--) {
            Camera.getCameraInfo(id, info);
            if (CameraFacing.values()[info.facing] == CameraFacing.BACK) {
                break;
            }
        }
        // With zero cameras, id starts at -1, the loop is skipped, and Math.max turns it into 0.
        camera = Camera.open(Math.max(id, 0));
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // Without a preview display no frames can arrive, so the activity closes without
            // setting a result.
            finish();
            return;
        }
        size = camera.getParameters().getPreviewSize();
        // The callback is registered before startPreview, so onPreviewFrame receives frames from
        // the first one on.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // Only the first width*height bytes are read, which is the luminance plane of the
            // frame; the crop spans the whole frame and is not mirrored.
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            // The first successful decode sets the result and finishes the activity.
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            finish();
        } catch (ReaderException e) {
            // no code in this frame
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Torch mode keeps the LED lit; the changed parameters take effect only once they are
            // written back with setParameters.
            parameters.setFlashMode(isChecked ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }
}
