/*
 * Collects the reader's page layout and display settings as stored options from ConfigInterface,
 * under the "Options" and "LookNFeel" groups. One shared instance is built lazily. Its constructor
 * measures the screen through MetricsHelper to pick defaults that suit the device, then creates
 * each option once. Callers use the public final option fields directly.
 */
package org.zenvovel.view.options;

import android.content.Context;

import org.zenvovel.config.ConfigInterface;
import org.zenvovel.config.EnumOption;
import org.zenvovel.config.IntegerRangeOption;
import org.zenvovel.config.StringOption;
import org.zenvovel.util.DeviceType;
import org.zenvovel.util.MetricsHelper;
import org.zenvovel.view.R;

public class ViewOptions {
	public enum Orientation {
		none(R.string.fbreader_orientation_none),
		horizontal(R.string.fbreader_orientation_horizontal),
		vertical(R.string.fbreader_orientation_vertical),
		both(R.string.fbreader_orientation_both);

		public int stringResourceId;

		Orientation(int stringResourceId) {
			this.stringResourceId = stringResourceId;
		}
	}

	public enum ProgressIndicatorType {
		none(R.string.fbreader_progress_indicator_none),
		scroller(R.string.fbreader_progress_indicator_scroller),
		scrollerAsProgress(R.string.fbreader_progress_indicator_scroller_as_progress),
		footer(R.string.fbreader_progress_indicator_footer),
		footerOldStyle(R.string.fbreader_progress_indicator_footer_old_style);

		public int stringResourceId;

		ProgressIndicatorType(int stringResourceId) {
			this.stringResourceId = stringResourceId;
		}
	}

	private static volatile ViewOptions _instance;

	/**
	 * The first call builds the instance from the context it is given; later calls return that
	 * same instance and ignore their context.
	 */
	public static ViewOptions instance(Context context) {
		if (_instance == null) {
			_instance = new ViewOptions(context);
		}
		return _instance;
	}

	public final EnumOption<Orientation> twoColumnView;
	public final IntegerRangeOption leftMargin;
	public final IntegerRangeOption rightMargin;
	public final IntegerRangeOption topMargin;
	public final IntegerRangeOption bottomMargin;
	public final IntegerRangeOption spaceBetweenColumns;
	public final EnumOption<ProgressIndicatorType> indicatorType;

	public final StringOption colorProfileName;

	public final IntegerRangeOption screenBrightnessLevel;
	public final IntegerRangeOption minScreenBrightnessLevel;

	private ViewOptions(Context context) {
		final MetricsHelper helper = new MetricsHelper(context.getApplicationContext());
		final int dpi = helper.displayDPI();
		final int screenWidth = helper.widthInPixels();
		final int screenHeight = helper.heightInPixels();

		// The default side margin is the smaller of a fifth of an inch and a thirtieth of the
		// short screen side: at 320 dpi on 1080x1920 that is min(64, 36) = 36 pixels.
		final int defaultMargin = Math.min(dpi / 5, Math.min(screenWidth, screenHeight) / 30);

		// For the column default below, 1600x2560 at 320 dpi gives 9113600 against 42*102400 =
		// 4300800, so horizontal; 1080x1920 at 420 dpi gives 4852800 against 7408800, so none.
		final ConfigInterface config = ConfigInterface.instance(context);
		
		// two columns by default when the screen diagonal is at least sqrt(42) inches
		twoColumnView = config.enumOption(
			"Options",
			"TwoColumnView",
			(screenWidth * screenWidth + screenHeight * screenHeight >= 42 * dpi * dpi)
				? Orientation.horizontal : Orientation.none
		);
		leftMargin = config.integerRangeOption("Options", "LeftMargin", 0, 300, defaultMargin);
		rightMargin = config.integerRangeOption("Options", "RightMargin", 0, 300, defaultMargin);
		// Top and bottom margins use fixed defaults of 15 and 20 rather than the value derived
		// from the screen.
		topMargin = config.integerRangeOption("Options", "TopMargin", 0, 300, 15);
		bottomMargin = config.integerRangeOption("Options", "BottomMargin", 0, 300, 20);
		// Column spacing defaults to three side margins, 108 pixels in the 36-pixel example.
		spaceBetweenColumns = config.integerRangeOption("Options", "SpaceBetweenColumns", 0, 300, defaultMargin * 3);
		indicatorType = config.enumOption(
			"Options", "IndicatorType", ProgressIndicatorType.footer
		);

		colorProfileName = config.stringOption("Options", "ColorProfile", "__day__");

		screenBrightnessLevel = config.integerRangeOption(
			"LookNFeel", "ScreenBrightnessLevel", 0, 100, 0
		);
		final int minBrightness;
		// The minimum brightness defaults to 1, and is raised to 3 for the one device type matched
		// here.
		switch (DeviceType.instance()) {
			case XIAOMI_MI_A3:
				minBrightness = 3;
				break;
			default:
				minBrightness = 1;
				break;
		}

		minScreenBrightnessLevel = config.integerRangeOption(
			"LookNFeel", "MinScreenBrightnessLevel", 1, 10, minBrightness
		);
	}
}
