/*
 * A JavaFX chart axis for Double values that plots through a selectable scale and a unit
 * conversion. A value goes from data units to display units, then to a scaled axis coordinate via
 * AxisConversion.transform, and ValueAxis works only in those axis coordinates. Tick values are
 * returned to data units with inverse and converted to display units again only when labels are
 * formatted. autoRange pads the data range and picks a rounded tick unit and a label format that
 * fit the axis length; setRange stores them for tick calculation and labelling. Changing the
 * padding, scale or conversion requests a new layout and range.
 */
package com.fenvetro.options.calcgui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.DoublePropertyBase;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.geometry.Dimension2D;
import javafx.geometry.Side;
import javafx.scene.chart.ValueAxis;
import javafx.util.StringConverter;

class VarAxis extends ValueAxis<Double> {

	public static final double MAX_DIGITS = 10;
	/**
	 * 1e-10, the tolerance used for zero checks, logarithms, digit counting and minimum tick
	 * spacing.
	 */
	public static final double EPS = Math.pow(10, -MAX_DIGITS);

	public static final String DEFAULT_FORMAT = "%f";

	/**
	 * Replaced by setRange with the Range that autoRange picked; until then ticks use a unit of 1
	 * and "%f".
	 */
	private double currentTickUnit = 1;
	private String currentFormat = DEFAULT_FORMAT;

	/**
	 * Fraction of the range added as padding, half below and half above.
	 */
	private final DoubleProperty boundsPadding = new DoublePropertyBase(0.02) {
		@Override
		protected void invalidated() {
			layoutInvalidated();
		}

		@Override
		public Object getBean() {
			return VarAxis.this;
		}

		@Override
		public String getName() {
			return "boundsPadding";
		}
	};

	private final ObjectProperty<VarAxisScale> axisScale = new ObjectPropertyBase<VarAxisScale>(VarAxisScale.LINEAR) {
		@Override
		protected void invalidated() {
			layoutInvalidated();
		}

		@Override
		public Object getBean() {
			return VarAxis.this;
		}

		@Override
		public String getName() {
			return "axisScale";
		}
	};

	private final ObjectProperty<UnitConversion> unitConversion = new ObjectPropertyBase<UnitConversion>(UnitConversion.ID) {
		@Override
		protected void invalidated() {
			layoutInvalidated();
		}

		@Override
		public Object getBean() {
			return VarAxis.this;
		}

		@Override
		public String getName() {
			return "unitConversion";
		}
	};

	public void setBoundsPadding(double boundsPadding) {
		this.boundsPadding.set(boundsPadding);
	}

	public ObjectProperty<VarAxisScale> axisScaleProperty() {
		return axisScale;
	}

	public ObjectProperty<UnitConversion> unitConversionProperty() {
		return unitConversion;
	}

	@Override
	public double getDisplayPosition(Double value) {
		// Converts the value to display units and then applies the scale before the base class
		// maps it to pixels.
		return super.getDisplayPosition(axisConversion().transform(value));
	}

	// position of a value that is already transformed to axis coordinates
	double getDisplayPositionDirect(double value) {
		return super.getDisplayPosition(value);
	}

	@Override
	public Double getValueForDisplay(double displayPosition) {
		return axisScale.get().inverse(super.getValueForDisplay(displayPosition));
	}

	/**
	 * Without data, ValueAxis takes the bounds as the data range; they are in axis coordinates,
	 * so they go back to data units first, or every layout would transform them again (a SQUARE
	 * axis without data grew until its tick marks ran out of memory).
	 */
	@Override
	public void invalidateRange(List<Double> data) {
		AxisConversion cnv = axisConversion();
		super.invalidateRange(!data.isEmpty() ? data :
			Arrays.asList(cnv.inverse(getLowerBound()), cnv.inverse(getUpperBound())));
	}

	@Override
	public boolean isValueOnAxis(Double value) {
		return super.isValueOnAxis(axisConversion().transform(value));
	}

	@Override
	protected Object getRange() {
		// Bounds are in axis coordinates, as the base class sees them.
		return new Range(getLowerBound(), getUpperBound(), currentTickUnit, getScale(), currentFormat);
	}

	@Override
	protected void setRange(Object range, boolean animate) {
		Range r = (Range) range;
		setLowerBound(r.lowerBound);
		setUpperBound(r.upperBound);
		setScale(r.scale);
		// animate not supported
		currentLowerBound.set(r.lowerBound);
		currentFormat = r.format;
		currentTickUnit = r.tickUnit;
	}

