/*
 * Events a dialog reports to its owner; InformationDialog calls onDialogConfirm on OK.
 */
package com.dalrodor.nsprintservice.interfaces;

public interface ICallbackDialog {

    void onDialogConfirm();

    void onDialogDismiss();
}
