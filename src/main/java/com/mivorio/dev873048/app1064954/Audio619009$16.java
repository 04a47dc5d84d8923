package com.mivorio.dev873048.app1064954;

final class Audio619009$16
    implements Downloader.ResultListener
{
    final Audio619009 outer;
    final AudioItem item;

    Audio619009$16(Audio619009 page, AudioItem audioItem)
    {
        super();

        outer = page;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo audioResult)
    {
      outer.showTrackInfo(item, audioResult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
      // Only error codes -3 and -1 store the stream's URI in lastBadHtml. The info is shown
      // without stream details.
      if ((errorCode == -3) || (errorCode == -1))
        outer.lastBadHtml = item.uri;
      outer.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
