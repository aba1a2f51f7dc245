/*
 * Builds grouped, sorted lists of audio tracks from the MediaStore for browser screens.
 * queryArtistMap runs one track query filtered and ordered by a list_ver mode, and folds each row
 * into a track inside an album inside a group entry. The group key is an artist id, an album
 * artist, a composer, a genre id or one fixed key. It then flattens each group's album map into a
 * list and fills in names, track counts and latest add dates. loadArtists turns that map into a
 * list and passes it to sortArtists, which reorders groups and then each group's albums by
 * integers read from shared preferences. loadArtistsAsync runs loadArtists in a BackgroundTask
 * kept in the static loadTask, so each new load cancels the one before it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore.Audio.AudioColumns;
import android.text.TextUtils;

import com.selneria.jetaudio.AlbumBrowserActivity;
import com.selneria.jetaudio.ArtistBrowserActivity;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.TrackBrowserActivity;
import com.selneria.jetaudio.ui_component.kprogresshud.ProgressHud;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from loadTask; every method is static and takes list_ver as the mode selector
 * (0, 1, 2, 3, 4, 10 or 11), which must match across the query, sort and preference-key calls.
 */
public class MediaListLoader {

    /**
     * Only one load runs at a time: loadArtistsAsync cancels whatever task is stored here before
     * replacing it, and cancelLoad acts on it from outside.
     */
    public static BackgroundTask<String, Integer, Void> loadTask = null;

    // Artists/albums/tracks listed directly from the MediaStore
    public static class ArtistEntry
    {
        public boolean Checked = false;
        public String Name = "";
        /**
         * Computed only by the post-pass in queryArtistMap as the sum of Tracks.size() over
         * Albums; it stays 0 until then, and getTrackIds sizes its array from it.
         */
        public int TrackCount = 0;
        /**
         * Set on every row of the group, so it holds the value from the group's last row: the
         * genre id for list_ver 10 and 11, otherwise that row's artist id.
         */
        public long entityId = -1;
        /**
         * Largest DateAdded of the group's albums, filled by the post-pass; it stays 0 when the
         * query ran with a null prefix, because track add dates are then never read.
         */
        public long LatestDateAdded = 0;
        /**
         * Lookup used only while rows are being folded in, so a repeated album id reuses one
         * AlbumEntry; queryArtistMap copies its values into Albums and then sets this to null, so
         * getAlbum and putAlbum must not be called on returned entries.
         */
        public LinkedHashMap<Long, AlbumEntry> AlbumsById = new LinkedHashMap<Long, AlbumEntry>();
        /**
         * Empty until the post-pass fills it in the map's insertion order (first row seen per
         * album); sortAlbums later reorders it in place.
         */
        public ArrayList<AlbumEntry> Albums = new ArrayList<AlbumEntry>();
        public ArtistEntry()
        {
        }
        public final AlbumEntry getAlbum(long albumId)
        {
            AlbumEntry a = AlbumsById.get(albumId);
            return a;
        }
        public final void putAlbum(long albumId, AlbumEntry album)
        {
            AlbumsById.put(albumId, album);
        }
        /**
         * Static wrappers over getAlbum and putAlbum that the row loop in queryArtistMap uses;
         * they depend on AlbumsById still being present.
         */
        public static AlbumEntry findAlbum(ArtistEntry artistinfo, long albumId)
        {
            AlbumEntry a = artistinfo.getAlbum(albumId);
            return a;
        }
        public static void addAlbum(ArtistEntry artistinfo, long albumId, AlbumEntry album)
        {
            artistinfo.putAlbum(albumId, album);
        }

        /**
         * Joins the first cnt album ids in list order, each followed by a comma; for ids 5, 9, 12
         * and cnt 2 the result is "5,9,". The check runs after the append, so cnt of 0 or less
         * still yields one id, and an empty album list yields an empty string.
         */
        public String buildIdList(int cnt){
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for(AlbumEntry a: Albums){
                sb.append(a.albumId);
                sb.append(",");
                i++;
                if(i >= cnt) break;
            }
            return sb.toString();
        }
        /**
         * Walks albums then tracks in list order and relies on TrackCount equalling the real
         * number of tracks; if TrackCount is smaller, the index runs past the array, the exception
         * is logged and null is returned.
         */
        public long[] getTrackIds()
        {
            int trackIndex;
            try {
                long[] trackIds = new long[TrackCount];
                trackIndex = 0;
                for(AlbumEntry a : Albums)
                {
                    for(TrackEntry t : a.Tracks) {
                        trackIds[trackIndex] = t.trackId;
                        trackIndex++;
                    }
                }
                return trackIds;
            }catch(Exception e){
                Logger.error(e.toString());
            }
            return null;
        }

        /**
         * Same album-then-track order as getTrackIds, but the list grows as needed, so it does not
         * depend on TrackCount; only the id, DataPath and displayName of each track are passed on.
         */
        public ArrayList<MediaItem> getTrackInfos()
        {
            try {
                ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                for(AlbumEntry a : Albums)
                {
                    for(TrackEntry t : a.Tracks) {
                        items.add(new MediaItem(t.trackId, t.DataPath, t.displayName));
                    }
                }
                return items;
            }catch(Exception e){
                Logger.error(e.toString());
            }
            return null;
        }
    }
    
