/*
 * Loading dialog that the user cannot cancel, showing a title and a Lottie animation. getInstance
 * stores the title and a raw animation resource id in the arguments. onCreateView inflates the
 * layout and applies whichever of the two keys is present.
 */
package com.dalrodor.nsprintservice.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.dalrodor.nsprintservice.R;

public class LoadingDialog extends DialogFragment {

    private TextView titleText;
    private LottieAnimationView animationView;

    /**
     * Create an instance LoadingDialog
     * @param title title dialog
     * @param loading raw animation reference
     * @return LoadingDialog
     */
    public static LoadingDialog getInstance(String title, int loading){

        Bundle bundle = new Bundle();
        bundle.putString("TITLE",title);
        // Raw resource id that is later passed to LottieAnimationView.setAnimation.
        bundle.putInt("LOADING_RES",loading);

        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.setArguments(bundle);
        return  loadingDialog;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_loading,container,false);
        titleText = view.findViewById(R.id.text_title);
        animationView = view.findViewById(R.id.animation_view);

        // Back presses and outside taps do not close it, so the owner must dismiss it in code.
        setCancelable(false);

        if(getArguments()!=null){

            // Each key is applied only when present, so a missing value keeps the layout's
            // default.
            if(getArguments().containsKey("TITLE")){
                titleText.setText(getArguments().getString("TITLE"));
            }

            if(getArguments().containsKey("LOADING_RES")){
                animationView.setAnimation(getArguments().getInt("LOADING_RES"));
            }

        }

        return view;
    }
}
