/*
 * Alert dialog fragment that shows a title and a message with one OK button. The factories put
 * both texts into the arguments bundle, and onCreateDialog reads them back. The optional callback
 * is a plain field set only by the three-argument factory, and it is told about the OK press just
 * before the dialog dismisses itself.
 */
package com.dalrodor.nsprintservice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalrodor.nsprintservice.interfaces.ICallbackDialog;

public class InformationDialog extends DialogFragment {

    /**
     * Kept outside the arguments bundle, so only the instance the factory built holds it.
     */
    public ICallbackDialog callback = null;

    /**
     *
     * @param title dialog title
     * @param message dialog message
     * @return InformationDialog
     */
    public static InformationDialog getInstance(String title, String message){

        InformationDialog informationDialog = new InformationDialog();
        Bundle bundle = new Bundle();
        bundle.putString("TITLE",title);
        bundle.putString("MESSAGE",message);
        informationDialog.setArguments(bundle);
        return informationDialog;
    }

    /**
     *
     * @param title dialog title
     * @param message dialog message
     * @param callback callback event for dialog information
     * @return InformationDialog
     */
    public static InformationDialog getInstance(String title, String message, ICallbackDialog callback){

        InformationDialog informationDialog = new InformationDialog();
        Bundle bundle = new Bundle();
        bundle.putString("TITLE",title);
        bundle.putString("MESSAGE",message);
        informationDialog.setArguments(bundle);
        informationDialog.callback = callback;
        return informationDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        if(activity!=null){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Without arguments the dialog is built with no title, message or button.
            if(getArguments()!=null){
                // A missing key shows as empty text instead of null.
                builder.setTitle(getArguments().getString("TITLE",""));
                builder.setMessage(getArguments().getString("MESSAGE",""));

                // OK runs onDialogConfirm first and then dismisses, whether or not a callback is
                // set.
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if(callback!=null){
                        callback.onDialogConfirm();
                    }
                    dismiss();
                });

            }

            return builder.create();
        }

        // With no attached activity, the plain base dialog is returned with no title, message or
        // button.
        return super.onCreateDialog(savedInstanceState);
    }
}
