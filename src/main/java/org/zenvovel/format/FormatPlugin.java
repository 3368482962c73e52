package org.zenvovel.format;

public abstract class FormatPlugin {
	/**
	 * The id of the file type this plugin reads, matched against FileType.Id ignoring case.
	 */
	public final String fileType;

	protected FormatPlugin(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * Lower values come first in the sorted plugin list.
	 */
	public abstract int priority();
}
