package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Shows the track info dialog with empty track details.
 */

final class Audio303030$18 implements Runnable {
	final Audio303030 outer;
	final AudioItem item;

	Audio303030$18(Audio303030 audio303030, AudioItem audioitem) {
		outer = audio303030;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Same as the InfoCallback path, except access$5300 runs before the info fields are
		// filled.
		outer.removeDialog(3);
		Audio303030.access$5100(outer);
		Audio303030.access$5300(outer);
		outer.infoLocation = item.location;
		// With no track info, these fields become empty strings so that the dialog still opens.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoTitle = item.title;
		Audio303030.access$4900(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
