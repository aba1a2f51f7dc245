/*
 * Shows a timer screen where two wheels pick hours and minutes, a spinner picks the timer
 * behavior, and one button starts or stops the timer through MediaActions. The chosen duration and
 * behavior are saved in shared preferences under timer_settime and timer_behavior and read back
 * when the screen opens. While a timer runs, showRunningUi flips the controls to child 1, disables
 * the spinner and posts tickRunnable. tickRunnable redraws the remaining time each second until
 * the timer stops, and then setIdleUi restores the idle controls. The static getters let the
 * anonymous listeners reach the fields.
 */
package com.selneria.jetaudio.utils.TimerAlarm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.jetaudio.Activity_Root;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.ui_component.JViewFlipper;
import com.selneria.jetaudio.ui_component.WheelPicker.WheelPicker;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.SizeFormatter;
import unnamed.StyleableIds;
import unnamed.ThemeUtils;

public class JTimerTaskDialog extends Activity_Root implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    public final int STATE_IDLE = 0;
    public final int STATE_RUNNING = 1;
    /**
     * Theme text color read in onCreate, with fallback -8355712, the value the running state uses
     * for disabled spinner text. It colors spinner items in the idle state and in the adapter's
     * views.
     */
    public int textColor;
    public JViewFlipper controlsFlipper;
    public WheelPicker hourWheel, minsWheel;
    public Button startButton, cancelButton;
    /**
     * Duration in seconds, built from the wheels as hours*3600 + minutes*60, so it is always a
     * whole number of minutes.
     */
    public int timerSeconds = 0;
    public Spinner taskSpinner;
    public int timerBehavior;
    public TextSwitcher stateSwitcher;
    public Handler handler = new Handler();
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public static int getTextColor(JTimerTaskDialog jTimerTaskDialog) {
        return jTimerTaskDialog.textColor;
    }

    public static TextSwitcher getStateSwitcher(JTimerTaskDialog jTimerTaskDialog) {
        return jTimerTaskDialog.stateSwitcher;
    }

    public static Handler getHandler(JTimerTaskDialog jTimerTaskDialog) {
        return jTimerTaskDialog.handler;
    }

    public static Spinner getTaskSpinner(JTimerTaskDialog jTimerTaskDialog) {
        return jTimerTaskDialog.taskSpinner;
    }

    public static void resetIdleState(JTimerTaskDialog jTimerTaskDialog, boolean keepDisplayedChild) {
        jTimerTaskDialog.setIdleUi(keepDisplayedChild);
    }

    public static WheelPicker getMinsWheel(JTimerTaskDialog jTimerTaskDialog) {
        return jTimerTaskDialog.minsWheel;
    }

    public static WheelPicker getHourWheel(JTimerTaskDialog jTimerTaskDialog) {
        return jTimerTaskDialog.hourWheel;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.TimerStart:
                // When the timer cannot be used, the button is disabled and nothing else happens.
                if (MediaActions.isTimerUnavailable(this)) {
                    this.startButton.setEnabled(false);
                    return;
                } else if (MediaActions.isTimerRunning(this)) {
                    MediaActions.cancelTimer(this);
                    setIdleUi(false);
                    return;
                } else {
                    // Example: hour wheel at 1 and minute wheel at 30 give 1*3600 + 30*60 = 5400
                    // seconds.
                    this.timerSeconds = (this.hourWheel.getCurrentItemPosition() * 60 * 60) + (this.minsWheel.getCurrentItemPosition() * 60);
                    if (this.timerSeconds == 0) {
                        Toast.makeText(this, R.string.timer_need_settime, Toast.LENGTH_LONG).show();
                        return;
                    }
                    this.timerBehavior = this.prefs.getInt("timer_behavior", 0);
                    // The exact-alarm permission check applies only when behavior 1 is chosen and
                    // AppSettings.isAtLeastS holds; every other case starts at once. Both start
                    // branches save the duration before starting, so the next opening restores it.
                    if (this.timerBehavior != 1 || !AppSettings.isAtLeastS()) {
                        this.prefsEditor.putInt("timer_settime", this.timerSeconds);
                        this.prefsEditor.commit();
                        MediaActions.startTimer(this.timerSeconds, this.timerBehavior);
                        showRunningUi();
                        return;
                    } else if (((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms()) {
                        this.prefsEditor.putInt("timer_settime", this.timerSeconds);
                        this.prefsEditor.commit();
                        MediaActions.startTimer(this.timerSeconds, this.timerBehavior);
                        showRunningUi();
                        return;
                    } else {
                        // exact alarms need the user's permission; offer to open the system settings
                        new AlertDialog.Builder(this).setTitle(R.string.timer_title).setMessage(getString(R.string.permission_msg_alarm)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                JTimerTaskDialog.this.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"));
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();
                        return;
                    }
                }
            // Closing saves the current wheel positions as the next default even if no timer was
            // started. It also removes any pending tick so none runs after finish.
            case R.id.TimerCancel:
                this.handler.removeCallbacks(this.tickRunnable);
                this.timerSeconds = (this.hourWheel.getCurrentItemPosition() * 60 * 60) + (this.minsWheel.getCurrentItemPosition() * 60);
                this.prefsEditor.putInt("timer_settime", this.timerSeconds);
                this.prefsEditor.commit();
                finish();
                return;
            default:
                return;
        }
    }

    public void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so the window is built with it.
        ThemeUtils.applyTheme(this, getIntent().getBooleanExtra("isLightTheme", false));
        super.onCreate(bundle);
        try {
            // If reading attribute index 17 throws, the exception is swallowed and textColor keeps
            // the field default 0.
            TypedArray obtainStyledAttributes = getTheme().obtainStyledAttributes(StyleableIds.themeAttributes);
            this.textColor = obtainStyledAttributes.getColor(17, -8355712);
            obtainStyledAttributes.recycle();
        } catch (Exception e) {
        }
        setContentView(R.layout.timer_task);
        this.prefs = MediaActions.getPreferences(this);
        this.prefsEditor = this.prefs.edit();
        // A stored value under 60 seconds would show as 0 h 0 min on the wheels, so it falls back
        // to 300 seconds, which is 0 h 5 min.
        this.timerSeconds = this.prefs.getInt("timer_settime", 300);
        if (this.timerSeconds < 60) {
            this.timerSeconds = 300;
        }
        this.hourWheel = (WheelPicker) findViewById(R.id.hour_wheel);
        ArrayList hourItems = new ArrayList();
        for (int i = 0; i < 24; i++) {
            hourItems.add(Integer.toString(i));
        }
        this.hourWheel.setData(hourItems);
        this.minsWheel = (WheelPicker) findViewById(R.id.mins_wheel);
        ArrayList minuteItems = new ArrayList();
        for (int i = 0; i < 60; i++) {
            minuteItems.add(Integer.toString(i));
        }
        this.minsWheel.setData(minuteItems);
        // Only the minute wheel wraps around between 59 and 0.
        this.minsWheel.setCyclic(true);
        setupWheel(this.hourWheel);
        setupWheel(this.minsWheel);
        // Example: 5400 seconds give 5400/60 = 90 minutes, so the hour wheel is set to 90/60 = 1
        // and the minute wheel to 90%60 = 30.
        this.hourWheel.setSelectedItemPosition((this.timerSeconds / 60) / 60, false);
        this.minsWheel.setSelectedItemPosition((this.timerSeconds / 60) % 60, false);
        this.startButton = (Button) findViewById(R.id.TimerStart);
        this.startButton.setOnClickListener(this);
        this.cancelButton = (Button) findViewById(R.id.TimerCancel);
        this.cancelButton.setOnClickListener(this);
        this.stateSwitcher = (TextSwitcher) findViewById(R.id.timer_state);
        this.stateSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        this.stateSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        this.taskSpinner = (Spinner) findViewById(R.id.timer_task_spinner);
        ArrayAdapter<String> taskAdapter = new ArrayAdapter<String>(this, R.layout.timer_preset_sp, getResources().getStringArray(R.array.timer_tasks)) {
            public View getDropDownView(int i, View view, ViewGroup viewGroup) {
                View dropDownView = super.getDropDownView(i, view, viewGroup);
                ((TextView) dropDownView).setGravity(19);
                return dropDownView;
            }

            public View getView(int i, View view, ViewGroup viewGroup) {
                View itemView = super.getView(i, view, viewGroup);
                TextView textView = (TextView) itemView;
                textView.setTextSize(16.0f);
                textView.setTextColor(JTimerTaskDialog.getTextColor(JTimerTaskDialog.this));
                return itemView;
            }
        };
        taskAdapter.setDropDownViewResource(R.layout.sfx_spinner_dropdown_item);
        this.taskSpinner.setAdapter(taskAdapter);
        // The spinner position is the stored behavior. onItemSelected stores the item id, and an
        // ArrayAdapter's item id equals its position, so the two stay in step.
        this.taskSpinner.setSelection(this.prefs.getInt("timer_behavior", 0));
        this.taskSpinner.setOnItemSelectedListener(this);
        this.controlsFlipper = (JViewFlipper) findViewById(R.id.volume_other_controls_flipper);
        this.controlsFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_top));
        this.controlsFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_down));
        // A timer already running when the screen opens goes straight to the running view.
        // Otherwise the flipper keeps the child that the layout shows.
        if (MediaActions.isTimerRunning(this)) {
            showRunningUi();
        } else {
            setIdleUi(true);
        }
        setTitle(R.string.timer_title);
        if (MediaActions.isTimerUnavailable(this)) {
            this.startButton.setEnabled(false);
        }
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long j) {
        // While a timer runs the spinner is disabled and selections are not saved, so the stored
        // behavior does not change during a run.
        if (adapterView.getId() == R.id.timer_task_spinner && !MediaActions.isTimerRunning(this)) {
            this.prefsEditor.putInt("timer_behavior", (int) j);
            this.prefsEditor.commit();
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public void onDestroy() {
        // Removing the pending tick stops tickRunnable from touching this activity after it is
        // destroyed.
        this.handler.removeCallbacks(this.tickRunnable);
        super.onDestroy();
    }

    /**
     * When a wheel settles and both wheels read 0, that wheel moves to position 1, so the pickers
     * never rest at 0 h 0 min. On the minute wheel this gives 1 minute, and on the hour wheel it
     * gives 1 hour.
     */
    public final void setupWheel(WheelPicker wheelPicker) {
        wheelPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                // a zero duration is not allowed
                if (JTimerTaskDialog.getMinsWheel(JTimerTaskDialog.this).getCurrentItemPosition() == 0
                        && JTimerTaskDialog.getHourWheel(JTimerTaskDialog.this).getCurrentItemPosition() == 0) {
                    wheelPicker.setSelectedItemPosition(1, true);
                }
            }
        });
    }

    public Runnable tickRunnable = new Runnable() {
        // Starts at -1, which marks the first run so the spinner text is grayed once.
        public int lastRemaining = -1;

        public void run() {
            if (MediaActions.isTimerRunning(JTimerTaskDialog.this)) {
                // The value is read as milliseconds, and the text is redrawn only when the
                // whole-second count changes. Going from 5999 to 5000 keeps 5 and skips the
                // redraw, while 5000 to 4999 redraws. Below 1000 the text is left as it is.
                int remaining = (int) MediaActions.getTimerRemaining();
                if (remaining >= 1000) {
                    if (this.lastRemaining / 1000 != remaining / 1000) {
                        JTimerTaskDialog.getStateSwitcher(JTimerTaskDialog.this).setText(SizeFormatter.formatDuration(remaining, true));
                    }
                }
                // The tick posts itself again every second, but only while the timer is running.
                JTimerTaskDialog.getHandler(JTimerTaskDialog.this).postDelayed(this, 1000);
                if (this.lastRemaining < 0) {
                    for (int i = 0; i < JTimerTaskDialog.getTaskSpinner(JTimerTaskDialog.this).getChildCount(); i++) {
                        ((TextView) JTimerTaskDialog.getTaskSpinner(JTimerTaskDialog.this).getChildAt(i)).setTextColor(-8355712);
                    }
                }
                this.lastRemaining = remaining;
                return;
            }
            // Once the timer stops running, the screen returns to idle and flips back to child 0,
            // and no further tick is posted.
            MediaActions.cancelTimer(JTimerTaskDialog.this);
            JTimerTaskDialog.resetIdleState(JTimerTaskDialog.this, false);
        }
    };

    /**
     * With keepDisplayedChild true, the flipper is not moved to child 0; onCreate passes true. The tick is stopped
     * in either case.
     */
    public final void setIdleUi(boolean keepDisplayedChild) {
        if (!keepDisplayedChild) {
            this.controlsFlipper.setDisplayedChild(0);
        }
        this.handler.removeCallbacks(this.tickRunnable);
        this.startButton.setText(getResources().getString(R.string.timer_start));
        this.taskSpinner.setEnabled(true);
        // Only the item views currently attached to the spinner are recolored.
        for (int i = 0; i < this.taskSpinner.getChildCount(); i++) {
            ((TextView) this.taskSpinner.getChildAt(i)).setTextColor(this.textColor);
        }
    }

    public final void showRunningUi() {
        this.controlsFlipper.setDisplayedChild(1);
        this.startButton.setText(getResources().getString(R.string.timer_stop));
        // The first tick runs after 10 ms, so the remaining time appears almost at once.
        this.handler.postDelayed(this.tickRunnable, 10);
        this.taskSpinner.setEnabled(false);
        for (int i = 0; i < this.taskSpinner.getChildCount(); i++) {
            ((TextView) this.taskSpinner.getChildAt(i)).setTextColor(-8355712);
        }
    }
}
