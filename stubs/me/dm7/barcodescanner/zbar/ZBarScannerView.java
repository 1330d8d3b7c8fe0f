// Stand-in for the ZBar barcode scanner's ZBarScannerView, written for this app: no camera here; deliver(text) plays a decoded code.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setFlash(boolean flag) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }

    // Hands a decoded text to the registered handler, as a scanned frame would.
    public void deliver(String contents) {
        Result result = new Result();
        result.setContents(contents);
        if (resultHandler != null) resultHandler.handleResult(result);
    }
}
