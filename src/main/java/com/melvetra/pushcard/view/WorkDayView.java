/*
 * Renders one weekday row: the day label and up to two hour ranges taken from the given list.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;

import java.util.List;

public class WorkDayView extends FrameLayout {

    public WorkDayView(Context context)
    {
        this(context, null);
    }

    public WorkDayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.work_day_view, this);
    }

    /**
     * timeList needs at least one entry, because the first is read unconditionally. A second entry
     * fills the second line; otherwise that line is set to GONE so it takes no space. Entries past
     * the second are ignored.
     */
    public void setDay(final String day, final List<String> timeList)
    {
        ((TextView) findViewById(R.id.work_day_text)).setText( day );

        TextView hours1 = (TextView) findViewById(R.id.work_day_hours1);
        hours1.setText( timeList.get(0) );

        TextView hours2 = (TextView) findViewById(R.id.work_day_hours2);
        if (timeList.size() > 1) {
            hours2.setText( timeList.get(1) );
        } else {
            hours2.setVisibility( GONE );
        }
    }
}
