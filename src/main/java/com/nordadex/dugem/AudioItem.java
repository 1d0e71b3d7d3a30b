/*
 * A playlist track with its uri, texts, tags and a type of plain file or live stream, parcelable
 * so it can travel in intents and bundles. Its source kind comes from the uri alone: http or https
 * makes it remote, and anything else is a bundled asset. isSame compares tracks by uri only, while
 * equals also weighs title, description and type.
 */
package com.nordadex.dugem;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled file under the playlist folder in assets, a remote file or a
 * live stream.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * One shared instance that empty() returns; its fields are public and mutable, so writing one
	 * changes it for every caller.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * A bundled file: the uri names a file under the playlist folder in assets.
	 */
	public boolean isAsset() {
		return !isRemote();
	}

	public boolean isRemote() {
		if (uri == null) {
			return false;
		}
		String u = uri.toLowerCase();
		return u.startsWith("http://") || u.startsWith("https://");
	}

	public boolean isDownloadable() {
		// A remote live stream has no end, so only remote plain files qualify for download.
		return isRemote() && !type.isLiveStream();
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Unlike equals, titles and types are ignored: two items with the same uri but different
		// titles are the same track here.
		return a != null && b != null && ObjectUtils.equal(a.uri, b.uri);
	}

	/**
	 * The last path segment of the uri, e.g. "b.mp3" for "http://example.com/a/b.mp3"; "" when there
	 * is none.
	 */
	public static String getBaseName(String uri) {
		String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
		return name != null ? name : "";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// artist, album and year take no part in equals or hashCode, which keeps the two
		// consistent.
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode() {
		int h = uri != null ? uri.hashCode() : 0;
		h = 31 * h + (title != null ? title.hashCode() : 0);
		h = 31 * h + (description != null ? description.hashCode() : 0);
		return 31 * h + (type != null ? type.hashCode() : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The type travels as its name and createFromParcel reads it back with valueOf; the field
		// order here must match the read order there.
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so uri, title and description are read in
			// the order writeToParcel wrote them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = type != null ? Type.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
