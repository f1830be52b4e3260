/*
 * Combines an hour view, a minute view and a header text, inflated from one layout, into a time
 * picker that reports picks to a single listener as an hour and minute pair. Picks are only
 * reported after init() has been called, because that is where the inner listeners are attached.
 */
package de.calrorix.library.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TimeView extends LinearLayout {
    public interface OnTimeSelectedListener {
        void onTimeSelected(int hour, int min);
    }

    private HourView hours;
    private MinuteView minutes;
    private TextView header;

    private OnTimeSelectedListener timeSelectedListener = null;

    /**
     * A value of -1 means nothing has been picked yet; both callbacks test for values of at least
     * 0.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;

    public TimeView(Context context) {
        super(context);
        initLayout();
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public TimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    public void setTimeSelectedListener(OnTimeSelectedListener timeSelectedListener) {
        this.timeSelectedListener = timeSelectedListener;
    }

    public HourView getHours() {
        return hours;
    }

    public MinuteView getMinutes() {
        return minutes;
    }

    private void initLayout() {
        selectedHour = -1;
        selectedMinute = -1;

        LayoutInflater.from(getContext()).inflate(R.layout.time_view, this, true);

        // The casts need time_view to declare these ids with exactly these view types.
        hours = (HourView) findViewById(R.id.hour);
        minutes = (MinuteView) findViewById(R.id.minute);
        header = (TextView) findViewById(R.id.tv_header);

        header.setText("");
    }

    public void setHeaderClickListener(View.OnClickListener listener) {
        header.setOnClickListener(listener);
    }

    public void init() {
        hours.init();
        minutes.init();

        hours.setHourSelectedListener(new HourView.OnHourSelectedListener() {
            @Override
            public void onHourSelected(int hour) {
                selectedHour = hour;

                // This fires even if no minute has been picked yet, so picking hour 9 first
                // reports (9, -1).
                if (timeSelectedListener != null && selectedHour >= 0)
                    timeSelectedListener.onTimeSelected(selectedHour, selectedMinute);
            }
        });

        minutes.setMinuteSelectedListener(new MinuteView.OnMinuteSelectedListener() {
            @Override
            public void onMinuteSelected(int minute) {
                selectedMinute = minute;

                // A minute pick is only reported once an hour has been picked, so picking the
                // minute first reports nothing.
                if (timeSelectedListener != null && selectedHour >= 0 && selectedMinute >= 0)
                    timeSelectedListener.onTimeSelected(selectedHour, selectedMinute);
            }
        });
    }

    public void setHeaderText(String headerText) {
        header.setText(headerText);
    }

    /**
     * This only forwards to the inner views and does not write selectedHour or selectedMinute
     * itself.
     */
    public void setSelection(int hour, int minute) {
        hours.setSelection(hour);
        minutes.setSelection(minute);
    }
}