	@Override
	protected String getTickMarkLabel(Double value) {
		return formatLabel(value, currentFormat);
	}

	@Override
	protected List<Double> calculateTickValues(double length, Object range) {
		Range r = (Range) range;
		double lowerBound = r.lowerBound;
		double upperBound = r.upperBound;
		double tickUnit = r.tickUnit;
		AxisConversion cnv = axisConversion();
		List<Double> tickValues = new ArrayList<>();
		// Bounds and tickUnit are in axis coordinates. Each tick goes back to data units through
		// inverse because the chart transforms tick values again when placing them.
		if (lowerBound == upperBound) {
			// tickUnit can be 0
			tickValues.add(cnv.inverse(lowerBound));
		} else if (tickUnit <= 0) {
			// only the bounds, no intermediate tick marks
			tickValues.add(cnv.inverse(lowerBound));
			tickValues.add(cnv.inverse(upperBound));
		} else if (tickUnit > 0) {
			tickValues.add(cnv.inverse(lowerBound)); // put the first tick mark
			// if tickUnit is not an integer, calculate first tick from lower bound,
			// otherwise calculate using Math.ceil of the lower bound
			if (lowerBound + tickUnit < upperBound) {
				// With bounds -0.3 and 4.2 and unit 1, the inner ticks are 0, 1, 2, 3 and 4, plus
				// both bounds. With bounds 0 and 1 and unit 0.25, they are 0.25, 0.5 and 0.75.
				double trFirst = Math.rint(tickUnit) == tickUnit ? Math.ceil(lowerBound) : lowerBound + tickUnit;
				for (double major = trFirst; major < upperBound; major += tickUnit) {
					double x = cnv.inverse(major);
					// When the lower bound is itself an integer, ceil repeats the first tick; the
					// check drops that exact duplicate.
					if (!tickValues.contains(x)) // avoid duplicates
						tickValues.add(x);
				}
			}
			tickValues.add(cnv.inverse(upperBound)); // put the last tick mark
		}
		return tickValues;
	}


	@Override
	protected List<Double> calculateMinorTickMarks() {
		List<Double> minorTickMarks = new ArrayList<>();
		double lowerBound = getLowerBound();
		double upperBound = getUpperBound();
		double tickUnit = currentTickUnit;
		AxisConversion cnv = axisConversion();
		// A tick unit of 0 or less gives no minor marks.
		if (tickUnit > 0) {
			for (double major = Math.rint(tickUnit) == tickUnit ? Math.ceil(lowerBound) : lowerBound;
				major < upperBound; major += tickUnit) {
				double iMajor = cnv.inverse(major);
				// The last segment is clipped at the upper bound so that minor marks never pass
				// it.
				double iNext = cnv.inverse(Math.min(major + tickUnit, upperBound));
				// Minor spacing is even in data units between two majors. The EPS floor stops the
				// loop stalling on a zero gap, and max(1, …) guards against a zero minor count. At
				// large values a unit below the spacing of doubles would stall it too (the last
				// major can end a hair below the upper bound), so such a gap gets no minor marks.
				double iMinorUnit = Math.max(EPS, (iNext - iMajor) / Math.max(1, getMinorTickCount()));
				for (double iMinor = iMajor + iMinorUnit; iMinor < iNext && iMinor + iMinorUnit > iMinor; iMinor += iMinorUnit)
					minorTickMarks.add(iMinor);
			}
		}
		return minorTickMarks;
	}

	@Override
	protected Dimension2D measureTickMarkSize(Double value, Object range) {
		// Uses the format of the candidate range rather than currentFormat, since autoRange
		// measures labels before setRange applies them.
		return measureTickMarkSize(value, getTickLabelRotation(), ((Range) range).format);
	}

	private Dimension2D measureTickMarkSize(double value, double rotation, String format) {
		return measureTickMarkLabelSize(formatLabel(value, format), rotation);
	}

