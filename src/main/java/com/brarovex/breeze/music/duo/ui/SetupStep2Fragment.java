/*
 * Waits for the speaker pairing while a countdown polls AppState.connected once per tick.
 * onViewCreated starts the timer and then calls listener.onSetupStarted. Each onTick checks the
 * flag. Either an early connection or the end of the countdown leads to showNextStep, which
 * replaces this fragment. onPause reports onSetupFinished and cancels the timer. The timer lives
 * in a public static field, so every instance shares it.
 */
package com.brarovex.breeze.music.duo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.breeze.music.R;
import com.brarovex.breeze.music.setup.SetupListener;
import com.brarovex.breeze.music.utils.AppState;
import com.brarovex.breeze.music.utils.Logger;
import com.brarovex.breeze.music.utils.UiHelper;

/**
 * Waits for the speakers to pair. It then moves to SettingFragment2 if AppState.connected is true, otherwise
 * to Step3.
 */
public class SetupStep2Fragment extends Fragment {
    private static final String logTag = SetupStep2Fragment.class
            .getSimpleName();

    private SetupListener listener;
    /**
     * Static and public. It is overwritten by each new view, and onTick and onPause act on
     * whichever timer was stored last.
     */
    public static SetupTimer timer;

    public static SetupStep2Fragment newInstance() {
        Logger.info(logTag, "newInstance()");
        return new SetupStep2Fragment();
    }

    /**
     * Reads AppState.connected at call time, so the same flag decides both the early exit and the
     * timeout outcome.
     */
    private void showNextStep() {

        Logger.info(logTag, "Pair to Duo Mode = " + AppState.connected);

        if (AppState.connected) {
            UiHelper.replaceFragment(getActivity(), SettingFragment2.newInstance());

        } else {
            UiHelper.replaceFragment(getActivity(), SetupStep3Fragment.newInstance());
        }

    }

    /**
     * An inner class rather than a static one, so it can call the enclosing fragment's
     * showNextStep.
     */
    public class SetupTimer extends CountDownTimer {
        public SetupTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            showNextStep();
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Logs the whole seconds remaining. For example, 29400 ms prints 29.
            Logger.info(logTag, "mSetupCount onTick " + millisUntilFinished / 1000);

            // Ends the wait early. cancel stops further ticks, and calling onFinish directly moves
            // on at once. A connection seen at about 7 s therefore advances after about 7 s
            // instead of 30 s.
            if (AppState.connected) {
                timer.cancel();
                timer.onFinish();
            }


        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SetupListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SetupListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(logTag, "onCreate()");
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(logTag, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_2step2, container, false);

        return rootView;
    }


    @Override
    public void onDetach() {
        Logger.info(logTag, "onDetach: E");
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        Logger.info(logTag, "onPause: E");
        super.onPause();
        // Runs on every pause, including when showNextStep replaces this fragment. listener is
        // still set here because onDetach comes after onPause.
        listener.onSetupFinished();

        // Cancelling stops any pending tick or finish from calling replaceFragment after the
        // screen has been left.
        timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.info(logTag, "onViewCreated()");

        // wait up to 30 seconds for the pairing, checking every second
        timer = new SetupTimer(30000L, 1000L);

        // The timer is started before the listener is told that setup began, so polling is already
        // running when pairing is triggered.
        timer.start();
        listener.onSetupStarted();
    }


}
