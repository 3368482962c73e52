/*
 * Saves and restores the text widget's state through an Android Parcel: the book serialized to a
 * string, which content is selected, and positions in the main and secondary views. The
 * package-private constructor captures these from a live widget. writeToParcel and the private
 * Parcel constructor then have to write and read the same values in the same order. Secondary
 * values are stored only when main content is not selected, and positions travel as
 * "paragraph;element;char" strings.
 */
package org.zenvovel.text.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import org.zenvovel.book.Book;
import org.zenvovel.book.SerializerUtil;
import org.zenvovel.text.FixedPosition;
import org.zenvovel.text.Position;
import org.zenvovel.text.TextInterface;

public class TextWidgetState extends View.BaseSavedState {
	public final Book book;
	public final boolean isMainContentSelected;
	public final Position mainViewPosition;
	public final String secondaryModelId;
	public final Position secondaryViewPosition;

	/**
	 * Android rebuilds saved states through this public static CREATOR, which delegates to the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<TextWidgetState> CREATOR = new Parcelable.Creator<TextWidgetState>() {
		public TextWidgetState createFromParcel(Parcel in) {
			return new TextWidgetState(in);
		}

		public TextWidgetState[] newArray(int size) {
			return new TextWidgetState[size];
		}
	};

	TextWidgetState(Parcelable superState, TextWidget textWidget) {
		super(superState);
		this.book = textWidget.book();
		this.isMainContentSelected = textWidget.isMainContentSelected();
		this.mainViewPosition = textWidget.currentPosition(TextWidget.ContentType.main);
		final TextInterface.Model modelInterface = textWidget.secondaryView.getModel();
		this.secondaryModelId = modelInterface != null ? modelInterface.id : null;
		this.secondaryViewPosition = textWidget.currentPosition(TextWidget.ContentType.secondary);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(SerializerUtil.serialize(book));
		out.writeInt(isMainContentSelected ? 1 : 0);
		out.writeString(positionToString(mainViewPosition));
		// The reading constructor tests the same flag to decide whether these two strings follow,
		// so both sides must change together or every later read shifts.
		if (!isMainContentSelected) {
			out.writeString(secondaryModelId);
			out.writeString(positionToString(secondaryViewPosition));
		}
	}

	private TextWidgetState(Parcel in) {
		super(in);
		book = SerializerUtil.deserializeBook(in.readString());
		// Any positive value reads as true, matching the 1 written for true.
		isMainContentSelected = in.readInt() > 0;
		mainViewPosition = stringToPosition(in.readString());
		if (isMainContentSelected) {
			secondaryModelId = null;
			secondaryViewPosition = null;
		} else {
			secondaryModelId = in.readString();
			secondaryViewPosition = stringToPosition(in.readString());
		}
	}

	/**
	 * Positions (3, 0, 12) become "3;0;12"; a null position is written as a null string.
	 */
	private static String positionToString(Position position) {
		return position != null ?
			position.getParagraphIndex() + ";" +
			position.getElementIndex() + ";" +
			position.getCharIndex()
			: null;
	}

	private static Position stringToPosition(String position) {
		if (position == null) {
			return null;
		}
		// Input that does not split into three parts, or has a part that is not an integer, gives
		// null rather than an exception.
		final String[] parts = position.split(";");
		if (parts.length != 3) {
			return null;
		}
		try {
			return new FixedPosition(
				Integer.valueOf(parts[0]),
				Integer.valueOf(parts[1]),
				Integer.valueOf(parts[2])
			);
		} catch (NumberFormatException e) {
			return null;
		}
	}
};