    /**
     * One album within a group; the same album id under two different group keys becomes two
     * separate AlbumEntry objects, each holding only that group's tracks.
     */
    public static class AlbumEntry
    {
        public long albumId = -1;

        public String AlbumName = "";

        public String ArtistName = "";

        /**
         * Filled from the first row with a non-empty album artist; the post-pass in queryArtistMap
         * then copies it over ArtistName whenever it is non-empty.
         */
        public String AlbumArtist = "";

        /**
         * Folded across rows: the first row's year is taken while Year is 0, and after that the
         * minimum is kept, so track years 2001 then 1999 give 1999.
         */
        public int Year = 0;

        public ArrayList<TrackEntry> Tracks = new ArrayList<TrackEntry>();

        /**
         * Running sum of each added track's Duration as stored, so it counts only tracks that went
         * through storeTrack.
         */
        public long TotalDuration = 0;

        public String Genre = "";

        /**
         * Maximum of the add dates of the album's tracks, updated per row in queryArtistMap.
         */
        public long DateAdded = 0;

        /**
         * A null album name leaves AlbumName as the empty string, so the comparators and display
         * code never see null here.
         */
        public AlbumEntry(long albumId, String albumName) {
            this.albumId = albumId;
            if(albumName != null) {
                AlbumName = albumName;
            }
        }
        public static void addTrack(AlbumEntry a, TrackEntry t)
        {
            a.storeTrack(t);
        }
        /**
         * Keeps Tracks and TotalDuration in step; adding to Tracks directly would leave the total
         * out of date.
         */
        public final void storeTrack(TrackEntry t)
        {
            this.Tracks.add(t);
            TotalDuration += t.Duration;
        }
        /**
         * Copies the track ids in Tracks order; the array is sized from Tracks itself, so its
         * length always matches.
         */
        public long[] getTrackIds()
        {
            int trackIndex;
            try {
                long[] trackIds = new long[Tracks.size()];
                trackIndex = 0;
                for(TrackEntry t : Tracks)
                {
                    trackIds[trackIndex] = t.trackId;
                    trackIndex++;
                }
                return trackIds;
            }catch(Exception e){
                Logger.error(e.toString());
            }
            return null;
        }

        public ArrayList<MediaItem> getTrackInfos()
        {
            try {
                ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                for(TrackEntry t : Tracks)
                {
                    items.add(new MediaItem(t.trackId, t.DataPath, t.displayName));
                }
                return items;
            }catch(Exception e){
                Logger.error(e.toString());
            }
            return null;
        }
    }
    /**
     * One MediaStore audio row; only the ids, DataPath and displayName are always set, and the
     * descriptive fields are filled only when queryArtistMap ran with a non-null prefix.
     */
    public static class TrackEntry
    {
        public boolean flagged = false;

        public long artistId;
        public long albumId;
        public long trackId;

        public String title;
        public String displayName;
        public String DataPath;
        public String artistName;
        public String albumName;
        public long   DateAdded = 0;
        /**
         * Stays -1 unless the query had a non-null prefix, and storeTrack adds it to the album's
         * TotalDuration as it is.
         */
        public int    Duration = -1;
        public int    TrackNumber = 0;
        public String genreName;

        public TrackEntry(long artistId, long albumId, long trackId) {
            this.artistId = artistId;
            this.albumId = albumId;
            this.trackId = trackId;
        }
    }

    /**
     * cancel(true) is passed so a running task may be interrupted as well; with no task stored yet
     * this does nothing.
     */
    public static void cancelLoad(){
        if(loadTask != null)
            loadTask.cancel(true);
    }

    public interface ResultCallback{
        public void onLoaded(ArrayList<MediaListLoader.ArtistEntry> artists);
    }

