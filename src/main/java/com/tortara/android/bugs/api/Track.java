package com.tortara.android.bugs.api;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Track implements Parcelable {
	public long mTrackID;
	public String mTrackTitle;
	public long mAlbumID;
	public String mAlbumTitle;
	public long mArtistID;
	public String mArtistNm;
	public int mDuration;
	public String mAlbumImageUrl;
	public String mAlbumSmallImageUrl;
	public int mIsAdult;
	public int mIsStreamingRights;
	
	public int mIsSave = 0;
	public int mMtype;
	public String mData = null;
	
	public String mJSON = null;
	
	public long mPlaylistId;
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here is the wire format: createFromParcel reads the same sixteen values in
		// exactly this sequence, so a field added or moved must change both places.
		dest.writeLong(mTrackID);
		dest.writeString(mTrackTitle);
		dest.writeLong(mAlbumID);
		dest.writeString(mAlbumTitle);
		dest.writeLong(mArtistID);
		dest.writeString(mArtistNm);
		dest.writeInt(mDuration);
		dest.writeString(mAlbumImageUrl);
		dest.writeString(mAlbumSmallImageUrl);
		dest.writeInt(mIsAdult);
		dest.writeInt(mIsStreamingRights);
		dest.writeInt(mIsSave);
		dest.writeInt(mMtype);
		dest.writeString(mData);
		dest.writeString(mJSON);
		dest.writeLong(mPlaylistId);
	}
	
	public Track(
			long track_id, 
			String track_title, 
			long album_id, 
			String album_title, 
			long artist_id, 
			String artist_nm,
			int duration,
			String album_image_url, 
			String album_small_image_url, 
			int is_adult, 
			int is_streaming_rights,
			int is_save,
			int mtype,
			String data
			) 
	{
		
		// 일부 파일의 경우 track_title이 file:// 로 시작하기 때문에 파일명으로 대체
		if (track_id < 0) {
			if (track_title.startsWith("file://") == true) {
				Uri uri = Uri.parse(track_title);
				track_title = uri.getLastPathSegment();
			}
		}
		
		mTrackID = track_id;
		mTrackTitle = track_title;
		mAlbumID = album_id;
		mAlbumTitle = album_title;
		mArtistID = artist_id;
		mArtistNm = artist_nm;
		mDuration = duration;
		mAlbumImageUrl = album_image_url;
		mAlbumSmallImageUrl = album_small_image_url;
		mIsAdult = is_adult;
		mIsStreamingRights = is_streaming_rights;
		mIsSave = is_save;
		mMtype = mtype;
		
		mData = data;
	}
	
	public Track(
			long track_id, 
			String track_title, 
			long album_id, 
			String album_title, 
			long artist_id, 
			String artist_nm,
			int duration,
			String album_image_url, 
			String album_small_image_url, 
			int is_adult, 
			int is_streaming_rights
			) 
	{
		this(track_id, track_title, album_id, album_title, artist_id, artist_nm, duration, album_image_url, album_small_image_url, is_adult, is_streaming_rights, 0, 0, null);
	}
	
	public Track(
			long track_id, 
			String track_title, 
			long album_id, 
			String album_title, 
			long artist_id, 
			String artist_nm,
			int duration,
			String album_image_url, 
			String data
			) 
	{
		// The one image URL fills both the large and small image fields; adult is set to 0 and
		// streaming rights to 1.
		this(track_id, track_title, album_id, album_title, artist_id, artist_nm, duration, album_image_url, album_image_url, 0, 1, 0, 0, data);
	}
	
	public Track(String data)
	{
		this(
				-1,
				data,
				-1,
				null,
				-1,
				null,
				-1,
				null,
				null,
				0,
				1,
				0,
				0,
				null
				);
	}
	
	/**
	 * Tracks match when both titles are non-null and equal and the mData values are equal or both
	 * null; a null title on either side gives false. Ids are compared only when this track's id is
	 * positive, so a track with id -1 matches any track with the same title and data, whatever
	 * that track's id.
	 */
	public boolean equals(Track obj) {
		if(obj==null)
			return false;
		if(obj==this)
			return true;
		if(obj.getClass()!=getClass())
			return false;

		if(mTrackID > 0 && mTrackID != obj.mTrackID)
			return false;
		
		if(mTrackTitle != null && obj.mTrackTitle != null)
		{
			if(!mTrackTitle.equals(obj.mTrackTitle))
				return false;
			// Together with the next check this requires mData to be equal or both null: if only
			// one side is null, one of the two checks fails.
			if(mData != null && !mData.equals(obj.mData))
				return false;
			if(obj.mData != null && !obj.mData.equals(mData))
				return false;
		}
		else
			return false;
		return true;		
	}
	
	public static final Parcelable.Creator<Track> CREATOR = new Creator<Track>() {
		
		@Override
		public Track[] newArray(int size) {
			return new Track[size];
		}
		
		@Override
		public Track createFromParcel(Parcel source) {
			long track_id = source.readLong();
			String track_title = source.readString();
			
			long album_id = source.readLong();
			String album_title = source.readString();
			
			long artist_id = source.readLong();
			String artist_nm = source.readString();
			
			int duration = source.readInt();
			
			String album_image_url = source.readString();
			String album_small_image_url = source.readString();
			
			int is_adult = source.readInt();
			int is_streaming_rights = source.readInt();
			int is_save = source.readInt();
			
			int mtype = source.readInt();
			String data = source.readString();
			
			String json = source.readString();
			
			long playlistid = source.readLong();
			
			Track track = new Track(
					track_id, 
					track_title, 
					album_id, 
					album_title, 
					artist_id, 
					artist_nm, 
					duration,
					album_image_url, 
					album_small_image_url,
					is_adult, 
					is_streaming_rights,
					is_save,
					mtype,
					data
					);
			
			track.mJSON = json;
			track.mPlaylistId = playlistid;
			
			
			
			return track;
		}
	};
}
