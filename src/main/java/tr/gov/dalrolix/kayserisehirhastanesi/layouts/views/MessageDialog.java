/*
 * Shows a dialog with no title bar whose body is either a remote image or plain text. setMessage
 * chooses one body view from the message's prefix and hides the other, so only one is ever
 * visible. Taps on the root view or the close button dismiss the dialog, and so does a touch
 * outside it.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.layouts.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.util.AppUtils;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Dialog with a header above an image (message given as a URL) or a text; a tap closes it
 */
public class MessageDialog extends Dialog {

    private final TextView headerView;
    private final TextView textView;
    private final ImageView imageView;

    /**
     * Constructor for initializing object
     *
     * @param context Context the dialog is shown in
     */
    public MessageDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, because requesting one after
        // the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        setCanceledOnTouchOutside(true);
        headerView = findViewById(R.id.message_dialog_header);
        textView = findViewById(R.id.message_dialog_text);
        imageView = findViewById(R.id.message_dialog_image);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        // One listener serves both the root and the close button, so a tap on either dismisses the
        // dialog.
        findViewById(R.id.message_dialog_root).setOnClickListener(close);
        findViewById(R.id.message_dialog_close).setOnClickListener(close);
    }

    public void setHeader(String header) {
        headerView.setText(header);
    }

    /**
     * @param message Image URL (http or https) to show, or else a text
     */
    public void setMessage(String message) {
        if (message != null && (message.startsWith("http://") || message.startsWith("https://"))) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // Picasso loads asynchronously, so the image appears after this call returns.
            AppUtils.buildPicasso(getContext()).load(message).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        }
    }
}
