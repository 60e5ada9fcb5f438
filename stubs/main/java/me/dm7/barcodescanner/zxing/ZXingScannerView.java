// Stand-in for the ZXing scanner view: these machines have no camera, so the view takes its frames
// as images through onFrame(Bitmap). While the "camera" is started, each frame is decoded with
// zxing core for the chosen formats; a found code pauses the preview and goes to the result
// handler's handleResult(Result) on the main thread. resumeCameraPreview lets the next frames in.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile ResultHandler resultHandler;
    private volatile List<BarcodeFormat> formats = new ArrayList<>();
    // True while the camera is started and the preview is not paused by a found code.
    private final AtomicBoolean previewing = new AtomicBoolean();

    public ZXingScannerView(Context context) {
        super(context);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Formats to look for; an empty list means every format zxing core reads. */
    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = new ArrayList<>(formats);
    }

    /** Accepted for the callers; there is no camera to focus. */
    public void setAutoFocus(boolean state) {
    }

    /** Starts taking frames; the camera id is accepted but there is only the frames given. */
    public void startCamera(int cameraId) {
        previewing.set(true);
    }

    public void stopCamera() {
        previewing.set(false);
    }

    /** Takes frames again after a found code, handing the next one to the given handler. */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        previewing.set(true);
    }

    /**
     * A camera frame. Ignored unless the camera is started and not paused; otherwise decoded, and
     * a found code pauses the preview and is posted to the result handler on the main thread.
     */
    public void onFrame(Bitmap frame) {
        if (!previewing.get()) {
            return;
        }
        final Result result = decode(frame);
        // Only the first code found while previewing is handed on.
        if (result == null || !previewing.compareAndSet(true, false)) {
            return;
        }
        final ResultHandler handler = resultHandler;
        if (handler != null) {
            mainHandler.post(() -> handler.handleResult(result));
        }
    }

    private Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (!formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
