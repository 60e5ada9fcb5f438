package co.pellavio.ontracktrackables.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that only allows numbers within a specified range.
 */
public class InputFilterMinMax implements InputFilter {
    
    /**
     * The bounds may be given in either order; isInRange accepts a value between them either way.
     */
    private double min, max;
    
    /**
     * Input filter that only allows numbers within a specified range.
     *
     * @param min   Minimum number accepted, inclusive.
     * @param max   Maximum number accepted, inclusive.
     */
    public InputFilterMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }
    
    /**
     * Input filter that only allows numbers within a specified range.
     *
     * @param min   Minimum number accepted, inclusive.
     * @param max   Maximum number accepted, inclusive.
     */
    public InputFilterMinMax(String min, String max) {
        // Throws NumberFormatException if either string is not a number.
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
    }
    
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The new characters are checked in place, replacing the selected part of the current
            // text. For example, dest "1" plus source "5" typed at the end is checked as
            // 15. A number below the range passes too, as more digits may still bring it in.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            double input = Double.parseDouble(result);
            if (isInRange(min, max, input) || input < Math.min(min, max))
                return null;
        } catch (NumberFormatException ignored) { }
        // Any text that does not parse is rejected, so a lone "-" or "." cannot be typed even when
        // the range allows such numbers.
        return "";
    }
    
    /**
     * Both ends are inclusive. With a = 10 and b = 1, c = 5 and c = 10 pass.
     */
    private boolean isInRange(double a, double b, double c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
