package org.zenvovel.util;

/**
 * How an image is fitted into an area: scaled by a whole factor, or as large as it fits.
 */
public enum ScalingType {
	IntegerCoefficient,
	FitMaximum
}
