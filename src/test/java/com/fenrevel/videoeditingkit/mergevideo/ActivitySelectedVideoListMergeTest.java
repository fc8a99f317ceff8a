/*
 * Drives a two-video merge through the selected-video list screen, with helpers shared with the
 * extractor test. It checks the output's length, its frame size and how it is listed afterwards.
 */
package com.fenrevel.videoeditingkit.mergevideo;

import static com.fenrevel.videoeditingkit.videotoaudioextractor.ActivitySelectedVideoListTest.add;
import static com.fenrevel.videoeditingkit.videotoaudioextractor.ActivitySelectedVideoListTest.export;
import static com.fenrevel.videoeditingkit.videotoaudioextractor.ActivitySelectedVideoListTest.listedIn;
import static com.fenrevel.videoeditingkit.videotoaudioextractor.ActivitySelectedVideoListTest.open;
import static com.fenrevel.videoeditingkit.videotoaudioextractor.ActivitySelectedVideoListTest.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.TestMedia;
import com.fenrevel.videoeditingkit.services.ServiceVideoMerge;
import com.fenrevel.videoeditingkit.videotoaudioextractor.ActivitySelectedVideoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelectedVideoListMergeTest {
	@Test
	public void twoVideosOfDifferentSizesMergeIntoOneOfTheFirstSize() throws Exception {
		// The first clip, 320 x 240 for 2 seconds, is the one whose size the merged file is
		// expected to keep.
		ActivitySelectedVideoList list = open(15, video("a.mp4", 320, 240, 2));
		add(list, video("b.mp4", 160, 120, 2));
		// The folder under Movies is where the merged file is expected to appear once
		// ServiceVideoMerge finishes.
		File out = export(list, ServiceVideoMerge.class, new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MOVIES), "CE_VideoEditor/MyMergeVideos"));
		// Two 2-second clips give about 4000 ms; the 200 ms margin allows for frame rounding at
		// the join.
		assertEquals(4000, TestMedia.durationMs(out), 200);
		assertArrayEquals(new int[]{320, 240}, TestMedia.size(out));
		// listedIn(R.id.btnSlowSpeed) is expected to return the merged file's name.
		assertEquals(out.getName(), listedIn(R.id.btnSlowSpeed));
	}
}
