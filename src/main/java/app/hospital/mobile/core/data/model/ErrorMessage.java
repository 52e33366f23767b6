/*
 * Pairs a dialog type with the string resources of its header and text; all three are fixed at
 * construction and only read back, so one instance can be reused wherever the same message is
 * shown.
 */
package app.hospital.mobile.core.data.model;

import tr.gov.dalrolix.kayserisehirhastanesi.layouts.views.DuoDialog;

/**
 * Dialog style and texts shown for an error code
 */
public class ErrorMessage {

    /**
     * Type of the dialog
     */
    private final DuoDialog.DialogType dialogType;
    /**
     * String resource of the dialog header
     */
    private final int titleRes;
    /**
     * String resource of the dialog text
     */
    private final int messageRes;

    /**
     * Constructor for initializing object
     *
     * @param dialogType Type of the dialog
     * @param titleRes   String resource of the dialog header
     * @param messageRes String resource of the dialog text
     */
    public ErrorMessage(DuoDialog.DialogType dialogType, int titleRes, int messageRes) {
        this.dialogType = dialogType;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    public DuoDialog.DialogType getDialogType() {
        return dialogType;
    }

    /**
     * A resource id to resolve through Android resources, not the text itself.
     */
    public int getTitleRes() {
        return titleRes;
    }

    public int getMessageRes() {
        return messageRes;
    }
}
