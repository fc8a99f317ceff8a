package com.fenrevel.videoeditingkit.mergevideo;

import com.fenrevel.videoeditingkit.services.ServiceVideoMerge;
import com.fenrevel.videoeditingkit.videotoaudioextractor.ActivitySelectedVideoList;

/** The list screen of "Audio from videos", exporting the parts joined into one video. */
public class ActivitySelectedVideoListMerge extends ActivitySelectedVideoList {
	@Override
	protected Class<?> exportService() {
		return ServiceVideoMerge.class;
	}
}
