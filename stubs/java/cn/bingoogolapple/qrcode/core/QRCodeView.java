// Stand-in for BGAQRCode-Android (cn.bingoogolapple:bga-qrcode-core, cn.bingoogolapple.qrcode.core.QRCodeView),
// which no registry serves.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the back camera's preview with a scan box. While spotting, preview frames are decoded one at a
 * time off the main thread; the first text found stops spotting and goes to the delegate.
 */
public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final int DARK_LUMINANCE = 60;

    protected Camera mCamera;
    private final SurfaceView mSurfaceView;
    private final ScanBoxView mScanBoxView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mDecodeExecutor = Executors.newSingleThreadExecutor();
    private Delegate mDelegate;
    private boolean mSurfaceReady = false;
    private boolean mSpotAble = false;
    private boolean mDecoding = false;
    private Boolean mIsDark;

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The scan box here is a fixed white square two thirds of the view's smaller side, and the
        // attrs passed in are not read for it; the library styles its scan box from qrcv_ XML
        // attributes.
        mScanBoxView = new ScanBoxView(context);
        mScanBoxView.setVisibility(View.GONE);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Opens the back camera; the delegate hears onScanQRCodeOpenCameraError when it cannot.
     */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        startPreview();
    }

    public void stopCamera() {
        stopSpot();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startSpot() {
        mSpotAble = true;
        startCamera();
        requestFrame();
    }

    public void stopSpot() {
        mSpotAble = false;
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
        }
    }

    public void startSpotAndShowRect() {
        startSpot();
        mScanBoxView.setVisibility(View.VISIBLE);
    }

    public void stopSpotAndHiddenRect() {
        stopSpot();
        mScanBoxView.setVisibility(View.GONE);
    }

    public void onDestroy() {
        stopCamera();
        mDecodeExecutor.shutdownNow();
        mMainHandler.removeCallbacksAndMessages(null);
        mDelegate = null;
    }

    /**
     * The text coded in a preview frame (NV21, width by height), or null when none is found.
     */
    protected abstract String processData(byte[] data, int width, int height);

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!mSpotAble || mDecoding || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        mDecoding = true;
        mDecodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean isDark = averageLuminance(data, width * height) < DARK_LUMINANCE;
                final String result = processData(data, width, height);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFrameDecoded(result, isDark);
                    }
                });
            }
        });
    }

    private void onFrameDecoded(String result, boolean isDark) {
        mDecoding = false;
        if (mDelegate == null) {
            return;
        }
        if (mIsDark == null || mIsDark != isDark) {
            mIsDark = isDark;
            mDelegate.onCameraAmbientBrightnessChanged(isDark);
        }
        if (!mSpotAble) {
            return;
        }
        if (result != null && !result.isEmpty()) {
            stopSpot();
            mDelegate.onScanQRCodeSuccess(result);
        } else {
            requestFrame();
        }
    }

    private static int averageLuminance(byte[] data, int pixels) {
        long sum = 0;
        int count = 0;
        for (int i = 0; i < pixels && i < data.length; i += 16) {
            sum += data[i] & 0xff;
            count++;
        }
        return count == 0 ? 0 : (int) (sum / count);
    }

    private void requestFrame() {
        if (mCamera != null && mSpotAble && mSurfaceReady && !mDecoding) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
        } catch (IOException e) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        mCamera.setDisplayOrientation(displayOrientation());
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        mCamera.startPreview();
        requestFrame();
    }

    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mDecoding = false;
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public interface Delegate {

        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    /**
     * The square frame in the middle of the preview where the code should be held.
     */
    private static final class ScanBoxView extends View {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ScanBoxView(Context context) {
            super(context);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float side = Math.min(getWidth(), getHeight()) * 2 / 3f;
            float left = (getWidth() - side) / 2;
            float top = (getHeight() - side) / 2;
            canvas.drawRect(left, top, left + side, top + side, mPaint);
        }
    }
}
