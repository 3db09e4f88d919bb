/*
 * Groups decorators for a MaterialCalendarView. Three of them mark the days in a given set, with a
 * colored dot, with red bold text or with blue bold text. The fourth paints Saturday and Sunday
 * text red. The calendar asks shouldDecorate for each day and applies the spans from decorate to
 * the days that return true.
 */
package melbelia.absensibpssumut.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;

public class TanggalDecorator {
    public static class EventDecorator implements DayViewDecorator {

        private final int color;
        private final HashSet<CalendarDay> dates;

        /**
         * The dates are copied into a HashSet, so later changes to the caller's collection do not
         * reach the decorator. Each lookup in shouldDecorate is then a hash check on CalendarDay
         * equality.
         */
        public EventDecorator(int color, Collection<CalendarDay> dates) {
            this.color = color;
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // The dot has radius 10 and takes the color passed to the constructor.
            view.addSpan(new DotSpan(10, color));
        }
    }

    public static class LiburNasDecorator implements DayViewDecorator {

        private final HashSet<CalendarDay> dates;

        public LiburNasDecorator(Collection<CalendarDay> dates) {
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new ForegroundColorSpan(Color.RED));
            view.addSpan(new StyleSpan(Typeface.BOLD));
        }
    }

    public static class TelatDecorator implements DayViewDecorator {

        private final HashSet<CalendarDay> dates;

        public TelatDecorator(Collection<CalendarDay> dates) {
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new ForegroundColorSpan(Color.BLUE));
            view.addSpan(new StyleSpan(Typeface.BOLD));
        }
    }

    public static class SabtuMingguMerahDecorator implements DayViewDecorator {

        /**
         * One Calendar per decorator is reused by every shouldDecorate call, and each call
         * overwrites it before reading the weekday.
         */
        private final Calendar calendar = Calendar.getInstance();
        private final Drawable highlightDrawable;

        public SabtuMingguMerahDecorator() {
            highlightDrawable = new ColorDrawable(Color.RED);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            // Only the weekday is tested, so weekend days in every month and year are colored.
            return weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new ForegroundColorSpan(Color.RED));
        }
    }
}
