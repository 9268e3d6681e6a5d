package com.tortara.android.bugs.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

	/**
	 * A Track written to a Parcel and read back through CREATOR must keep every field, including
	 * the two set after construction.
	 */
	@Test
	public void survivesParcel() {
		Track t = new Track(7, "Title", 8, "Album", 9, "Artist", 180, "http://i/big", "http://i/small", 1, 0, 1, 2, "data");
		t.mJSON = "{\"a\":1}";
		t.mPlaylistId = 42;
		Parcel p = Parcel.obtain();
		t.writeToParcel(p, 0);
		// Rewind before reading, or the read starts where the writing ended.
		p.setDataPosition(0);
		Track r = Track.CREATOR.createFromParcel(p);
		p.recycle();
		// The boxed types must match the fields: the ids and the playlist id compare as Long, and
		// the other numbers as Integer.
		assertEquals(Arrays.<Object>asList(7L, "Title", 8L, "Album", 9L, "Artist", 180, "http://i/big", "http://i/small", 1, 0, 1, 2, "data", "{\"a\":1}", 42L),
				Arrays.<Object>asList(r.mTrackID, r.mTrackTitle, r.mAlbumID, r.mAlbumTitle, r.mArtistID, r.mArtistNm, r.mDuration, r.mAlbumImageUrl,
						r.mAlbumSmallImageUrl, r.mIsAdult, r.mIsStreamingRights, r.mIsSave, r.mMtype, r.mData, r.mJSON, r.mPlaylistId));
	}

	@Test
	public void equalityAndFileTitleRules() {
		// an id above zero must match
		assertFalse(new Track(1, "A", 0, null, 0, null, 0, null, null).equals(new Track(2, "A", 0, null, 0, null, 0, null, null)));
		// an id of zero or below compares by title and data
		assertTrue(new Track(0, "A", 0, null, 0, null, 0, null, "d").equals(new Track(5, "A", 0, null, 0, null, 0, null, "d")));
		assertFalse(new Track(0, "A", 0, null, 0, null, 0, null, "d").equals(new Track(5, "B", 0, null, 0, null, 0, null, "d")));
		// data must match both ways
		assertFalse(new Track(0, "A", 0, null, 0, null, 0, null, null).equals(new Track(0, "A", 0, null, 0, null, 0, null, "d")));
		assertFalse(new Track(0, "A", 0, null, 0, null, 0, null, "d").equals(new Track(0, "A", 0, null, 0, null, 0, null, null)));
		// a null title is never equal, not even to a track with the same fields
		assertFalse(new Track(3, null, 0, null, 0, null, 0, null, null).equals(new Track(3, null, 0, null, 0, null, 0, null, null)));

		// a negative id with a file:// title takes the decoded last path segment
		assertEquals("내 노래 1.mp3", new Track("file:///sdcard/Music/%EB%82%B4%20%EB%85%B8%EB%9E%98%201.mp3").mTrackTitle);
		// the segment comes decoded: a plus sign or a percent sign in it stays
		assertEquals("1+1 100%.mp3", new Track("file:///sdcard/1+1%20100%25.mp3").mTrackTitle);
		assertEquals("file:///sdcard/a.mp3", new Track(3, "file:///sdcard/a.mp3", 0, null, 0, null, 0, null, null).mTrackTitle);
	}
}
