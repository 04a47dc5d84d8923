/*
 * Callback that fills the player's track-info fields for one AudioItem and shows dialog 2 in place
 * of dialog 3. Title and description always come from the item. Album, artist and year come from
 * the TrackInfo, or become empty strings when it is null, and genre is always cleared.
 */
package com.mivorio.dev873048.app1064954;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1599571368_54759a08b0 player;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1599571368_54759a08b0 audioplayer_1599571368_54759a08b0, AudioItem audioitem) {
        player = audioplayer_1599571368_54759a08b0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        Audioplayer_1599571368_54759a08b0.access$5300(player);
        player.infoTitle = item.title;
        if (trackinfo != null) {
            player.infoAlbum = trackinfo.album;
            player.infoArtist = trackinfo.artist;
            player.infoYear = trackinfo.year;
        } else {
            player.infoAlbum = "";
            player.infoArtist = "";
            player.infoYear = "";
        }
        player.infoGenre = "";
        player.infoDescription = item.description;
        // access$5100 runs after every info field is set and before the showing flag is raised.
        Audioplayer_1599571368_54759a08b0.access$5100(player);
        player.showingTrackInfoDialog = true;
        Audioplayer_1599571368_54759a08b0.access$5500(player);
        player.showDialog(2);
    }
}
