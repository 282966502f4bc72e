/*
 * Headless fragment that gets camera permission, opens FlashlightCaptureActivity for a result and
 * reports the scanned text or a cancel to its callback. startScan either opens the scan or asks
 * for permission. A full grant in onRequestPermissionsResult calls startScan again, and
 * onActivityResult turns the scan result into onResult or onCancel.
 */
package ink.itwo.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.king.zxing.FlashlightCaptureActivity;

public class RxQRCodeFm extends Fragment {
    /**
     * These two request codes tell the permission reply apart from the scan activity's result.
     */
    public static final int REQUEST_CODE_PERMISSION = 145;
    public static final int REQUEST_CODE_SCAN       = 146;

    private RxQRCodeFmCallback callback;

    public void startScan(){
        if(!checkPermissions()){
            return;
        }
        startActivityForResult(new Intent(getActivity(), FlashlightCaptureActivity.class), REQUEST_CODE_SCAN);
    }
    protected boolean checkPermissions() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        // Asking through the fragment, not the activity, sends the reply to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean granted= true;
        // Any entry other than PERMISSION_GRANTED means denied. An empty result array or
        // another request code also cancels.
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length != 0) {
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), "\u626b\u7801\u9700\u8981\u60a8\u6388\u4e88\u7167\u76f8\u673a\u6743\u9650", Toast.LENGTH_LONG).show();
                    if(callback!=null) callback.onCancel();
                    granted=false;
                    break;
                }
            }
            // Reached only when every entry is granted; checkPermissions now returns true and the
            // scan opens.
            if(granted) startScan();
        } else {
            if(callback!=null) callback.onCancel();
        }
    }
    /**
     * 通过FlashlightCaptureActivity返回数据 获取
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onResult gets the SCAN_RESULT text of a successful scan; any other result cancels.
        if (REQUEST_CODE_SCAN == requestCode && resultCode == Activity.RESULT_OK){
            String result = data.getStringExtra("SCAN_RESULT");
            if(callback!=null) callback.onResult(result);
        } else if (REQUEST_CODE_SCAN == requestCode) {
            if(callback!=null) callback.onCancel();
        }
    }

    /**
     * Returns this so startScan can be chained, as execute in RxQRCode does.
     */
    public RxQRCodeFm setCallback(RxQRCodeFmCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * A scan ends in onResult with the text, or in onCancel for a denied permission or a scan that
     * did not return RESULT_OK.
     */
    public interface RxQRCodeFmCallback{
        void onResult(String qrCodeString);
        void onCancel();
    }
}
