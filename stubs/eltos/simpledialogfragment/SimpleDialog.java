// Stand-in for SimpleDialogFragment's SimpleDialog, written for this app: only the result callback its activities implement.
package eltos.simpledialogfragment;

import android.content.DialogInterface;
import android.os.Bundle;

public class SimpleDialog {

    public interface OnDialogResultListener {
        int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;

        boolean onResult(String dialogTag, int which, Bundle extras);
    }
}
