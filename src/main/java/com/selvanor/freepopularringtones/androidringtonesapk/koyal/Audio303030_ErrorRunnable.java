package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Shows the track info dialog with empty track details.
 */

final class Audio303030_ErrorRunnable implements Runnable {
	final Audio303030 outer;
	final AudioItem item;

	Audio303030_ErrorRunnable(Audio303030 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the InfoCallback path, except hideTrackInfoProgress runs before the info fields are
		// filled.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.hideTrackInfoProgress();
		outer.trackInfoDescription = item.description;
		// With no track info, these fields become empty strings so that the dialog still opens.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoTitle = item.title;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
