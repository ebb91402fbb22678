package com.km.repeater.cutphoto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.km.repeater.R;

/**
 * The cut screen's hint panel: how to cut in the chosen style (0 smart, 1 exact, 2 circle,
 * 3 square). Its close button is the screen's ib_close_info.
 */
public class StyleListFragment extends Fragment {

    private int listMode;
    private TextView hintText;

    public static StyleListFragment newInstance() {
        return new StyleListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_style_list, container, false);
        hintText = view.findViewById(R.id.text_cut_style_hint);
        setListMode(listMode);
        return view;
    }

    public void setListMode(int listMode) {
        this.listMode = listMode;
        if (hintText != null)
            hintText.setText(getResources().getStringArray(R.array.cut_style_hints)[listMode]);
    }
}
