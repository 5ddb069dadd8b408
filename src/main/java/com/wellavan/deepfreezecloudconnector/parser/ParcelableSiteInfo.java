/*
 * Wraps a SiteInfo so it can pass through an Android Parcel, handing both writing and reading to
 * SiteInfo, which must therefore keep the same field order on both sides.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableSiteInfo implements Parcelable {

	private SiteInfo mSiteInfo;

	public ParcelableSiteInfo(SiteInfo siteInfo) {
		mSiteInfo = siteInfo;
	}
	
	/**
	 * Used by CREATOR; reads the fields in the order SiteInfo.writeToParcel wrote them.
	 */
	private ParcelableSiteInfo(Parcel in) {
		mSiteInfo = new SiteInfo(in);
	}

	public SiteInfo getSiteInfo() {
		return mSiteInfo;
	}
	
	@Override
	public String toString() {
		return ((mSiteInfo != null) ? mSiteInfo.toString() : super.toString());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Requires a non-null SiteInfo; flags are ignored.
		mSiteInfo.writeToParcel(dest);
	}
	
	public static final Parcelable.Creator<ParcelableSiteInfo> CREATOR 
		= new Parcelable.Creator<ParcelableSiteInfo>() {
		
		@Override
		public ParcelableSiteInfo createFromParcel(Parcel source) {
			return new ParcelableSiteInfo(source);
		}
		
		@Override
		public ParcelableSiteInfo[] newArray(int size) {
			return new ParcelableSiteInfo[size];
		}
	};

}
