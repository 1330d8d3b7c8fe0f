// Stand-in for SimpleDialogFragment's SimpleColorDialog, written for this app: a plain list of a few colours; a tap hands the colour to the activity's onResult.
package eltos.simpledialogfragment.color;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import eltos.simpledialogfragment.SimpleDialog;

public class SimpleColorDialog extends DialogFragment {

    // The key EventAdd reads the picked colour under.
    public static final String COLOR = "SimpleColorDialogcolor";

    private static final int[] PALETTE = {0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF009688, 0xFF4CAF50, 0xFFFFC107, 0xFFFF9800, 0xFF795548};

    public static SimpleColorDialog build() {
        SimpleColorDialog dialog = new SimpleColorDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public SimpleColorDialog title(int titleRes) {
        getArguments().putInt("title", titleRes);
        return this;
    }

    public SimpleColorDialog colorPreset(int color) {
        getArguments().putInt("preset", color);
        return this;
    }

    // No custom-colour editor in this stand-in; the flag is accepted and ignored.
    public SimpleColorDialog allowCustom(boolean allow) {
        return this;
    }

    public void show(FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = new CharSequence[PALETTE.length];
        int checked = -1;
        for (int i = 0; i < PALETTE.length; i++) {
            SpannableString item = new SpannableString(String.format("\u25A0\u25A0\u25A0  #%06X", PALETTE[i] & 0xFFFFFF));
            item.setSpan(new ForegroundColorSpan(PALETTE[i]), 0, 3, 0);
            items[i] = item;
            if (PALETTE[i] == getArguments().getInt("preset")) checked = i;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle extras = new Bundle();
                        extras.putInt(COLOR, PALETTE[which]);
                        // In this stub only the hosting activity is offered the result, and only
                        // if it implements the listener; otherwise the picked colour is dropped.
                        // The library's dialogs also report to a target fragment when one is set.
                        if (getActivity() instanceof SimpleDialog.OnDialogResultListener) {
                            ((SimpleDialog.OnDialogResultListener) getActivity())
                                    .onResult(getTag(), SimpleDialog.OnDialogResultListener.BUTTON_POSITIVE, extras);
                        }
                        dismiss();
                    }
                })
                .create();
    }
}
