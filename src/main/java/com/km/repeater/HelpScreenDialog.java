/*
 * Runs a looping help demo of cutting. One second after restart, the cut view animates a cut and
 * reports it through onCut, which shows the result image. A second later the cut style flips
 * between smart and exact, and 200 ms after that restart begins the next cycle. The three
 * Runnables chain through Handlers in that order, and the shared smartCutSelected flag decides
 * whether the view draws with a stroke width or a dashed style. The OK button reports the
 * dismissal to the CutCallback before closing the dialog.
 */
package com.km.repeater;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.km.repeater.listeners.CutCallback;
import com.km.repeater.helpview.HelpCutView;

import java.util.List;

public class HelpScreenDialog extends Dialog implements HelpCutView.OnCutListener {


    /**
     * finalImageLayout holds the cut result and animationLayout holds the animated cut view;
     * showAnimationView and onCut each show one of them, while showFinalImageView hides both.
     */
    private LinearLayout finalImageLayout, animationLayout;

    private ImageView finalImage;

    private TextView cutStyleText;
    private FloatingActionButton cutStyleButton;

    /**
     * handler lives as long as the dialog and posts the first step of each cycle; delayHandler and
     * restartHandler are made anew each cycle, and restart removes their callbacks and sets them
     * to null.
     */
    private Handler handler, delayHandler, restartHandler;

    /**
     * Starts as true, so the first cycle demonstrates the smart cut; toggleStyleRunnable flips it
     * once per cycle.
     */
    private boolean smartCutSelected = true;

    private Button okButton;

    /**
     * The flag flips before the label is set, so the label shows the style the next restart
     * applies. For example, after the first smart cut the flag becomes false, the exact label
     * appears, and restart then applies the dashed style.
     */
    private Runnable toggleStyleRunnable = new Runnable() {
        @Override
        public void run() {
            showFinalImageView();

            smartCutSelected = !smartCutSelected;

            if (smartCutSelected) {
                showSmartCutStyle();

            } else {
                showExactCutStyle();

            }

            restartHandler = new Handler();
            restartHandler.postDelayed(restartRunnable, 200);
        }
    };

    /**
     * Wraps restart so it can be posted and later removed by reference in restart and onStop.
     */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            restart();
        }
    };

    /**
     * Starts the animated phase: it hides the style label, turns on animation and reapplies the
     * current style before redrawing; the view then reports the finished cut through onCut.
     */
    private Runnable showFinalRunnable = new Runnable() {
        @Override
        public void run() {

            showAnimationView();
            cutView.setShowAnimation(true);

            if (smartCutSelected) {
                cutView.applyStrokeWidth();
            } else {
                cutView.applyDashedStyle();
            }

            cutView.invalidate();

        }
    };

    private HelpCutView cutView;

    private CutCallback cutCallback;

    public HelpScreenDialog(Context context, CutCallback cutCallback) {
        super(context);
        this.cutCallback = cutCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_screen);


        initViews();

    }

    private void initViews() {

        finalImageLayout = findViewById(R.id.linearFinalImage);

        animationLayout = findViewById(R.id.layoutAnimation);

        finalImage = findViewById(R.id.imageViewFinal);

        cutView = findViewById(R.id.sticker);
        // Lets the view end the animated phase by calling onCut on this dialog.
        cutView.setOnActionListener(this);

        cutStyleText = findViewById(R.id.text_view_cut_style);
        cutStyleButton = findViewById(R.id.fab_cut_style);

        okButton = findViewById(R.id.btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is told before dismiss, so it runs while the dialog is still
                // showing.
                cutCallback.onHelpDismissed();
                dismiss();
            }
        });

        handler = new Handler();
    }

    @Override
    protected void onStart() {
        // restart runs before super.onStart, after onCreate has already looked up the views that
        // restart uses.
        restart();
        super.onStart();
    }

    public void restart() {
        if (cutView != null) {
            cutView.clearPath();
        }

        // Pending toggle and restart steps are removed, so a restart in mid-cycle doesn't leave a
        // second chain running alongside the new one.
        if (restartHandler != null) {
            restartHandler.removeCallbacks(restartRunnable);
            restartHandler = null;
        }

        if (delayHandler != null) {
            delayHandler.removeCallbacks(toggleStyleRunnable);
            delayHandler = null;
        }

        cutView.initResources();

        if (smartCutSelected) {
            cutView.applyStrokeWidth();

        } else {
            cutView.applyDashedStyle();

        }

        // The style label stays visible during the one-second pause before the animation starts.
        showFinalImageView();
        // onStop removes this callback, so a stop and start within 1s queue it only once.
        handler.postDelayed(showFinalRunnable, 1000);
    }

    @Override
    protected void onStop() {
        // The loop stops with the dialog; onStart runs restart again.
        handler.removeCallbacks(showFinalRunnable);
        if (delayHandler != null)
            delayHandler.removeCallbacks(toggleStyleRunnable);
        if (restartHandler != null)
            restartHandler.removeCallbacks(restartRunnable);
        super.onStop();
    }

    @Override
    public void onCut(RectF rect, Path cutPath, List<Point> points) {


        animationLayout.setVisibility(View.GONE);


        finalImageLayout.setVisibility(View.VISIBLE);

        finalImage.setImageResource(R.drawable.help_cut_transprant);

        // Animation is switched off so the view stays still while the result image is shown.
        this.cutView.initResources();

        this.cutView.setShowAnimation(false);

        // Each cut gets a new Handler; restart and onStop reach its pending toggle through this
        // field.
        delayHandler = new Handler();
        delayHandler.postDelayed(toggleStyleRunnable, 1000);
    }

    private void showSmartCutStyle() {
        cutStyleText.setText(getContext().getString(R.string.label_smart_cut_caps));
        cutStyleButton.setImageResource(R.drawable.ic_smart_cut_selected);
    }

    private void showExactCutStyle() {
        cutStyleText.setText(getContext().getString(R.string.label_exact_cut_caps));
        cutStyleButton.setImageResource(R.drawable.ic_exact_cut_selected);
    }

    private void showAnimationView() {


        finalImageLayout.setVisibility(View.GONE);


        animationLayout.setVisibility(View.VISIBLE);


        cutStyleText.setVisibility(View.GONE);
        cutStyleButton.setVisibility(View.GONE);
    }

    /**
     * Hides both layouts and shows only the style label and button, which fills the pauses between
     * phases.
     */
    private void showFinalImageView() {


        finalImageLayout.setVisibility(View.GONE);


        animationLayout.setVisibility(View.GONE);


        cutStyleText.setVisibility(View.VISIBLE);
        cutStyleButton.setVisibility(View.VISIBLE);
    }
}