    /**
     * Cancels any earlier load, shows a spinner while loadArtists runs inside a BackgroundTask,
     * then gives the result to the callback; any exception while setting this up is printed and no
     * callback follows.
     */
    public static void loadArtistsAsync(final Context context, final int list_ver, final String prefix, final WhereClause whereClause, final ResultCallback callback){
        try {
            // Runs before the new task is stored, so the cancel reaches only the earlier load and
            // never this one.
            cancelLoad();
            final ProgressHud progress = ProgressHud.create(context)
                    .setStyle(ProgressHud.Style.SPIN_INDETERMINATE)
                    .setAnimationSpeed(2)
                    .setGraceTime(500)
                    .setMinShowTime(300)
                    .setDimAmount(0.2f);
                // doInBackground leaves its result in the task's artists field, and onPostExecute
                // reads it from there, so the two steps share that field and nothing else.
                loadTask = new BackgroundTask<String,Integer,Void>(){

                    ArrayList<ArtistEntry> artists = null;
                    @Override
                    public void onCancelled() {
                        super.onCancelled();
                        progress.dismiss();
                    }

                    @Override
                    public void onPreExecute() {
                        super.onPreExecute();
                        progress.show();
                    }

                    @Override
                    public Void doInBackground(String... strings) {
                        artists = loadArtists(context, list_ver, prefix, whereClause);
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // The callback runs before the spinner is dismissed; a null callback still
                        // lets the load run and the spinner close.
                        if(callback != null) callback.onLoaded(artists);
                        progress.dismiss();
                    }
                };
                // The String parameters are unused by doInBackground, so an empty array is passed.
                loadTask.execute(new String[0]);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns group keys mapped to entries in first-seen row order. The prefix means an artist id
     * for list_ver 0, an album id for 1 and 4, a LIKE pattern for 2 and 3 and a genre id for 10
     * and 11. A non-numeric prefix in an id mode makes the query fail, and an empty map comes
     * back. A null prefix also means tracks keep only their ids, path and display name.
     */
    public static LinkedHashMap<String, ArtistEntry>  queryArtistMap(Context context, final int list_ver, final String prefix, WhereClause whereextra)
    {
        LinkedHashMap<String, ArtistEntry> artistmap = new LinkedHashMap<String, ArtistEntry>();
        try {
            Logger.startTiming();
            String[] required_props = new String[]{
                    AudioColumns._ID,
                    AudioColumns.TITLE, AudioColumns.ARTIST, AudioColumns.ALBUM,
                    AudioColumns.ARTIST_ID, AudioColumns.ALBUM_ID,
                    AudioColumns.YEAR, AudioColumns.DURATION, AudioColumns.TRACK,
                    AudioColumns.DATA, AudioColumns.DISPLAY_NAME, AudioColumns.DATE_ADDED,
                    AudioColumns.COMPOSER, AudioColumns.ALBUM_ARTIST,
            };

            // The genre columns are requested only when the feature flag allows it; otherwise
            // getColumnIndex returns -1 for them below and every genre value stays null.
            if (FeatureFlags.supportsGenre()){
                List<String> props = new ArrayList<>(Arrays.asList(required_props));
                props.add(AudioColumns.GENRE);
                props.add(AudioColumns.GENRE_ID);
                required_props = props.toArray(new String[props.size()]);
            }

            Cursor c = null;
            try {
                // Build sort expression
                String sort_expr = MediaListLoader.buildSortOrder(context, list_ver);

                long artposition = -1;
                long albposition = -1;

                // Conditions and bound arguments are added in step, so each "?" lines up with the
                // prefix argument added right after it.
                WhereClause whereClause = new WhereClause();
                // For artist and album ids the prefix is not put in the selection but passed as
                // artposition or albposition to queryTracksFull.
                if (list_ver == 0) {
                    if (prefix != null)
                        artposition = Long.valueOf(prefix).longValue();
                } else if (list_ver == 1) {
                    if (prefix != null)
                        albposition = Long.valueOf(prefix).longValue();
                }else if(list_ver == 2){
                    whereClause.addCondition("album_artist != ''");
                    if (prefix != null) {
                        whereClause.addCondition("album_artist LIKE ?");
                        whereClause.addArg(prefix);
                    }
                }else if(list_ver == 3){
                    whereClause.addCondition("composer != ''");
                    if (prefix != null) {
                        whereClause.addCondition("composer LIKE ?");
                        whereClause.addArg(prefix);
                    }
                }else if(list_ver == 4){
                    whereClause.addCondition("compilation = 1");
                    if (prefix != null)
                        albposition = Long.valueOf(prefix).longValue();
                }else if (list_ver == 10 || list_ver == 11) {
                    if (prefix != null) {
                        // Only a numeric id goes into the selection
                        whereClause.addCondition("genre_id" + " = " + Long.valueOf(prefix).longValue());
                    }
                }

                // Caller-supplied conditions are appended after the mode's own, so both sets of
                // conditions apply.
                if(whereextra != null){
                    whereClause.append(whereextra);
                }
                c = TrackBrowserActivity.queryTracksFull(context, required_props, artposition, albposition, sort_expr, false, null, whereClause);
            } catch (Exception e) {
                Logger.error(e.toString());
            }
            if (c != null) {
                try {
                    int count = c.getCount();
                    if (count > 0) {
                        ArrayList<TrackEntry> mediatracks = new ArrayList<TrackEntry>();
                        final int idIdx = c.getColumnIndexOrThrow(AudioColumns._ID);
                        final int artistIdIdx = c.getColumnIndexOrThrow(AudioColumns.ARTIST_ID);
                        final int albumIdIdx = c.getColumnIndexOrThrow(AudioColumns.ALBUM_ID);
                        final int titleIdx = c.getColumnIndexOrThrow(AudioColumns.TITLE);
                        final int artistIdx = c.getColumnIndexOrThrow(AudioColumns.ARTIST);
                        final int albumIdx = c.getColumnIndexOrThrow(AudioColumns.ALBUM);
                        final int yearIdx = c.getColumnIndexOrThrow(AudioColumns.YEAR);
                        final int durationIdx = c.getColumnIndexOrThrow(AudioColumns.DURATION);
                        final int trackIdx = c.getColumnIndexOrThrow(AudioColumns.TRACK);
                        final int dataIdx = c.getColumnIndexOrThrow(AudioColumns.DATA);
                        final int dispnameIdx = c.getColumnIndexOrThrow(AudioColumns.DISPLAY_NAME);
                        final int dateaddedIdx = c.getColumnIndexOrThrow(AudioColumns.DATE_ADDED);

                        // getColumnIndex rather than getColumnIndexOrThrow, because these two
                        // columns are only present when genre support added them.
                        final int genreidIdx = c.getColumnIndex(AudioColumns.GENRE_ID);
                        final int genreIdx = c.getColumnIndex(AudioColumns.GENRE);
                        final int composerIdx = c.getColumnIndexOrThrow(AudioColumns.COMPOSER);
                        final int albumArtistIdx = c.getColumnIndexOrThrow(AudioColumns.ALBUM_ARTIST);
                        String title = "";
                        String artist = "";
                        String album = "";
                        long artistId = -1;
                        String albumArtist = "";
                        String genre = "";
                        String entityId = "";
                        long albumId = -1;
                        long trackId = -1;
                        int year = 0;
                        // The cursor is moved by hand once per iteration, so the loop count and
                        // the moveToNext call at the bottom must stay in step.
                        c.moveToFirst();
                        for (int idx = 0; idx < c.getCount(); idx++) {
                            // The group key decides which entry a row joins: list_ver 1 puts every
                            // row in one "albums" entry, 4 puts every row in one "compilation"
                            // entry, and 10 and 11 fall back to one "genre_track" entry when the
                            // genre id column is absent.
                            String groupid = "";
                            if(list_ver == 0){ // Artists
                                groupid = c.getString(artistIdIdx);
                            }else if(list_ver == 1){ // Albums
                                groupid = "albums";
                            }else if(list_ver == 2){ // Album Artists
                                groupid = TextHelper.trimOrNull(c.getString(albumArtistIdx));
                            }else if(list_ver == 3){ // Composers
                                groupid = TextHelper.trimOrNull(c.getString(composerIdx));
                            }else if(list_ver == 4) { // Compilations
                                groupid = "compilation";
                            }else if(list_ver == 10 || list_ver == 11) { // Genres
                                if(genreidIdx >= 0){
                                    groupid = c.getString(genreidIdx);
                                }else{
                                    groupid = "genre_track";
                                }
                            }

                            // Rows without a group key, such as tracks with no album artist in
                            // list_ver 2, are logged by path and left out of every entry.
                            if(TextUtils.isEmpty(groupid)){
                                Logger.log("EXTMETA: SKIP: " + c.getString(dataIdx));
                            }else{
                                // Lower-casing merges names that differ only in case, so "Beatles"
                                // and "beatles" share one entry whose Name comes from the rows.
                                groupid = groupid.toLowerCase();
                                FeatureFlags.isDebug();

                                ArtistEntry artistinfo = artistmap.get(groupid);
                                if(artistinfo == null){
                                    artistinfo = new ArtistEntry();
                                }

                                artist = TextHelper.trimOrNull(c.getString(artistIdx));
                                album = TextHelper.trimOrNull(c.getString(albumIdx));
                                albumArtist = TextHelper.trimOrNull(c.getString(albumArtistIdx));
                                final int genrecolIdx = genreIdx;
                                genre = genrecolIdx >= 0 ? TextHelper.trimOrNull(c.getString(genrecolIdx)) : null;
                                albumId = c.getLong(albumIdIdx);
                                // Looks up the album only within this group, so the same album id
                                // under another key gets its own AlbumEntry.
                                AlbumEntry albuminfo = ArtistEntry.findAlbum(artistinfo, albumId);
                                if (albuminfo == null) {
                                    albuminfo = new AlbumEntry(albumId, album);
                                }
                                artistId = c.getLong(artistIdIdx);
                                title = TextHelper.trimOrNull(c.getString(titleIdx));
                                trackId = c.getLong(idIdx);
                                TrackEntry trackinfo = new TrackEntry(artistId, albumId, trackId);
                                // With a prefix the list shows one entity, so every descriptive
                                // field is read; without one only the path and display name are
                                // kept, and Duration, DateAdded and TrackNumber keep their
                                // defaults.
                                if(prefix != null) {
                                    trackinfo.title = title;
                                    trackinfo.artistName = artist;
                                    trackinfo.albumName = album;
                                    trackinfo.Duration = c.getInt(durationIdx);
                                    trackinfo.TrackNumber = c.getInt(trackIdx);
                                    trackinfo.DataPath = c.getString(dataIdx);
                                    trackinfo.displayName = c.getString(dispnameIdx);
                                    trackinfo.DateAdded = c.getLong(dateaddedIdx);
                                    trackinfo.genreName = genre;
                                }else {
                                    trackinfo.DataPath = c.getString(dataIdx);
                                    trackinfo.displayName = c.getString(dispnameIdx);
                                }

                                // Adds the track and its duration; this must happen before the
                                // album DateAdded fold below, which reads the track's date.
                                AlbumEntry.addTrack(albuminfo, trackinfo);

                                // Genre, ArtistName and AlbumArtist are each taken from the first
                                // row that supplies a non-empty value, and later rows never
                                // overwrite them.
                                if(TextUtils.isEmpty(albuminfo.Genre)) {
                                    albuminfo.Genre = genre;
                                }

                                if(TextUtils.isEmpty(albuminfo.ArtistName)) {
                                    albuminfo.ArtistName = artist;
                                }

                                if(TextUtils.isEmpty(albuminfo.AlbumArtist)) {
                                    albuminfo.AlbumArtist = albumArtist;
                                }

                                // Example: years 2001, 0 and then 1998 give 2001, then min 0, then
                                // 1998, because a Year of 0 takes the next row's value again.
                                year = c.getInt(yearIdx);
                                if(albuminfo.Year == 0){
                                    albuminfo.Year = year;
                                }else if(albuminfo.Year > 0){
                                    albuminfo.Year = Math.min(albuminfo.Year, year);
                                }

                                albuminfo.DateAdded = Math.max(albuminfo.DateAdded, trackinfo.DateAdded);

                                // Puts the album and the group back on every row, which is what
                                // stores them the first time; later puts replace the same objects
                                // with themselves.
                                ArtistEntry.addAlbum(artistinfo, albumId, albuminfo);

                                // Composer and artist modes take their display name from the rows
                                // here, where the last non-empty value wins; other modes are named
                                // in the pass after the scan.
                                if(list_ver == 3){
                                    entityId = TextHelper.trimOrNull(c.getString(composerIdx));
                                    if(!TextUtils.isEmpty(entityId)) {
                                        artistinfo.Name = entityId;
                                    }

                                }else if(list_ver == 0){
                                    if(!TextUtils.isEmpty(artist)) {
                                        artistinfo.Name = artist;
                                    }
                                }

                                // For genre modes getLong reads the genre id column, which exists
                                // only when genre support added it.
                                if(list_ver == 10 || list_ver == 11){
                                    artistinfo.entityId = c.getLong(genreidIdx);
                                }else{
                                    artistinfo.entityId = artistId;
                                }

                                artistmap.put(groupid, artistinfo);
                            }
                            c.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    Logger.error("EXTMETA: " + e.toString());
                    // A failure mid-scan returns the partly built map at once, skipping the pass
                    // below, so its entries keep their albums only in AlbumsById, with Albums
                    // empty and TrackCount 0.
                    return artistmap;
                } finally {
                    // Closes the cursor on every path out of the scan, including the early return
                    // above.
                    c.close();
                }
            }

            // We need to update some description for album-only, artist-only list
            for (Map.Entry<String, ArtistEntry> entry : artistmap.entrySet()) {
                // Runs once per group after all rows are in, turning the album map into the Albums
                // list and deriving the counts and names that sorting and display read.
                ArtistEntry artist = entry.getValue();
                artist.TrackCount = 0;
                artist.Albums = new ArrayList<AlbumEntry>(artist.AlbumsById.values());
                // Dropping the map here means findAlbum, getAlbum and putAlbum can no longer be
                // used on returned entries.
                artist.AlbumsById = null;

                for(AlbumEntry a: artist.Albums){
                    artist.TrackCount += a.Tracks.size();
                    // The album artist, when present, replaces the album's track artist, so
                    // sorting and display by artist use the album artist.
                    if(!TextUtils.isEmpty(a.AlbumArtist)){
                        a.ArtistName = a.AlbumArtist;
                    }

                    artist.LatestDateAdded = Math.max(artist.LatestDateAdded, a.DateAdded);

                   // For album, album-artist and compilation modes each album with an album artist
                   // overwrites Name, so the last such album in map order decides it; genre modes
                   // do the same with the album genre.
                   if (list_ver == 1 || list_ver == 2 || list_ver == 4) {
                       if (!TextUtils.isEmpty(a.AlbumArtist)) {
                            artist.Name = a.AlbumArtist;
                        }

                   }else if(list_ver == 10 || list_ver == 11){
                       if (!TextUtils.isEmpty(a.Genre)) {
                           artist.Name = a.Genre;
                       }
                   }

                    // Fallback for any mode that still has no Name; it uses ArtistName, which by
                    // now already holds the album artist when one exists.
                    if(TextUtils.isEmpty(artist.Name)){
                        if (!TextUtils.isEmpty(a.ArtistName)) {
                            artist.Name = a.ArtistName;
                        }
                    }
                }
            }

            Logger.endTiming("initArtistList");
        }catch(Exception e){
            Logger.error( "EXTMETA: " + e.toString());
        }
        return artistmap;
    }

    /**
     * Returns an ORDER BY text in three parts: an optional artist or genre key, then album name
     * ascending, then a clause from TrackBrowserActivity. For list_ver 0 with stored values 0 and
     * 1 it begins "artist COLLATE UNICODE DESC, album COLLATE UNICODE ASC, ".
     */
    public static String buildSortOrder(Context context, final int list_ver){
        // Default tail used only for modes not listed below; every listed mode replaces it with
        // the album or genre clause.
        String sort_expr = TrackBrowserActivity.buildSortClause(4, 0);

        String subsort_expr = "";
        SharedPreferences getter = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
        if(list_ver == 0) {
            int sort_order = getter.getInt(getArtistPrefKey(list_ver), 0);
            int sort_order2 = getter.getInt(getArtistOrderPrefKey(list_ver), 0);
            // Descending only in this one case, where the name sort key is 0 and the order value
            // is 1; any other stored pair sorts artists ascending.
            subsort_expr = (sort_order == 0 && sort_order2 == 1) ?
                    AudioColumns.ARTIST + " COLLATE UNICODE DESC"
                    : AudioColumns.ARTIST + " COLLATE UNICODE ASC";
        }else if(list_ver == 10 || list_ver == 11){
            subsort_expr = AudioColumns.GENRE + " COLLATE UNICODE ASC";
        }

        if(list_ver == 0 || list_ver == 1 || list_ver == 2 || list_ver == 3 || list_ver == 4 || list_ver == 11){
            sort_expr = TrackBrowserActivity.getAlbumSortClause(context);

        }else if(list_ver == 10){
            sort_expr = TrackBrowserActivity.getGenreSortClause(context);
        }

        // The ", " separator is added only when an artist or genre key comes first, so modes
        // without one start directly with the album name.
        if(!TextUtils.isEmpty(subsort_expr)) subsort_expr += ", ";
        subsort_expr += AudioColumns.ALBUM + " COLLATE UNICODE ASC";
        subsort_expr += ", ";
        subsort_expr += sort_expr;
        return subsort_expr;
    }

    /**
     * Reorders the groups in place by the stored sort key, then sorts the albums of every group;
     * mode 2, mode 3 or a non-zero key triggers the group sort. Otherwise groups keep the order of
     * the query.
     */
    public static void sortArtists(final Context context, final int list_ver, String prefix, ArrayList<ArtistEntry> artistinfos)
    {
        SharedPreferences getter = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
        int ordering = getter.getInt(getArtistPrefKey(list_ver), 0);
        // c is +1 when the stored order value is 0 and -1 for any other value, and it flips only
        // the main comparison; name tie-breaks below stay ascending.
        int   sort_order = getter.getInt(getArtistOrderPrefKey(list_ver), 0) == 0 ? 1 : -1;
        final int c = sort_order;
        final int sortKey = ordering;
        final int filter = list_ver;
        final Collator collator = MediaActions.getCollator();
        if(ordering != 0 || filter == 2 || filter == 3) {
            try {
                Collections.sort(artistinfos, new Comparator<ArtistEntry>() {
                    @Override
                    public int compare(ArtistEntry opt1, ArtistEntry opt2) {
                        int cmpValue = 0;
                        try {
                            // Keys: 0 by name, 1 by album count then track count, 2 by track count
                            // then album count, 3 by latest add date; any other key leaves
                            // cmpValue 0, so the stable sort keeps query order.
                            switch (sortKey) {
                                case 0: { // Name
                                    cmpValue = TextHelper.compareStrings(opt1.Name, opt2.Name, collator) * c;
                                }
                                break;
                                case 1: { // Albums
                                    // Example: with c = -1, groups with 5 and 3 albums give (5 -
                                    // 3) * -1 = -2, so the larger group comes first.
                                    cmpValue = (opt1.Albums.size() - opt2.Albums.size()) * c;
                                    if(cmpValue == 0){
                                        cmpValue = (opt1.TrackCount - opt2.TrackCount) * c;
                                    }
                                    if(cmpValue == 0) {
                                        cmpValue = TextHelper.compareStrings(opt1.Name, opt2.Name, collator);
                                    }
                                }
                                break;
                                case 2: { // Tracks
                                    cmpValue = (opt1.TrackCount - opt2.TrackCount) * c;
                                    if(cmpValue == 0){
                                        cmpValue = (opt1.Albums.size() - opt2.Albums.size()) * c;
                                    }
                                    if(cmpValue == 0) {
                                        cmpValue = TextHelper.compareStrings(opt1.Name, opt2.Name, collator);
                                    }
                                }
                                break;
                                case 3: { // date added
                                    cmpValue = (int) (opt1.LatestDateAdded - opt2.LatestDateAdded) * c;
                                    if(cmpValue == 0){
                                        cmpValue = TextHelper.compareStrings(opt1.Name, opt2.Name, collator);
                                    }
                                }
                                break;
                            }
                        }catch(Exception e){
                            Logger.error( "EXTMETA: " + e.toString());
                        }
                        return cmpValue;
                    }
                });

            }catch(Exception e){
                Logger.error( "SORT: " + e.toString());
            }
        }

        // Sort albums
        for(ArtistEntry a : artistinfos){
            // Runs for every group, whether or not the groups themselves were sorted.
            sortAlbums(context, list_ver, prefix, a);
        }
    }

    /**
     * Maps the list mode to the album sort-key name; 10 and 11 share one key, and any other mode
     * gets null.
     */
    public static String getAlbumPrefKey(final int list_ver)
    {
        String preferenceKey = null;
        if (list_ver == 0) {
            preferenceKey = AlbumBrowserActivity.sortModePrefKeyFor(10);
        } else if (list_ver == 1) {
            preferenceKey = AlbumBrowserActivity.sortModePrefKeyFor(0);
        } else if (list_ver == 2) {
            preferenceKey = AlbumBrowserActivity.sortModePrefKeyFor(11);
        } else if (list_ver == 3) {
            preferenceKey = AlbumBrowserActivity.sortModePrefKeyFor(12);
        } else if (list_ver == 4) {
            preferenceKey = AlbumBrowserActivity.sortModePrefKeyFor(1);
        } else if (list_ver == 10) {
            preferenceKey = AlbumBrowserActivity.sortModePrefKeyFor(13);
        }else if (list_ver == 11) {
            preferenceKey = AlbumBrowserActivity.sortModePrefKeyFor(13);
        }
        return preferenceKey;
    }

    /**
     * Maps the list mode to the group sort-key name; modes 0, 1 and any unlisted value share the
     * default key, and 10 and 11 share another.
     */
    public static String getArtistPrefKey(final int list_ver) {
        String preferenceKey = null;
        if (list_ver == 2) {
            preferenceKey = ArtistBrowserActivity.sortModePrefName(2);
        } else if (list_ver == 3) {
            preferenceKey = ArtistBrowserActivity.sortModePrefName(3);
        } else if (list_ver == 4) {
            // Mode 4 reads the same key as getAlbumPrefKey(4), so the group and album sorts of
            // compilations follow one stored setting.
            preferenceKey = AlbumBrowserActivity.sortModePrefKeyFor(1);
        } else if (list_ver == 10) {
            preferenceKey = ArtistBrowserActivity.sortModePrefName(1);
        }else if (list_ver == 11) {
            preferenceKey = ArtistBrowserActivity.sortModePrefName(1);
        }else{
            preferenceKey = ArtistBrowserActivity.sortModePrefName(0);
        }
        return preferenceKey;
    }

    /**
     * Same mode mapping as getAlbumPrefKey, but for the stored direction that sortAlbums turns
     * into +1 or -1.
     */
    public static String getAlbumOrderPrefKey(final int list_ver)
    {
        String preferenceKey = null;
        if (list_ver == 0) {
            preferenceKey = AlbumBrowserActivity.sortOrderPrefKeyFor(10);
        } else if (list_ver == 1) {
            preferenceKey = AlbumBrowserActivity.sortOrderPrefKeyFor(0);
        } else if (list_ver == 2) {
            preferenceKey = AlbumBrowserActivity.sortOrderPrefKeyFor(11);
        } else if (list_ver == 3) {
            preferenceKey = AlbumBrowserActivity.sortOrderPrefKeyFor(12);
        } else if (list_ver == 4) {
            preferenceKey = AlbumBrowserActivity.sortOrderPrefKeyFor(1);
        } else if (list_ver == 10) {
            preferenceKey = AlbumBrowserActivity.sortOrderPrefKeyFor(13);
        }else if (list_ver == 11) {
            preferenceKey = AlbumBrowserActivity.sortOrderPrefKeyFor(13);
        }
        return preferenceKey;
    }
    /**
     * Direction counterpart of getArtistPrefKey with the same mode mapping, including the shared
     * album key for mode 4.
     */
    public static String getArtistOrderPrefKey(final int list_ver) {
        String preferenceKey = null;
        if (list_ver == 2) {
            preferenceKey = ArtistBrowserActivity.sortOrderPrefName(2);
        } else if (list_ver == 3) {
            preferenceKey = ArtistBrowserActivity.sortOrderPrefName(3);
        } else if (list_ver == 4) {
            preferenceKey = AlbumBrowserActivity.sortOrderPrefKeyFor(1);
        } else if (list_ver == 10) {
            preferenceKey = ArtistBrowserActivity.sortOrderPrefName(1);
        }else if (list_ver == 11) {
            preferenceKey = ArtistBrowserActivity.sortOrderPrefName(1);
        }else{
            preferenceKey = ArtistBrowserActivity.sortOrderPrefName(0);
        }
        return preferenceKey;
    }

    /**
     * Sorts one group's Albums in place by the stored album key: 0 by name, 1 by artist, 2 by
     * artist then year, 3 by year, 4 by track count, 5 by add date, and any other key keeps the
     * current order. The stored direction flips only the main comparison.
     */
    public static void sortAlbums(final Context context, final int list_ver, String prefix, ArtistEntry artistinfo)
    {
        String albumPrefKey = getAlbumPrefKey(list_ver);
        SharedPreferences getter = context.getSharedPreferences(MediaActions.getPrefsName(context), 0);
        final int ordering = getter.getInt(albumPrefKey, 0);
        albumPrefKey = getAlbumOrderPrefKey(list_ver);
        // A stored direction of 0 gives c = 1 (ascending); any other value gives -1.
        int sort_order = getter.getInt(albumPrefKey, 0) == 0 ? 1 : -1;
        final int c = sort_order;

        final Collator collator = MediaActions.getCollator();
        try {
            FeatureFlags.isDebug();
            // The all-albums list with no prefix compares album names with compareStrings; every
            // other case uses compareLocalized for album names, while artist names use
            // compareStrings in both branches.
            if(list_ver == 1 && TextUtils.isEmpty(prefix)) {
                Collections.sort(artistinfo.Albums, new Comparator<AlbumEntry>() {
                    @Override
                    public int compare(AlbumEntry opt1, AlbumEntry opt2) {
                        int cmpValue = 0;
                        try {
                            switch (ordering) {
                                case 0: { // Album
                                    cmpValue = TextHelper.compareStrings(opt1.AlbumName, opt2.AlbumName, collator) * c;
                                }
                                break;
                                case 1: { // Artist
                                    cmpValue = TextHelper.compareStrings(opt1.ArtistName, opt2.ArtistName, collator) * c;
                                    if(cmpValue == 0) {
                                        cmpValue = TextHelper.compareStrings(opt1.AlbumName, opt2.AlbumName, collator);
                                    }
                                }
                                break;
                                case 2: { // Artist, then year
                                    cmpValue = TextHelper.compareStrings(opt1.ArtistName, opt2.ArtistName, collator) * c;
                                    // The year tie-break is not multiplied by c, so within one
                                    // artist years always run ascending, whatever the stored
                                    // direction.
                                    if(cmpValue == 0 && opt1.Year != opt2.Year){
                                        cmpValue = opt1.Year - opt2.Year;
                                    }
                                    if(cmpValue == 0) {
                                        cmpValue = TextHelper.compareStrings(opt1.AlbumName, opt2.AlbumName, collator);
                                    }
                                }
                                break;
                                case 3: { // Year
                                    cmpValue = (opt1.Year - opt2.Year) * c;
                                    if(cmpValue == 0){
                                        cmpValue = TextHelper.compareStrings(opt1.AlbumName, opt2.AlbumName, collator);
                                    }
                                }
                                break;
                                case 4: { // Num Tracks
                                    cmpValue = (opt1.Tracks.size() - opt2.Tracks.size()) * c;
                                    if(cmpValue == 0) {
                                        cmpValue = TextHelper.compareStrings(opt1.AlbumName, opt2.AlbumName, collator);
                                    }
                                }
                                break;
                                case 5: { // Date added
                                    cmpValue = (int) (opt1.DateAdded - opt2.DateAdded) * c;
                                    if(cmpValue == 0) {
                                        cmpValue = TextHelper.compareStrings(opt1.AlbumName, opt2.AlbumName, collator);
                                    }
                                }
                                break;
                            }
                        } catch (Exception e) {
                            Logger.error( e.toString());
                        }
                        return cmpValue;
                    }
                });
            }else {
                // Same keys and tie-breaks as the branch above, differing only in the album-name
                // comparison.
                Collections.sort(artistinfo.Albums, new Comparator<AlbumEntry>() {
                    @Override
                    public int compare(AlbumEntry opt1, AlbumEntry opt2) {
                        int cmpValue = 0;
                        try {
                            switch (ordering) {
                                case 0: { // Album
                                    cmpValue = TextHelper.compareLocalized(opt1.AlbumName, opt2.AlbumName, collator) * c;
                                }
                            break;
                                case 1: { // Artist
                                    cmpValue = TextHelper.compareStrings(opt1.ArtistName, opt2.ArtistName, collator) * c;
                                    if(cmpValue == 0) {
                                        cmpValue = TextHelper.compareLocalized(opt1.AlbumName, opt2.AlbumName, collator);
                                    }
                                }
                                break;
                                case 2: { // Artist, then year
                                    cmpValue = TextHelper.compareStrings(opt1.ArtistName, opt2.ArtistName, collator) * c;
                                    if(cmpValue == 0 && opt1.Year != opt2.Year){
                                        cmpValue = opt1.Year - opt2.Year;
                                    }
                                    if(cmpValue == 0) {
                                        cmpValue = TextHelper.compareLocalized(opt1.AlbumName, opt2.AlbumName, collator);
                                    }
                                }
                                break;
                                case 3: { // Year
                                    cmpValue = (opt1.Year - opt2.Year) * c;
                                    if(cmpValue == 0){
                                        cmpValue = TextHelper.compareLocalized(opt1.AlbumName, opt2.AlbumName, collator);
                                    }
                                }
                                break;
                                case 4: { // Num Tracks
                                    cmpValue = (opt1.Tracks.size() - opt2.Tracks.size()) * c;
                                    if(cmpValue == 0) {
                                        cmpValue = TextHelper.compareLocalized(opt1.AlbumName, opt2.AlbumName, collator);
                                    }
                                }
                                break;
                                case 5: { // Date added
                                    cmpValue = (int) (opt1.DateAdded - opt2.DateAdded) * c;
                                    if(cmpValue == 0) {
                                        cmpValue = TextHelper.compareLocalized(opt1.AlbumName, opt2.AlbumName, collator);
                                    }
                                }
                                break;
                            }
                        } catch (Exception e) {
                            Logger.error( e.toString());
                        }
                        return cmpValue;
                    }
                });
            }
        }catch(Exception e){
            Logger.error( "SORT: " + e.toString());
        }
    }

    /**
     * Synchronous form of the load used by loadArtistsAsync: query, flatten to a list in map
     * order, then sort. It never returns null, since any failure gives an empty list.
     */
    public static ArrayList<ArtistEntry> loadArtists(Context context, int list_ver, String prefix, WhereClause whereClause) {
        try {
            LinkedHashMap<String, ArtistEntry> artistmap = queryArtistMap(context, list_ver, prefix, whereClause);
            // The list keeps the map's insertion order, which is the row order from
            // buildSortOrder, until sortArtists reorders it.
            ArrayList<ArtistEntry> data = new ArrayList<ArtistEntry>(artistmap.values());
            sortArtists(context, list_ver, prefix, data);
            return data;
        }catch(Exception e){
            Logger.error( "EXTMETA: " + e.toString());
        }
        return new ArrayList<ArtistEntry>();
    }
}
