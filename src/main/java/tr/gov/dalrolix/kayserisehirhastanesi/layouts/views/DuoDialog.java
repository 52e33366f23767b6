/*
 * Shows a dialog without a title bar, built from the dialog_duo layout. The constructor picks one
 * colour from the type and applies it to the header background and both button texts. Callers then
 * fill in the header, the text, the button labels and the listeners through setters. The click
 * handlers read the listener fields only when a button is pressed, so listeners can be set or
 * replaced at any time.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.layouts.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Dialog with a header, a text and up to two buttons, coloured by its type
 */
public class DuoDialog extends Dialog {

    /**
     * Type of the dialog; picks the colour of the header bar and buttons
     */
    public enum DialogType {
        ERROR,
        QUESTION,
        SUCCESS,
        WARNING
    }

    /**
     * Listener of a dialog button
     */
    public interface ButtonListener {
        /**
         * Called after the dialog is closed by the button
         */
        void onClick();
    }

    private final TextView headerView;
    private final TextView textView;
    private final Button positiveButton;
    private final Button negativeButton;
    private ButtonListener positiveListener;
    private ButtonListener negativeListener;

    /**
     * Constructor for initializing object
     *
     * @param context Context the dialog is shown in
     * @param type    Type of the dialog
     */
    public DuoDialog(Context context, DialogType type) {
        super(context);
        // Window features must be requested before content is set, otherwise Android throws, so
        // this call stays above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_duo);
        // These lookups depend on the layout set just above and are done once, which is why the
        // view fields can be final.
        headerView = findViewById(R.id.duo_dialog_header);
        textView = findViewById(R.id.duo_dialog_text);
        positiveButton = findViewById(R.id.duo_dialog_positive);
        negativeButton = findViewById(R.id.duo_dialog_negative);

        // colorOf returns a resource id, not a colour, and getColor resolves it to the actual
        // value; for example, WARNING gives R.color.duo_dialog_warning.
        int color = context.getResources().getColor(colorOf(type));
        headerView.setBackgroundColor(color);
        positiveButton.setTextColor(color);
        negativeButton.setTextColor(color);

        // A button closes the dialog first, then calls its listener if one is set.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // A null listener means the button only closes the dialog.
                if (positiveListener != null)
                    positiveListener.onClick();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (negativeListener != null)
                    negativeListener.onClick();
            }
        });
    }

    /**
     * ERROR has no branch of its own, so it and a null type both fall through to the error colour.
     */
    private static int colorOf(DialogType type) {
        if (type == DialogType.QUESTION)
            return R.color.duo_dialog_question;
        if (type == DialogType.SUCCESS)
            return R.color.duo_dialog_success;
        if (type == DialogType.WARNING)
            return R.color.duo_dialog_warning;
        return R.color.duo_dialog_error;
    }

    public void setHeader(String header) {
        headerView.setText(header);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * @param text Text of the positive button; null keeps the default
     */
    public void setPositiveButton(String text) {
        // The default here is whatever label the layout assigns.
        if (text != null)
            positiveButton.setText(text);
    }

    /**
     * @param text Text of the negative button; null keeps the default
     */
    public void setNegativeButton(String text) {
        if (text != null)
            negativeButton.setText(text);
    }

    public void setNegativeVisible(boolean visible) {
        // GONE frees the button's space in the layout, unlike INVISIBLE, which keeps it.
        negativeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPositiveListener(ButtonListener listener) {
        this.positiveListener = listener;
    }

    public void setNegativeListener(ButtonListener listener) {
        this.negativeListener = listener;
    }
}
