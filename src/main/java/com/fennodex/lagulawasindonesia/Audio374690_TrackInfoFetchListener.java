/*
 * Callback that an AudioLoader fetch for one item reports to. A successful fetch goes straight to
 * the owner's showTrackInfo with the item it was built for. onError opens no dialog and shows
 * nothing.
 */
package com.fennodex.lagulawasindonesia;

final class Audio374690_TrackInfoFetchListener implements AudioLoader.FetchCallback
{
	final Audio374690 owner;
	
	Audio374690_TrackInfoFetchListener(Audio374690 _owner, AudioItem _audioItem)
	{
		owner = _owner;
		audioItem = _audioItem;
	};

	final AudioItem audioItem;
	@Override
	public final void onFetched(StreamInfo result)
	{
		owner.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Only codes -3 and -1 keep the message, in owner.lastBadHtml. Every other code is
		// dropped.
		switch (errorCode)
		{
			case -3:
			case -1:
				owner.lastBadHtml = message;
				break;
		}
	}
}
