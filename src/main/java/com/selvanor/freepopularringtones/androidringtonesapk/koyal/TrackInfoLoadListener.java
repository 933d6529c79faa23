package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Passes stream stats for one item back to the activity and records certain metadata lines.
 */
final class TrackInfoLoadListener implements MetadataTask.LoadListener
{
	final Audio303041 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio303041 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void onLoaded(StreamStats streamStats) 
    {
		audio.onTrackInfoLoaded(item, streamStats);			
	}

    @Override
	public final void onError(String response, int code)
	{
		// Codes -3 and -1 fall through to the same branch; every other code is ignored.
		switch (code)
		{
			case -3:
			
			case -1:
			
			audio.lastBadHtml = response;
			
			break;
			
			default:
		}		
	}

}