	protected Object autoRange(double minValue, double maxValue, double length, double labelSize) {
		// Rounding noise such as 1e-12 is taken as zero before transforming, so the range can
		// still start or end exactly at 0.
		if (Math.abs(minValue) < EPS)
			minValue = 0;
		if (Math.abs(maxValue) < EPS)
			maxValue = 0;
		Side side = getSide();
		AxisConversion cnv = axisConversion();
		minValue = cnv.transform(minValue);
		maxValue = cnv.transform(maxValue);
		double range = maxValue - minValue;
		// A zero range gets a total span of 2, so a single value of 5 becomes 4..6. With the
		// default 0.02 padding, 0..100 becomes a 102 span, giving -1..101, and -1 is then clamped
		// to 0.
		double paddedRange = range == 0 ? 2 : Math.abs(range) * (1 + boundsPadding.get());
		double padding = (paddedRange - range) / 2;
		double paddedMin = minValue - padding;
		double paddedMax = maxValue + padding;
		// Padding may reach zero but never crosses it.
		if ((paddedMin < 0 && minValue >= 0) || (paddedMin > 0 && minValue <= 0))
			paddedMin = 0;
		if ((paddedMax < 0 && maxValue >= 0) || (paddedMax > 0 && maxValue <= 0))
			paddedMax = 0;

		// Estimates how many labels fit, with at least 2. The initial unit is half the per-tick
		// span because the loop doubles it before its first use.
		int numOfTickMarks = (int) Math.floor(length / labelSize);
		numOfTickMarks = Math.max(numOfTickMarks, 2);
		double tickUnit = Math.max(EPS, (paddedRange / numOfTickMarks) / 2);
		if (cnv.axisScale == VarAxisScale.LOG)
			tickUnit = Math.max(0.5, tickUnit);

		double minRounded = 0;
		double maxRounded = 0;
		int count = 0;
		double reqLength = Double.MAX_VALUE;
		String format = DEFAULT_FORMAT;
		// Doubles and rounds the unit until the widest required label gap, times the number of
		// gaps, fits the length; it also keeps going while more than 20 ticks result.
		while (reqLength > length || (count > 20)) {
			tickUnit = roundTickUnit(2 * tickUnit);
			// Bounds are rounded outward to multiples of the unit: a unit of 25 turns padded
			// 0..102 into 0..125.
			minRounded = Math.floor(paddedMin / tickUnit) * tickUnit;
			maxRounded = Math.ceil(paddedMax / tickUnit) * tickUnit;
			// Nonlinear scales make tick gaps uneven, so the smaller display-unit gap at either
			// end decides how many decimals are needed.
			format = computeLabelFormat(Math.min(
				cnv.axisScale.inverse(minRounded + tickUnit) - cnv.axisScale.inverse(minRounded),
				cnv.axisScale.inverse(maxRounded) - cnv.axisScale.inverse(maxRounded - tickUnit)));
			double maxReqTickGap = 0;
			double last = 0;
			count = 0;
			for (double major = minRounded; major <= maxRounded; major += tickUnit, count++) {
				double x = cnv.inverse(major);
				double size = side.isVertical() ?
					measureTickMarkSize(x, getTickLabelRotation(), format).getHeight() :
					measureTickMarkSize(x, getTickLabelRotation(), format).getWidth();
				if (major == minRounded) {
					last = size / 2;
				} else {
					// The gap needed at each tick is half the first label's size, plus 6 pixels,
					// plus half this label's size.
					maxReqTickGap = Math.max(maxReqTickGap, last + 2 * 3.0 + size / 2);
				}
			}
			reqLength = (count - 1) * maxReqTickGap;
			// special case if there are only two tick marks
			if (numOfTickMarks == 2 && reqLength > length)
				break;
		}

		// Pixels per axis unit for the rounded bounds.
		double newScale = calculateNewScale(length, minRounded, maxRounded);

		return new Range(minRounded, maxRounded, tickUnit, newScale, format);
	}

	/**
	 * Rounds up to 1, 2.5 or 5 times a power of ten: 2 gives 2.5, 3 gives 5, 7 gives 10, and 0.12
	 * gives 0.25. Adding EPS to the logarithm keeps exact powers such as 1000 from dropping one
	 * exponent through floating-point error.
	 */
	private double roundTickUnit(double tickUnit) {
		int exp = (int) Math.floor(Math.log10(tickUnit) + EPS);
		double m = tickUnit / Math.pow(10, exp);
		double ratio;
		if (m > 5 + EPS) {
			ratio = 1;
			exp++;
		} else if (m > 1 + EPS) {
			// round to 2.5 or 5
			ratio = m > 2.5 + EPS ? 5 : 2.5;
		} else {
			// round to 1
			ratio = 1;
		}
		return ratio * Math.pow(10, exp);
	}

