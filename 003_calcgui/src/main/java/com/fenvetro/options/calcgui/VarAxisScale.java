package com.fenvetro.options.calcgui;

import com.fenvetro.options.util.MathUtil;

public enum VarAxisScale {
	LINEAR,
	LOG,
	SQUARE,
	ROOT;

	double transform(double x) {
		switch (this) {
		case LINEAR:
			return x;
		case LOG:
			// Values at or below 0 clamp to EPS, which gives -10 instead of -infinity or NaN.
			return Math.log10(Math.max(x, VarAxis.EPS));
		case SQUARE:
			// Negative inputs do not round-trip: -2 squares to 4, and 4 inverts to 2.
			return MathUtil.sqr(x);
		case ROOT:
			// sqrt is defined only for non-negative arguments
			return Math.sqrt(Math.max(x, 0));
		default:
			throw new AssertionError();
		}
	}

	double inverse(double x) {
		switch (this) {
		case LINEAR:
			return x;
		case LOG:
			return Math.pow(10, x);
		case SQUARE:
			// sqrt is defined only for non-negative arguments
			return Math.sqrt(Math.max(x, 0));
		case ROOT:
			// square
			return x * x;
		default:
			throw new AssertionError();
		}
	}
}
