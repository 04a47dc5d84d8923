package com.mivorio.dev873048.app1064954;

final class Audio619009$16
    implements Downloader.ResultListener
{
    final Audio619009 outer;
    final AudioItem item;

    Audio619009$16(Audio619009 paramAudio, AudioItem paramAudioItem)
    {
        super();

        outer = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo audioResult)
    {
      outer.showTrackInfo(item, audioResult);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
      // Only error codes -3 and -1 store the stream's URI in lastBadHtml. The info is shown
      // without stream details.
      if ((paramInt == -3) || (paramInt == -1))
        outer.lastBadHtml = item.uri;
      outer.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
