/*
 * Wraps a TagItem so it can travel in a Parcel. Both writing and reading are delegated to TagItem,
 * so the field order is defined in one place.
 */
package com.wellavan.deepfreezecloudconnector.view;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableTagItem implements Parcelable {

	private TagItem mTagItem;

	public ParcelableTagItem(TagItem tagItem) {
		mTagItem = tagItem;
	}

	private ParcelableTagItem(Parcel in) {
		// Reads the fields back in the order TagItem.writeToParcel wrote them.
		mTagItem = new TagItem(in);
	}

	public TagItem getTagItem() {
		return mTagItem;
	}

	@Override
	public String toString() {
		return ((mTagItem != null) ? mTagItem.toString() : super.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Needs a non-null TagItem here; only toString falls back when it is null.
		mTagItem.writeToParcel(dest);
	}

	public static final Parcelable.Creator<ParcelableTagItem> CREATOR
		= new Parcelable.Creator<ParcelableTagItem>() {

		@Override
		public ParcelableTagItem createFromParcel(Parcel source) {
			return new ParcelableTagItem(source);
		}

		@Override
		public ParcelableTagItem[] newArray(int size) {
			return new ParcelableTagItem[size];
		}
	};

}
