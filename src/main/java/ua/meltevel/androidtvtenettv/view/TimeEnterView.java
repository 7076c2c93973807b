/*
 * Turns the PIN entry view into an HH:MM time entry. onEnterText rejects digits that cannot form a
 * valid time, and inserts the colon after the second digit. Input stops at five characters.
 * getTime turns a complete entry into milliseconds for the latest past occurrence of that clock
 * time, relative to IPTVData's current time.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import tenet.lib.tv.IPTVData;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class TimeEnterView extends PinCodeEnterView {

    /**
     * When true, each typed digit is checked as a time before it is accepted.
     */
    boolean mHHMM = true;

    public TimeEnterView(Context context) {
        this(context, null);
    }

    public TimeEnterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getDescript().setText(App.str(R.string.enter_time));
    }

    @Override
    protected void onEnterText(String text) {
        // Five characters is a full HH:MM, so further digits are ignored.
        if (getPinCode().length() >= 5) return;
        String s = mPinCode.getText().toString();
        // The candidate string, including the new digit, is checked before the digit is added, so
        // an invalid digit never appears.
        if (mHHMM && !checkTimeHHMM(s + text)) return;
        super.onEnterText(text);
        s = mPinCode.getText().toString();
        // Two digits complete the hour, and the colon is added automatically. Example: typing 0
        // then 9 gives "09:".
        if (s.length() == 2) {
            s += ":";
            mPinCode.setText(s);
        }
    }

    private boolean checkTimeHHMM(String text) {
        // One character allows only 0, 1 or 2 as the first hour digit. Two characters allow an
        // hour value up to 24.
        if (text.length() < 3) {
            if (text.length() == 1) {
                char c = text.charAt(0);
                return c == '1' || c == '0' || c == '2';
            } else {
                // The leading zero is dropped because Integer.decode reads a leading 0 as octal,
                // and "08" or "09" would fail to parse.
                if (text.startsWith("0")) text = text.substring(1);
                Integer h = Integer.decode(text);
                return h <= 24;
            }
        } else {
            // From three characters on, only the minutes after the colon are checked. Their first
            // digit must be 0 to 5, and the full value at most 59.
            text = text.split(":")[1];
            if (text.length() == 1) {
                char c = text.charAt(0);
                if (c>='0' && c<='5') return true;
                else return false;
            } else {
                if (text.startsWith("0")) text = text.substring(1);
                Integer h = Integer.decode(text);
                return h <= 59;
            }
        }
    }

    /**
     * Strips every leading zero for the same octal reason. An all-zero string such as "00" becomes
     * "0" so that decode still gets a digit.
     */
    private static String trimZeroes(String s) {
        while (s.length() > 0 && s.charAt(0) == '0') s = s.substring(1);
        if (s.isEmpty()) s = "0";
        return s;
    }

    public long getTime() {
        String s = getPinCode();
        // Returns 0 for any entry that is not a full HH:MM.
        if (s.length() != 5) return 0;
        String t[] = s.split(":");
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(IPTVData.getCurTime());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.decode(trimZeroes(t[0])));
        calendar.set(Calendar.MINUTE, Integer.decode(trimZeroes(t[1])));
        // A time later than now is moved back one day. Example: at 10:00, an entry of 23:30 gives
        // yesterday at 23:30.
        if (calendar.getTimeInMillis() > IPTVData.getCurTime()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() - TimeUnit.DAYS.toMillis(1));
        }
        return calendar.getTimeInMillis();
    }
}
