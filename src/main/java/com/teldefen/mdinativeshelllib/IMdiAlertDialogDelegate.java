package com.teldefen.mdinativeshelllib;

import android.app.AlertDialog;

public interface IMdiAlertDialogDelegate {
    void mdiAlertDialogOkPressed(AlertDialog.Builder alertBuilder);

    void mdiAlertDialogCancelPressed(AlertDialog.Builder alertBuilder);
}
