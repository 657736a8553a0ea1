/*
 * Builds the weekly opening-hours block: a heading plus seven WorkDayView rows, one per weekday,
 * filled from a Schedule. setWorkTime stores the schedule and rebuilds every row from scratch.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Schedule;

import java.util.List;

public class WorkTimeView extends LinearLayout {

    private Context          context;
    private TextView         hoursNowText;
    private String[]         weekDays;
    private Schedule workTime;
    private LinearLayout     daysContainer;

    public WorkTimeView(Context context)
    {
        this(context, null);
    }

    public WorkTimeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.work_time_view, this);
        hoursNowText = (TextView) findViewById(R.id.work_hours_now_text);
        // refresh indexes the week_days array from 0 to 6. It must therefore hold at least seven
        // labels, in the same order as the Schedule.getHours indices.
        weekDays = this.context.getResources().getStringArray(R.array.week_days);
        daysContainer = (LinearLayout) findViewById(R.id.work_time_days_container);
    }

    public void setWorkTime(final Schedule workTime)
    {
        this.workTime = workTime;
        refresh();
    }

    private void refresh()
    {
        hoursNowText.setText(getResources().getString(R.string.work_time));

        // Clearing first keeps repeated setWorkTime calls from stacking extra rows.
        daysContainer.removeAllViews();
        for (int i = 0; i < 7; i++) {
            WorkDayView workDayView = new WorkDayView(context);
            // Each day's list goes straight to WorkDayView.setDay, which needs at least one entry.
            List<String> hours = workTime.getHours(i);
            workDayView.setDay(weekDays[i], hours);
            daysContainer.addView(workDayView);
        }
    }

}
