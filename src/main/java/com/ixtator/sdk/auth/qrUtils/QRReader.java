/*
 * Gets a QR payload for the SDK and passes it to a caller's SdkQrCallback. The static getQRCode
 * either checks a Base64 string it is given and answers at once, or opens this activity, which
 * scans with the camera or reads a picked gallery image. Each candidate goes through getType,
 * which parses the JSON into RawQR, stores it in the static sRawQR and accepts only four payload
 * types whose data parse as their models. Static fields carry the callback and the outcome flags
 * across activity instances. On a valid code the activity sets sFinishedOk and finishes, and
 * onDestroy then reports success with sRawQR, or cancellation after a back press, except when the
 * activity is only being recreated.
 */
package com.ixtator.sdk.auth.qrUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ixtator.sdk.R;
import com.ixtator.sdk.auth.models.KInit;
import com.ixtator.sdk.auth.models.NewDevice;
import com.ixtator.sdk.auth.models.RawQR;
import com.ixtator.sdk.auth.models.Transaction;
import com.ixtator.sdk.auth.models.Verification;
import com.ixtator.sdk.interfaces.SdkQrCallback;
import com.ixtator.sdk.ui.customization.Customization;
import com.ixtator.sdk.ui.customization.QrReader;
import com.ixtator.sdk.ui.utils.CustomizationUtils;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;

public class QRReader extends AppCompatActivity {

    /**
     * getType returns this value for any payload it rejects, and callers compare against it with
     * equals.
     */
    private final static String QR_TYPE_WRONG = "Wrong";
    /**
     * Each accepted type has two spellings, and getType accepts either one.
     */
    private final static String QR_TYPE_KINIT_1 = "kinit";
    private final static String QR_TYPE_KINIT = "Kinit";
    private final static String QR_TYPE_TRANSACTION = "Transaction";
    private final static String QR_TYPE_TRANSACTION_1 = "transaction";
    private final static String QR_TYPE_VERIFICATION = "Verification";
    private final static String QR_TYPE_VERIFICATION_1 = "verification";
    private final static String QR_TYPE_NEW_DEVICE_1 = "NewDev";
    private final static String QR_TYPE_NEW_DEVICE = "newdev";

    //region Variables
    private SurfaceView mSurfaceQRScanner;
    private CameraSource mCameraSource;
    private BarcodeDetector mBarcodeDetector;
    private Activity mActivity = this;
    /**
     * Set when the camera permission has been granted, so that the onDestroy caused by recreate()
     * reports nothing to the caller.
     */
    private boolean mRecreating;
    private String mQrType;

    /**
     * Static so that getQRCode can set it before the activity exists. onDestroy and the gallery
     * error path call it without a null check, so getQRCode must run before this activity is
     * started.
     */
    private static SdkQrCallback sQrResult;
    /**
     * Read only in onDestroy. Back presses set sCancelled, and a valid code sets sFinishedOk and
     * clears sCancelled.
     */
    private static boolean sCancelled;
    private static boolean sFinishedOk;
    /**
     * Holds whichever payload getType parsed last. getType writes it before checking the type.
     */
    private static RawQR sRawQR;

    /**
     * The request code that onActivityResult matches to tell a gallery pick apart from other
     * results.
     */
    private static int GALLERY_PICK_CODE = 10002;

    //endregion Variables

    //region Override Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance starts out treated as not recreating. onRequestPermissionsResult sets
        // the flag again when a grant leads to recreate().
        mRecreating = false;
        setContentView(R.layout.ac_sdk_qrreader);
        initReader();

        // Opens a chooser for any image. The result comes back in onActivityResult under
        // GALLERY_PICK_CODE.
        findViewById(R.id.ac_sdk_qrreader_btn_load_qr).setOnClickListener(v -> {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setType("image/*");

            mActivity.startActivityForResult(Intent.createChooser(photoPickerIntent,
                    "Выберите QR-код"), GALLERY_PICK_CODE);
        });

