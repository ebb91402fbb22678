/*
 * Shows the erase toolbar, with brush, undo and redo buttons and a brush-size seek bar panel, and
 * passes each action to the host activity through EditListener. onAttach casts the activity to the
 * listener, and onCreateView inflates the layout and wires the buttons and seek bar. The brush
 * button toggles the panel, while undo and redo hide the panel before calling the listener. The
 * seek bar stores a value on every change but reports it only when the user lets go.
 */
package com.km.repeater.advanceedit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.km.repeater.R;

public class EraseFragment extends Fragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Set in onAttach. It stays null when the activity is not an EditListener, because the cast's
	 * exception is caught there.
	 */
	private EditListener listener;
	private FloatingActionButton brushButton, undoButton, redoButton;
	/**
	 * The last size taken from the seek bar, sent to the listener when tracking stops. It is 10
	 * until the user first moves the bar.
	 */
	private int brushSize = 10;
	private SeekBar brushSeekBar;
	private LinearLayout brushLayout;
	private Context context;
	private View rootView;
		
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
	
	  @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        rootView=inflater.inflate(R.layout.fragment_erase, container, false); 
	        initViews();
	        return rootView;
	    }
	 
	 
	/**
	 * Implemented by the host activity. It receives the brush size once per seek bar drag, and
	 * undo and redo taps.
	 */
	public interface EditListener {
		void onBrushSizeChanged(int value);

		void onUndo();

		void onRedo();

	}
	
	private void initViews()
	{
		brushButton=rootView.findViewById(R.id.imageViewBrush);
		undoButton=rootView.findViewById(R.id.imageViewUndo);
		redoButton=rootView.findViewById(R.id.imageViewRedo);
		brushSeekBar=rootView.findViewById(R.id.seekbar_brushsize);
		brushLayout=rootView.findViewById(R.id.seekbar_layout);

		brushButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);
		// The progress is set before the change listener is attached, so this raises no
		// onProgressChanged call and brushSize stays 10 until the bar moves.
		brushSeekBar.setProgress(50);
		brushSeekBar.setOnSeekBarChangeListener(this);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (EditListener) activity;
			context = activity.getBaseContext();
		} catch (Exception e) {
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.imageViewBrush:
			toggleBrushPanel();

			break;
		case R.id.imageViewUndo:
			// Each undo or redo hides the size panel first, so the panel never stays open over the
			// changed image.
			brushLayout.setVisibility(View.INVISIBLE);
			listener.onUndo();
			break;
		case R.id.imageViewRedo:
			brushLayout.setVisibility(View.INVISIBLE);
			listener.onRedo();
			break;

		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Any progress from 0 to 5 becomes 5, which makes 5 the smallest size sent. For example,
		// progress 3 gives 5 and progress 6 stays 6.
		if (progress < 6)
			progress = 5;

		brushSize = progress;
	}

	private void toggleBrushPanel() {

		if (brushLayout.getVisibility() == View.VISIBLE)
			brushLayout.setVisibility(View.INVISIBLE);
		else
			brushLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sending only on release gives the listener one value per drag: the last one stored by
		// onProgressChanged.
		listener.onBrushSizeChanged(brushSize);
	}

	 
}
