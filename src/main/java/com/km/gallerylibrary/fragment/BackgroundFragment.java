/*
 * Shows nine buttons and reports a tap to the hosting activity by calling that button's
 * onBackgroundNSelected method, passing the button's text as the query. The host becomes the
 * listener only when it implements BackgroundSelectionListener. bindButtons must run after
 * rootView is inflated, because it looks up the buttons inside it.
 */
package com.km.gallerylibrary.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.km.repeater.R;

public class BackgroundFragment extends Fragment implements View.OnClickListener {

    /**
     * Buttons btn_bg1 to btn_bg9; their label text is what gets reported as the query.
     */
    private Button bgButton1, bgButton2, bgButton3, bgButton4, bgButton5, bgButton6,bgButton7,bgButton8,bgButton9;
    private View rootView;
/**
 * One callback per button, each receiving that button's label string, so the host can tell which
 * of the nine was tapped.
 */
public interface BackgroundSelectionListener {
       void onBackground1Selected(String query);
       void onBackground2Selected(String query);
       void onBackground3Selected(String query);
       void onBackground4Selected(String query);
       void onBackground5Selected(String query);
       void onBackground6Selected(String query);
       void onBackground7Selected(String query);
       void onBackground8Selected(String query);
       void onBackground9Selected(String query);
}
    /**
     * Assigned only when the attaching activity implements BackgroundSelectionListener; otherwise
     * it stays null.
     */
    private BackgroundSelectionListener listener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is stored before bindButtons, which reads from it. attachToRoot is false, so
        // the view is returned without being added to container.
        rootView =  inflater.inflate(R.layout.fragment_flicker_topsearch, container, false);
         bindButtons();
        return rootView;
    }

    /**
     * Looks up each of the nine buttons in rootView and registers this fragment as its click
     * handler, so every tap reaches onClick.
     */
    private void bindButtons() {
        bgButton1 = rootView.findViewById(R.id.btn_bg1);
        bgButton1.setOnClickListener(this);
        bgButton2 = rootView.findViewById(R.id.btn_bg2);
        bgButton2.setOnClickListener(this);
        bgButton3 = rootView.findViewById(R.id.btn_bg3);
        bgButton3.setOnClickListener(this);
        bgButton4 = rootView.findViewById(R.id.btn_bg4);
        bgButton4.setOnClickListener(this);
        bgButton5 = rootView.findViewById(R.id.btn_bg5);
        bgButton5.setOnClickListener(this);
        bgButton6 = rootView.findViewById(R.id.btn_bg6);
        bgButton6.setOnClickListener(this);
        bgButton7 = rootView.findViewById(R.id.btn_bg7);
        bgButton7.setOnClickListener(this);
        bgButton8 = rootView.findViewById(R.id.btn_bg8);
        bgButton8.setOnClickListener(this);
        bgButton9 = rootView.findViewById(R.id.btn_bg9);
        bgButton9.setOnClickListener(this);
    }

    /**
     * Matches the clicked view's id against the nine button ids and calls the matching callback.
     * Example: tapping btn_bg4 calls onBackground4Selected with bgButton4's text.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() ==R.id.btn_bg1){
            listener.onBackground1Selected(bgButton1.getText().toString());
        }
        else if(v.getId() ==R.id.btn_bg2){
            listener.onBackground2Selected(bgButton2.getText().toString());
        }
        else if(v.getId() ==R.id.btn_bg3){
            listener.onBackground3Selected(bgButton3.getText().toString());
        }
        else if(v.getId() ==R.id.btn_bg4){
            listener.onBackground4Selected(bgButton4.getText().toString());
        }
        else if(v.getId() ==R.id.btn_bg5){
            listener.onBackground5Selected(bgButton5.getText().toString());
        }
        else if(v.getId() ==R.id.btn_bg6){
            listener.onBackground6Selected(bgButton6.getText().toString());
        }
        else if(v.getId() ==R.id.btn_bg7){
            listener.onBackground7Selected(bgButton7.getText().toString());
        }
        else if(v.getId() ==R.id.btn_bg8){
            listener.onBackground8Selected(bgButton8.getText().toString());
        }
        else if(v.getId() ==R.id.btn_bg9){
            listener.onBackground9Selected(bgButton9.getText().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity implementing the interface is taken as listener; any other activity
        // leaves listener unchanged.
        if (activity instanceof BackgroundSelectionListener)
            listener = (BackgroundSelectionListener) activity;
        else
            return;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
