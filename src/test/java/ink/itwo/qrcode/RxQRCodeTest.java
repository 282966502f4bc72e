/*
 * Robolectric tests for RxQRCode and the scanner activity. They round-trip generated codes through
 * temp image files, cover the blank-image error path, and follow a full scan from an activity:
 * permission grant, back-camera choice, flashlight toggling, fake NV21 frames and result delivery.
 * A last test covers a permission denied from a fragment. The observables are driven by a helper
 * that pumps the main looper.
 */
package ink.itwo.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.king.zxing.FlashlightCaptureActivity;
import com.king.zxing.util.CodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RxQRCodeTest {
    /**
     * Polls up to 1000 times at 10 ms, about 10 seconds in all, idling the main looper each round
     * so work posted to it runs. It returns early on the first value or error, and after the cap
     * it may return an observer that is still empty.
     */
    private static <T> TestObserver<T> await(Observable<T> observable) throws InterruptedException {
        TestObserver<T> observer = observable.test();
        for (int i = 0; i < 1000 && observer.valueCount() + observer.errorCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return observer;
    }

    private static TestObserver<String> parse(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored and the pixels read back equal
            // those drawn.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return await(RxQRCode.parseCode(file.getPath()));
    }

    @Test
    public void qrCodeOfChineseTextDecodesBack() throws Exception {
        // Non-ASCII content checks that the text survives encoding and decoding; the test expects
        // a 600 px square.
        Bitmap qr = await(RxQRCode.createQRCode("扫码 RxQRCode 123")).values().get(0);
        assertEquals(600, qr.getWidth());
        assertEquals(600, qr.getHeight());
        parse(qr).assertValue("扫码 RxQRCode 123");
    }

    @Test
    public void barCodeShowsTextUnderTheCode() throws Exception {
        Bitmap bar = await(RxQRCode.createBarCode("ABC-12345")).values().get(0);
        assertEquals(800, bar.getWidth());
        // The test expects the caption strip below the bars to lift the height above 200.
        assertTrue(bar.getHeight() > 200);
        parse(bar).assertValue("ABC-12345");
    }

    @Test
    public void imageWithoutCodeEndsInError() throws Exception {
        // A blank, transparent image holds no code, and CodeUtils.parseCode returns null for it;
        // the test expects no value and a stream that ends with NullPointerException.
        parse(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)).assertNoValues().assertError(NullPointerException.class);
    }

    private static View child(FlashlightCaptureActivity scan, int index) {
        // The content view's first child is the LinearLayout built in onCreate, where index 0 is
        // the switch and index 1 is the SurfaceView.
        return ((ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    @Test
    public void scanFromActivityOnBackCameraEmitsTextAndRemovesFragment() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompatActivity needs an AppCompat theme before setup creates it.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        AppCompatActivity activity = controller.setup().get();
        RxQRCode rxQRCode = new RxQRCode(activity);
        TestObserver<String> observer = rxQRCode.execute().test();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED; RxQRCode then starts the scanner
        // for a result, and that intent is captured below.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FlashlightCaptureActivity.class.getName(), intent.getComponent().getClassName());

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // A default CameraInfo has facing 0, CAMERA_FACING_BACK, so camera 1 is the back camera
        // and surfaceCreated should open it rather than camera 0.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo()); // facing back
        FlashlightCaptureActivity scan = Robolectric.buildActivity(FlashlightCaptureActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) child(scan, 1)).getFakeSurfaceHolder();
        // Firing surfaceCreated by hand on each registered callback opens the camera and starts
        // the preview.
        holder.getCallbacks().forEach(callback -> callback.surfaceCreated(holder));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The field is private; reflection returns the same Camera whose parameters the switch
        // changes.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        child(scan, 0).performClick(); // the flashlight switch
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        child(scan, 0).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // Sized for a 640x480 preview, as the copy loop below assumes: 307200 zero luminance bytes
        // read as a black frame with no code.
        byte[] nv21 = new byte[640 * 480 * 3 / 2]; // NV21: black, then a QR code
        shadowOf(camera).invokePreviewCallback(nv21);
        assertFalse(scan.isFinishing());
        Bitmap qr = CodeUtils.createQRCode("scanned 码", 480);
        // Copies the 480x480 QR code into the top left of the luminance plane, at row i/480,
        // column i%480 and stride 640; for example, i=481 lands at index 641. The byte cast keeps
        // the blue channel, 0 for black and 0xFF for white, which serves as luminance.
        for (int i = 0; i < 480 * 480; i++) {
            nv21[i / 480 * 640 + i % 480] = (byte) qr.getPixel(i % 480, i / 480);
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        assertTrue(scan.isFinishing());
        // Handing the scanner's result code and intent to the host completes the pending request,
        // so the test expects the text and the helper fragment to be gone.
        shadow.receiveResult(intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        observer.assertResult("scanned 码");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RX_QR_CODE_TAG"));

        TestObserver<String> again = rxQRCode.execute().test(); // a scan left with back ends empty
        // Result code 0 is RESULT_CANCELED with no data, as when the user backs out, and the
        // stream completes with no value; the test runs no permission step here because permission
        // was granted above.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 0, null);
        again.assertResult();
    }

    @Test
    public void deniedPermissionFromFragmentToastsAndEnds() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so its child fragment manager can take the
        // helper fragment right away.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        new RxQRCode(fragment); // its fragment is reused below
        TestObserver<String> observer = new RxQRCode(fragment).execute().test();
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("RX_QR_CODE_TAG"));

        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED; the test expects a toast, an empty completion and removal of
        // the tagged fragment.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertNotNull(ShadowToast.getLatestToast());
        observer.assertResult();
        assertNull(fragment.getChildFragmentManager().findFragmentByTag("RX_QR_CODE_TAG"));
    }
}