	/**
	 * Picks enough decimals to tell ticks apart. For example, 0.25 gives "%.2f", 0.5 gives "%.1f",
	 * and 10 or more gives grouped integers. Log scale keeps "%f", and so does a tick unit of 0,
	 * which a SQUARE scale gives below 0 (its inverse maps every negative value to 0).
	 */
	private String computeLabelFormat(double tickUnit) {
		if (axisScale.get() == VarAxisScale.LOG || !(tickUnit > 0))
			return DEFAULT_FORMAT;
		tickUnit = roundTickUnit(tickUnit);
		int exp = (int) Math.floor(Math.log10(tickUnit) + EPS);
		double ratio = tickUnit / Math.pow(10, exp);
		if (exp >= 1)
			return "%,.0f";
		boolean ratioHasFrac = Math.rint(ratio) != ratio;
		int n = ratioHasFrac ? Math.abs(exp) + 1 : Math.abs(exp);
		return "%." + n + "f";
	}

	private String formatLabel(double value, String format) {
		// Ticks arrive in data units, but labels show display units.
		value = unitConversion.get().convertToDisplay(value);
		StringConverter<Double> formatter = getTickLabelFormatter();
		// A tick label formatter, when set, replaces all the built-in formatting below.
		if (formatter != null)
			return formatter.toString(value);
		double maxDigits = MAX_DIGITS;
		boolean logScale = axisScale.get() == VarAxisScale.LOG;
		if (logScale)
			maxDigits = 2;
		// Values with magnitude from 1e4 up, or above EPS up to 1e-4, switch to scientific
		// notation with as many digits as needed: 25000 has 2 significant digits, giving "%.1e"
		// and "2.5e+04".
		if (Math.abs(value) >= 1e4 || (Math.abs(value) > EPS && Math.abs(value) <= 1e-4)) {
			format = "%." + (significantDigits(value, maxDigits) - 1) + "e";
		} else {
			// On a log scale, 0.05 gives "%.2f" and 200 gives "%.0f".
			if (logScale)
				format = "%." + fractionDigits(value, maxDigits) + "f";
		}
		return String.format(Locale.US, format, value);
	}

	private int significantDigits(double x, double maxDigits) {
		x = Math.abs(x);
		if (x < EPS)
			return 1;
		int exp = (int) Math.floor(Math.log10(x) + EPS);
		x /= Math.pow(10, exp);
		int d = 1;
		// Fractional parts below EPS count as zero, and long or endless fractions stop at
		// maxDigits.
		while (x - Math.floor(x) > EPS && d < maxDigits) {
			d++;
			x *= 10;
		}
		return d;
	}

	private int fractionDigits(double x, double maxDigits) {
		x = Math.abs(x);
		if (x < EPS)
			return 0;
		int exp = (int) Math.floor(Math.log10(x) + EPS);
		x /= Math.pow(10, exp);
		int d = 0;
		while (x - Math.floor(x) > EPS && d < maxDigits) {
			d++;
			x *= 10;
		}
		return Math.max(0, d - exp);
	}

	/**
	 * Both steps are needed: the layout redraws, and the range is recomputed through autoRange.
	 */
	private void layoutInvalidated() {
		requestAxisLayout();
		invalidateRange();
	}

	AxisConversion axisConversion() {
		// Built fresh on each call, so it always reflects the current scale and conversion.
		return new AxisConversion(axisScale.get(), unitConversion.get());
	}

	/**
	 * Bounds and tick unit are in axis coordinates; scale is pixels per axis unit.
	 */
	class Range {
		final double lowerBound;
		final double upperBound;
		final double tickUnit;
		final double scale;
		final String format;

		Range(double lowerBound, double upperBound, double tickUnit, double scale, String format) {
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			this.tickUnit = tickUnit;
			this.scale = scale;
			this.format = format;
		}
	}

	class AxisConversion {
		final VarAxisScale axisScale;
		final UnitConversion unitConversion;

		public AxisConversion(VarAxisScale axisScale, UnitConversion unitConversion) {
			this.axisScale = axisScale;
			this.unitConversion = unitConversion;
		}

		public double transform(double value) {
			return axisScale.transform(unitConversion.convertToDisplay(value));
		}

		public double inverse(double value) {
			return unitConversion.convertFromDisplay(axisScale.inverse(value));
		}
	}
}
