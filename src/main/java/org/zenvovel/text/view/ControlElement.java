package org.zenvovel.text.view;

/**
 * Opens or closes a run of the text kind Kind. Plain controls are shared per kind and direction.
 */
public class ControlElement extends Element {
	private static final ControlElement[] starts = new ControlElement[256];
	private static final ControlElement[] ends = new ControlElement[256];

	public final byte Kind;
	public final boolean IsStart;

	protected ControlElement(byte kind, boolean isStart) {
		Kind = kind;
		IsStart = isStart;
	}

	static synchronized ControlElement get(byte kind, boolean isStart) {
		final ControlElement[] array = isStart ? starts : ends;
		final int index = kind & 0xFF;
		if (array[index] == null) {
			array[index] = new ControlElement(kind, isStart);
		}
		return array[index];
	}
}
