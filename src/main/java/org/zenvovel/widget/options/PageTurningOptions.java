/*
 * Holds the reader's page-turning settings for gestures, flicks, animation and scrolling. Each
 * setting is registered with a default under the "Scrolling" group of the configuration store. One
 * shared object is created on first request and reused. The flick distance is stored as text with
 * a unit suffix and is converted to pixels for the given display each time it is resolved.
 */
package org.zenvovel.widget.options;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.zenvovel.config.BooleanOption;
import org.zenvovel.config.ConfigInterface;
import org.zenvovel.config.EnumOption;
import org.zenvovel.config.IntegerRangeOption;
import org.zenvovel.config.StringOption;
import org.zenvovel.util.Direction;
import org.zenvovel.view.R;
import org.zenvovel.view.options.EInkOptions;
import org.zenvovel.widget.AnimationType;

public final class PageTurningOptions {
	public enum GestureType {

		/**
		 * Constructor arguments run label, then flick, then tap, so tap enables only tapping.
		 */
		tap(R.string.fbreader_gesture_tap, false, true),
		flick(R.string.fbreader_gesture_flick, true, false),
		tapAndFlick(R.string.fbreader_gesture_tap_and_flick, true, true),
		none(R.string.fbreader_gesture_none, false, false);

		public int stringResourceId;
		public boolean isFlickEnabled;
        public boolean isTapEnabled;

        GestureType(int stringResourceId, boolean isFlickEnabled, boolean isTapEnabled) {
            this.stringResourceId = stringResourceId;
            this.isFlickEnabled = isFlickEnabled;
            this.isTapEnabled = isTapEnabled;
        }
	}

    private final Context applicationContext;

	public final EnumOption<GestureType> supportedGestures;
	public final EnumOption<Direction> flickPageTurningDirection;
	public final StringOption minForwardFlickDistance;
	public final EnumOption<AnimationType> animation;
    public final IntegerRangeOption animationSpeed;
	public final EnumOption<Direction> animationDirection;
	public final BooleanOption continuousScrolling;

    private static volatile PageTurningOptions _instance;

    /**
     * Builds the shared object on the first call; later calls return that object and ignore their
     * context.
     */
    public static PageTurningOptions instance(Context context) {
        if (_instance == null) {
            _instance = new PageTurningOptions(context);
        }
        return _instance;
    }

    private PageTurningOptions(Context context) {
        // Keeps the application context rather than the caller's context.
        applicationContext = context.getApplicationContext();

        ConfigInterface ci = ConfigInterface.instance(context);

        // Continuous scrolling defaults to on, except on e-ink screens.
        continuousScrolling =
                ci.booleanOption("Scrolling", "continuous", !EInkOptions.instance(context).screenIsEInk.getValue());
        supportedGestures =
                ci.enumOption("Scrolling", "Finger", GestureType.tapAndFlick);
        flickPageTurningDirection =
                ci.enumOption("Scrolling", "FlickDirection", Direction.rightToLeft);
        // Stored as a number followed by a two-letter unit, such as "0.5in", "2cm" or "5mm".
        minForwardFlickDistance =
                ci.stringOption("Scrolling", "forwardFlickDistance", "0.5in");
        animation = ci.enumOption("Scrolling", "Animation", AnimationType.slide);
        animationSpeed =
                ci.integerRangeOption("Scrolling", "AnimationSpeed", 1, 15, 8);
        animationDirection = ci.enumOption(
                "Scrolling", "AnimationDirection", Direction.rightToLeft
        );
    }

	public float resolvedMinForwardFlickDistance(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final String optionValue = minForwardFlickDistance.getValue();
		try {
			// Treats the last two characters as the unit. A value shorter than two characters, or
			// a non-numeric prefix, throws here and falls through to the default.
			final float value = Float.valueOf(optionValue.substring(0, optionValue.length() - 2));
			if (optionValue.endsWith("in")) {
				return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, value, metrics);
			} else if (optionValue.endsWith("cm")) {
				// Centimetres go through the millimetre unit, so "2cm" becomes 20 mm.
				return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, value * 10f, metrics);
			} else if (optionValue.endsWith("mm")) {
				return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, value, metrics);
			}
		} catch (Exception e) {
			// malformed value: use the default distance below
		}
		// Reached on an unknown suffix or a parse failure. Half an inch is, for example, 160 px at
		// an xdpi of 320.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 0.5f, metrics);
	}
}