        // The description text, colour, size, font, gallery icon and tint all come from the SDK
        // customization for this context.
        QrReader qrReaderCustomization = Customization.getCustomization(this).getBody().getQrReader();

        TextView description = findViewById(R.id.ac_sdk_qrreader_tv_description);
        description.setText(Customization.getCustomization(this).getDialogString().getQrDescription());
        description.setTextColor(CustomizationUtils.parseColor(qrReaderCustomization.getDescription().getColor()));
        description.setTextSize(qrReaderCustomization.getDescription().getSize());

        // If the font asset can't be loaded, the error is only printed and the TextView keeps its
        // default typeface.
        try {
            description.setTypeface(Typeface.createFromAsset(getAssets(), qrReaderCustomization.getDescription().getFont()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        description.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageButton galleryButton = findViewById(R.id.ac_sdk_qrreader_btn_load_qr);
        Bitmap galleryButtonBitmap = CustomizationUtils.getBitmap(this, qrReaderCustomization.getGalleryIcon(), null);
        // If the tint colour can't be parsed, the error is only printed and the button stays
        // untinted.
        try {
            galleryButton.setColorFilter(CustomizationUtils.parseColor(qrReaderCustomization.getImageTintColor()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the built-in gallery drawable when the customization gives no icon bitmap.
        if (galleryButtonBitmap != null){
            galleryButton.setImageBitmap(galleryButtonBitmap);
        } else {
            galleryButton.setImageResource(R.drawable.ic_sdk_gallery_24px);
        }
    }

    /**
     * With a non-empty existingQR, the callback is answered at once and no activity opens. With
     * null or an empty string, the scanner activity starts and the answer comes later from
     * onActivityResult or onDestroy.
     */
    public static void getQRCode(Context context, String existingQR, SdkQrCallback callback) {
        sQrResult = callback;
        if (existingQR != null && !existingQR.equals("")) {
            try {
                // The string is decoded as Base64 with NO_WRAP, and the bytes are read in the
                // platform default charset, which is UTF-8 on Android. Invalid Base64 throws
                // IllegalArgumentException, which the catch below turns into error 21.
                String qrCodeType = getType(new String(Base64.decode(existingQR, Base64.NO_WRAP)));
                if (qrCodeType.equals(QR_TYPE_WRONG)) {
                    sQrResult.onOperationFailed(19, context.getString(R.string.WRONG_QR), null);
                } else {
                    // getType has just stored the parsed payload in sRawQR, so this passes on the
                    // code that was decoded.
                    sQrResult.onOperationSuccessful(sRawQR);
                }
            } catch (Exception e) {
                // getType catches its own errors, so failures reaching this point come from the
                // Base64 decode or from code called inside this try block.
                sQrResult.onOperationFailed(21, context.getString(R.string.QR_NOT_IN_BASE64), null);
            }
        } else {
            Intent intent = new Intent(context, QRReader.class);
            // Lets a context that is not an Activity, such as an application context, start this
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick matches nothing here, so the scanner stays open.
        if (resultCode == Activity.RESULT_OK && requestCode == GALLERY_PICK_CODE) {
            Uri uri = data.getData();
            // With both flags false, the activity closes and onDestroy reports nothing to the
            // callback.
            if(uri == null) {
                sFinishedOk = false;
                sCancelled = false;
                this.finish();
                return;
            }

            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // A separate detector for this one image, so the camera pipeline's detector is not
                // touched.
                BarcodeDetector detector =
                        new BarcodeDetector.Builder(this)
                                .setBarcodeFormats(Barcode.QR_CODE)
                                .build();
                // An unusable detector is released and only a toast is shown. The activity stays
                // open and the caller is not told.
                if(!detector.isOperational()){
                    detector.release();
                    Toast.makeText(this, "QR-code scanner unavaliable", Toast.LENGTH_SHORT).show();
                    return;
                }

                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                SparseArray<Barcode> barcodes = detector.detect(frame);
                // Released right after the single detect call, since it is not used again.
                detector.release();
                if(barcodes.size() > 0)
                {
                    // Only the first detected code is looked at, even if the image holds several.
                    Barcode thisCode = barcodes.valueAt(0);
                    mQrType = getType(thisCode.rawValue);
                    // A rejected code only shows a toast and the user can try again. sRawQR has
                    // still been overwritten with what was parsed.
                    if(mQrType.equals(QR_TYPE_WRONG)){
                        Toast.makeText(this, getApplicationContext().getString(R.string.WRONG_QR), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // onDestroy sees sFinishedOk and passes sRawQR to the callback.
                        sFinishedOk = true;
                        sCancelled = false;
                        finish();
                    }
                }
                else {
                    Toast.makeText(this, getApplicationContext().getString(R.string.WRONG_QR), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(this, getApplicationContext().getString(R.string.WRONG_QR), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                sFinishedOk = false;
                sCancelled = false;
                // With both flags false onDestroy reports nothing, so the failure is reported here
                sQrResult.onOperationFailed(19, getApplicationContext().getString(R.string.WRONG_QR), e);
                finish();
            }
        }
    }

    private void initReader() {
        // The screen width in pixels sets the size of the preview surface.
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        boolean shouldAutoFocus;
        // Autofocus is requested only on devices that report the autofocus camera feature.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            shouldAutoFocus = true;
        } else {
            shouldAutoFocus = false;
        }

        mSurfaceQRScanner = findViewById(R.id.ac_sdk_surfaceQRReader);
        // The height is width / 9 * 16 with integer division first. For example, width 1080 gives
        // 120 * 16 = 1920, and width 1081 also gives 1920 because the remainder is dropped.
        mSurfaceQRScanner.setLayoutParams(new RelativeLayout.LayoutParams(width, width / 9 * 16));
        mBarcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // The camera source feeds its frames to mBarcodeDetector, whose processor below receives
        // the results. Later code that sets mCameraSource to null makes onResume rebuild this
        // whole chain.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), mBarcodeDetector)
                .setRequestedPreviewSize(1280, 720)
                .setAutoFocusEnabled(shouldAutoFocus)
                .build();

        mSurfaceQRScanner.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                // Without permission the camera cannot start. A grant leads to recreate(), and a
                // grant in the app's settings to onResume, either of which builds a fresh detector,
                // camera source and surface callback, so releasing these is harmless.
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(QRReader.this, new String[]{Manifest.permission.CAMERA}, 1024);
                    mCameraSource.stop();
                    mBarcodeDetector.release();
                    mCameraSource = null;
                    mSurfaceQRScanner.getHolder().removeCallback(this);
                    return;
                }
                try {
                    mCameraSource.start(mSurfaceQRScanner.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The camera source may already be null after a missing permission or a successful
                // scan released it.
                if (mCameraSource != null) mCameraSource.stop();

            }
        });

        mBarcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Detections arrive on the detector's own thread, which is why the UI and release
                // work below is passed to the main thread.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                if (qrcodes.size() > 0) {
                    // Only the first detected code is checked.
                    mQrType = getType(qrcodes.valueAt(0).rawValue);
                    // A rejected code leaves scanning running, so a wrong code kept in view is
                    // reported again on later frames.
                    if(mQrType.equals(QR_TYPE_WRONG)){
                        QRReader.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity,
                                        Customization.getCustomization(getApplicationContext()).getDialogString().getIncorrectQRCode(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        // Set before finish so that onDestroy reports success.
                        sFinishedOk = true;
                        sCancelled = false;
                        // The camera source is released on the main thread instead of on the
                        // detector thread this callback runs on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCameraSource != null) {
                                    mCameraSource.release();
                                    mCameraSource = null;
                                }
                            }
                        });
                        finish();
                    }
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks the current permission state rather than grantResults, so any callback after the
        // permission is granted marks the coming destroy as a recreation.
        if(ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mRecreating = true;
        }

        switch(requestCode) {
            case 1024:
                // An empty result array, as when the request is interrupted, makes no change and
                // no report.
                if(grantResults == null || grantResults.length <= 0) {
                    return;
                }
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Recreating runs onCreate again, which builds a fresh reader now that the
                    // permission is held.
                    recreate();
                } else {
                    // After a denial, shouldShowRequestPermissionRationale is false when the
                    // system will no longer show the request. The user is then pointed to the app
                    // settings, and pressing the button cancels through onBackPressed.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage("Необходимо включить разрешение на использование камеры в настройках приложения")
                                .setNeutralButton("Ок", (dialog, which) -> {
                                    QRReader.this.onBackPressed();
                                });

                        builder.show();
                    } else {
                        // A denial that can still be asked again cancels straight away.
                        QRReader.this.onBackPressed();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate built the reader; a new one is built only where the missing camera permission
        // released it
        if (mCameraSource == null) initReader();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //region Bundle Data

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion Bundle Data



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera source releases its detector with it; a released one is null here
        if (mCameraSource != null) mCameraSource.release();
        mCameraSource = null;
        // During recreate() the static flags keep their values for the new instance, and nothing
        // is reported until the activity really closes.
        if(!mRecreating){
            // Cancellation is checked first. A gallery pick with a null Uri leaves both flags
            // false, so nothing is reported for it.
            if(sCancelled){
                sQrResult.onOperationCancelled();
            }
            else if(sFinishedOk){
                sQrResult.onOperationSuccessful(sRawQR);
            }
        }
    }

    //endregion Override Events

    //region Internal Operations
    // Parses the QR payload, stores it in sRawQR and returns its type, or QR_TYPE_WRONG if it is not supported
    private static String getType(String barcodeValue) {
        // The type stays "" only until parsing. Every path returns either an accepted type string
        // or QR_TYPE_WRONG.
        String type = "";
        try {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            // Malformed JSON throws here, and the catch below turns it into QR_TYPE_WRONG.
            RawQR qr = gson.fromJson(barcodeValue, RawQR.class);

            // Stored before the type is checked, so even a rejected payload replaces the previous
            // sRawQR.
            sRawQR = qr;

            // A missing type is null, and the equals call below then throws, so the catch returns
            // QR_TYPE_WRONG.
            type = qr.getType();

            // Each accepted type must also have data that parse as its model. A parse error makes
            // the whole payload wrong, and the parsed model is thrown away.
            if (type.equals(QR_TYPE_KINIT_1) || type.equals(QR_TYPE_KINIT)) {
                KInit.fromJsonString(qr.getData().toJsonString());
            } else if (type.equals(QR_TYPE_VERIFICATION_1) || type.equals(QR_TYPE_VERIFICATION)) {
                Verification.fromJsonString(qr.getData().toJsonString());
            } else if (type.equals(QR_TYPE_TRANSACTION_1) || type.equals(QR_TYPE_TRANSACTION)) {
                Transaction.fromJsonString(qr.getData().toJsonString());
            } else if (type.equals(QR_TYPE_NEW_DEVICE_1) || type.equals(QR_TYPE_NEW_DEVICE)) {
                NewDevice.fromJsonString(qr.getData().toJsonString());
            } else {
                type = QR_TYPE_WRONG;
            }
        } catch (Exception e) {
            e.printStackTrace();
            type = QR_TYPE_WRONG;
        }
        return type;
    }

    /**
     * Reads the image at the Uri into a Bitmap. BitmapFactory returns null for data it cannot
     * decode.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {

        ContentResolver resolver = getContentResolver();

        InputStream input = resolver.openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        input.close();

        return bitmap;
    }
    //endregion Internal Operations

    @Override
    public void onBackPressed() {
        // Doesn't call super. It sets sCancelled and finishes, and onDestroy then reports the
        // cancellation. The permission-denial paths go through this too.
        sCancelled = true;
        finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
