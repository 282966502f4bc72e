/*
 * Wraps ZXing helpers in RxJava. The static methods build a QR code or CODE_128 barcode bitmap, or
 * decode an image file, off the main thread and deliver the result on the main thread. An instance
 * scans through a headless RxQRCodeFm added under a fixed tag. Subscribing to execute stores the
 * emitter, reattaches the fragment if needed and starts the scan. The fragment answers through
 * onCallback, which emits the text or just completes and then removes the fragment.
 */
package ink.itwo.qrcode;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.king.zxing.util.CodeUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 *     二维码工具类
 */

public class RxQRCode {
    public static final int STATE_PERMISSIONS = 147;
    public static final int STATE_CANCEL = 148;

    private RxQRCodeFm fragment;
    /**
     * Tag used both to add the scan fragment and to find it again, so a second RxQRCode on the
     * same fragment manager reuses the existing fragment.
     */
    private static final String RX_QR_CODE_TAG = "RX_QR_CODE_TAG";
    private FragmentManager fragmentManager;


    /**
     * 生成二维码
     * @param qrCode  字符串
     */
    public static Observable<Bitmap> createQRCode(String qrCode) {
        // Observable.just emits on the subscribing thread; the first observeOn moves the encoding
        // in flatMap to a new thread, and the second returns the bitmap to the main thread.
        return Observable.just(qrCode)
                .observeOn(Schedulers.newThread())
                .flatMap(new Function<String, ObservableSource<Bitmap>>() {
                    @Override
                    public ObservableSource<Bitmap> apply(String s) throws Exception {
                        return Observable.just(CodeUtils.createQRCode(s, 600));
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 生成条形码
     */
    public static Observable<Bitmap> createBarCode(String content) {
        // Same threading as createQRCode, encoding CODE_128 with fixed arguments.
        return Observable.just(content)
                .observeOn(Schedulers.newThread())
                .flatMap(new Function<String, ObservableSource<Bitmap>>() {
                    @Override
                    public ObservableSource<Bitmap> apply(String s) throws Exception {
                        return Observable.just(CodeUtils.createBarCode(content, BarcodeFormat.CODE_128, 800, 200, null, true));
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 识别二维码
     * @param photoPath 图片的绝对路径
     */
    public static Observable<String> parseCode(String photoPath){
        // Decoding runs on a new thread. In RxJava 2 a null from parseCode makes Observable.just
        // throw, which reaches the subscriber as onError.
        return Observable
                .just(photoPath)
                .observeOn(Schedulers.newThread())
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String s) throws Exception {
                        return Observable.just(CodeUtils.parseCode(photoPath));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    public RxQRCode(AppCompatActivity activity){
        this.fragmentManager= activity.getSupportFragmentManager();
        initFm();
    }
    /**
     * The child fragment manager ties the scan fragment to the host fragment instead of its
     * activity.
     */
    public RxQRCode(Fragment fm){
        this.fragmentManager= fm.getChildFragmentManager();
        initFm();
    }
    /**
     * Reuses a fragment already registered under RX_QR_CODE_TAG.
     */
    private void initFm(){
        fragment = findFragment(fragmentManager);
        if (fragment == null) {
            fragment = new RxQRCodeFm();
            fragment.setCallback(onCallback);
            // The fragment has no view; executePendingTransactions attaches it now so startScan
            // can use getActivity and requestPermissions as soon as this returns.
            fragmentManager.beginTransaction().add(fragment, RX_QR_CODE_TAG).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Each subscription replaces the stored emitter, so only the latest subscriber gets the
     * result.
     */
    public Observable<String> execute(){
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                observableEmitter = e;
                // initFm runs again because onResult and onCancel remove the fragment. The
                // callback is set again because a fragment found by tag may not hold this
                // instance's callback.
                initFm();
                if(fragment!=null)fragment.setCallback(onCallback).startScan();
            }
        });
    }
    protected ObservableEmitter<String> observableEmitter;

    private RxQRCodeFm.RxQRCodeFmCallback onCallback = new RxQRCodeFm.RxQRCodeFmCallback() {
        @Override
        public void onResult(String qrCodeString) {
            observableEmitter.onNext(qrCodeString);
            observableEmitter.onComplete();

            // Removing the fragment ends this scan, so the next execute adds a new one.
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }

        @Override
        public void onCancel() {
            // Cancel and permission denial complete without a value, so subscribers see an empty
            // stream.
            observableEmitter.onComplete();

            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    };
    private RxQRCodeFm findFragment(FragmentManager fm) {
        return (RxQRCodeFm) fm.findFragmentByTag(RX_QR_CODE_TAG);
    }
}
