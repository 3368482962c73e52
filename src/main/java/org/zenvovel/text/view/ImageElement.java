/*
 * An image laid out in a paragraph, keeping the data that decodes to its bitmap and the image kind
 * from its entry.
 */
package org.zenvovel.text.view;

import org.zenvovel.image.FileImage;
import org.zenvovel.image.ZLAndroidImageData;
import org.zenvovel.text.TextInterface;

public final class ImageElement extends Element {
	public final ZLAndroidImageData data;
	public final TextInterface.ImageEntry.Kind kind;

	ImageElement(FileImage image, ZLAndroidImageData data, TextInterface.ImageEntry.Kind kind) {
		this.data = data;
		this.kind = kind;
	}
}
