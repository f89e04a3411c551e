package com.dalrodor.nsprintservice.utils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalrodor.nsprintservice.dialogs.InformationDialog;
import com.dalrodor.nsprintservice.dialogs.LoadingDialog;

/**
 * All dialogs share the tag "DIALOG_TAG", so showing one removes the previous one and at most one
 * is tracked.
 */
public class DialogManager {

    /**
     *
     * @param fragmentManager The FragmentManager for interacting with fragments associated with this activity.
     * @param title The title for dialog
     * @param loading id of loading animation
     * @return LoadingDialog
     */
    public static LoadingDialog showDialogLoading(FragmentManager fragmentManager,String title,int loading){
        //remove dialog
        removeDialogFragment(fragmentManager);

        //show dialog
        final LoadingDialog loadingDialog = LoadingDialog.getInstance(title,loading);
        // showNow commits immediately, so the returned dialog is already attached.
        // showDialogInformation uses show, which commits later.
        loadingDialog.showNow(fragmentManager,"DIALOG_TAG");

        return loadingDialog;
    }


    public static void showDialogInformation(FragmentManager fragmentManager,String title,String message){
        //remove dialog
        removeDialogFragment(fragmentManager);

        //show dialog
        final InformationDialog informationDialog = InformationDialog.getInstance(title,message);
        informationDialog.show(fragmentManager,"DIALOG_TAG");
    }


    /**
     * Method to close any fragment dialog
     * @param fragmentManager FragmentManger
     */
    public static void removeDialogFragment(FragmentManager fragmentManager){
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag("DIALOG_TAG");
        if (previous != null) {

            if(previous instanceof DialogFragment){
                DialogFragment dialogFragment = ((DialogFragment) previous);
                // Dismiss only if its window is showing. The remove below takes the fragment out
                // either way.
                if(dialogFragment.getDialog()!=null && dialogFragment.getDialog().isShowing()){
                    dialogFragment.dismiss();
                }
            }

            transaction.remove(previous);
        }
        // Committing on a destroyed manager throws. In that case nothing is removed.
        if(!fragmentManager.isDestroyed()) {
            transaction.commit();
        }
    }
}
