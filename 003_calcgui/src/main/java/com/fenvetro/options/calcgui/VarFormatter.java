package com.fenvetro.options.calcgui;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javafx.util.StringConverter;

class VarFormatter extends StringConverter<Double> {
    public static final VarFormatter INSTANCE = new VarFormatter();
    private static final int MAX_DIGITS = 4;
    private static final double ROUNDING = Math.pow(10, MAX_DIGITS);
    private static final NumberFormat FMT = NumberFormat.getNumberInstance(Locale.US);
    static {
        FMT.setGroupingUsed(false);
        FMT.setMaximumFractionDigits(MAX_DIGITS);

    }
    private VarFormatter() {
    }

    @Override
    public String toString(Double object) {
        return FMT.format(object);
    }

    @Override
    public Double fromString(String string) {
        try {
            return FMT.parse(string).doubleValue();
        } catch (ParseException e) {
            // Text that cannot be parsed yields NaN instead of throwing.
            return Double.NaN;
        }
    }

    public static double round(double v) {
        // Rounds half up to four decimals: 1.23456 becomes 12345.6, plus 0.5 floors to 12346, then
        // divides back to 1.2346.
        return Math.floor(v * ROUNDING + 0.5) / ROUNDING;
    }
}
