package com.selneria.jetaudio;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.selneria.jetaudio.ui_component.JRoundCheckBox;
import com.selneria.jetaudio.ui_component.SwipeLayout.SwipeLayout;
import com.selneria.jetaudioplut.R;

import java.util.ArrayList;
import unnamed.BackgroundTask;
import unnamed.BaseCursorAdapter;
import unnamed.TextHelper;
import unnamed.ThemeUtils;
import unnamed.ArtworkRequest;
import unnamed.SizeFormatter;
import unnamed.MediaItem;
import unnamed.ViewEffects;
import unnamed.Logger;
import unnamed.FileUtils;
import unnamed.FeatureFlags;

public class TrackBrowserActivity extends Browser_Base implements View.OnCreateContextMenuListener
{
	public AbsListView listView5;
	public long selectedAudioId;
	public long lastUpdateTime;

	public static class TrackListAdapter extends BaseCursorAdapter
	{
		public int titleColumn;
		public int artistColumn;
		public int albumColumn;
		public int durationColumn;
		public int audioIdColumn;
		public int albumIdColumn;
		public int artistIdColumn;
		public int dataColumn;
		public int displayNameColumn;
		public MediaItem currentTrack = null;
		/**
		 * Indexed by cursor row position; checkbox tags refer to these indexes.
		 */
		public SelectionState[] selectionStates = null;
		public boolean hasSelection = false;
		public Context context;
		public TrackBrowserActivity activity;
		public boolean isNowPlayingList; // true: nowplayinglist, false: trackbrowser
		public final String unknownArtistName;
		public final String unknownAlbumName;

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			ViewHolder holder = (ViewHolder)view.getTag();
			long currentId = cursor.getLong(audioIdColumn);
			String data = cursor.getString(dataColumn);
			String displayName = cursor.getString(displayNameColumn);
			bindSwipeActions(holder,cursor,currentId,data);
			int viewType = MediaActions.getLayoutType(TrackBrowserActivity.getTrackCount(activity));
			applyItemSize(holder,viewType);

			String artist = "";
			SpannableString artistNameColorRed = null;
			String album = "";
			String duration = "";
			// the track position is shown only when the row text was bound without error
			boolean showPosition = false;

			try{
				// When the path cannot be browsed, the row text is left as it is but the position
				// is still shown.
				if( ! activity.canBrowsePath(data) )
				{
					showPosition = true;
				} else {
					String title = TextHelper.repairEncoding(cursor.getString(titleColumn), activity.characterSet);
					holder.line1.setText(title);
					if( FeatureFlags.isHighlightEnabled() )
					{
						MediaItem item = new MediaItem(currentId, data, displayName);
						if( currentTrack != null && currentTrack.isSameItem(item) )
						{
							ViewEffects.flash(holder.line1);
							// Clearing it makes the flash happen once, on the first bind that
							// matches, not on every later rebind of that row.
							currentTrack = null;
						}
					}

					artist = cursor.getString(artistColumn);
					artist = TextHelper.repairEncodingOrDefaultTrimmed(artist,unknownArtistName,activity.characterSet);

					album = cursor.getString(albumColumn);
					album = TextHelper.repairEncodingOrDefaultTrimmed(album,unknownAlbumName, activity.characterSet);

					if( viewType == 0 && !TextUtils.equals(album,unknownAlbumName) )
					{
						String full = artist + "    " + album;
						artistNameColorRed = new SpannableString(full);
						ForegroundColorSpan fcs = new ForegroundColorSpan(ThemeUtils.getSecondaryTextColor());
						// Start of the album part, which is then coloured. For example, artist
						// "AB" and album "CD" give "AB    CD" of length 8, so the span covers 6 to
						// 8.
						int pos = artistNameColorRed.length() - album.length();
						artistNameColorRed.setSpan(fcs, pos, artistNameColorRed.length(), 0);
					}

					int time = cursor.getInt(durationColumn);
					// A zero duration leaves the duration text empty rather than formatting it.
					if (time != 0)
						duration = SizeFormatter.formatDuration(time, false);
					showPosition = true;
				}
			}catch(Exception e){}

			/*
			 * display track position in the list
			 */
			if( showPosition )
			{
				try{
					if(holder.currentNumber != null)
					{
						// Positions are shown 1-based: cursor row 0 is shown as "1".
						holder.currentNumber.setText(String.format("%d",(cursor.getPosition()+1)));
						holder.currentNumber.setVisibility(View.VISIBLE);
					}
				}catch(Exception e){}
			}
			bindCheckBox(context,holder,cursor,viewType);

			try {
				boolean editmode = TrackBrowserActivity.isEditing(activity);
				long albumId = cursor.getLong(albumIdColumn);
				long artistId = -1;
				// A negative column index means the cursor has no artist id column, so -1 is
				// passed on.
				if(artistIdColumn >= 0) artistId = cursor.getLong(artistIdColumn);

				if( artistNameColorRed != null )
					holder.line2.setText(artistNameColorRed);
				else
					holder.line2.setText(artist);
				holder.duration.setText(duration);

				if( holder.albumArtHolder != null )
				{
					// Rows are recycled, so a request still pending from the previous binding of
					// this holder is cancelled first. Otherwise it could write artwork or text for
					// another track into these views.
					holder.albumArtHolder.cancel();
					holder.albumArtHolder = null;
				}

				ArtworkRequest aah = null;
				if(editmode) {
					if( viewType != 0 ) holder.icon.setVisibility(View.VISIBLE);
					else holder.iconArea.setVisibility(View.VISIBLE);
					if( TrackBrowserActivity.tryPlayTrack(activity, data, currentId) )
					{
						int type;
						if( FileUtils.isNetworkPath(data) ) type = viewType == 1 ? 14 : 13;
						else type = viewType == 1 ? 7 : 6;
						holder.line1.setText(displayName);
						if( ! activity.canBrowsePath(data) )
						{
							loadThumbnail(context, type, holder.icon, data);
						} else
						{
							aah = new ArtworkRequest(type,data,holder.icon,-1,-1,-1,holder.line2,"",holder.duration,"");
						}
					} else
					{
						aah = new ArtworkRequest(0,data,holder.icon,currentId, albumId, artistId, null,"",null,"");
						// Artist and album are passed to the artwork request only when both are
						// known; the placeholder names are never sent.
						if( ! TextUtils.equals(artist,unknownArtistName) && !TextUtils.equals(album,unknownAlbumName) )
						{
							aah.artistName = artist;
							aah.albumName = album;
							Logger.log("CACHE: start request: "+aah.artistName+" / "+aah.albumName);
						}
						aah.backgroundView=holder.iconArea;
						aah.mode = 1;
					}
				}else{
					if(TrackBrowserActivity.tryPlayTrack(activity, data, currentId)) {
						int type;
						if (FileUtils.isNetworkPath(data)) type = viewType == 1 ? 14 : 13;
						else type = viewType == 1 ? 7 : 6;
						holder.line1.setText(FileUtils.getFileName(data, true));
						aah = new ArtworkRequest(type, data, holder.line2,"",holder.duration,"");
					} else {
						if (viewType != 0) holder.icon.setVisibility(View.GONE);
						else holder.iconArea.setVisibility(View.GONE);
					}
				}
				// The request is kept on the holder so the next bind of this row can cancel it.
				if( aah != null )
				{
					holder.albumArtHolder = aah;
					TrackBrowserActivity.getAlphaIndexer(activity).submit(aah);
				}
			}catch(Exception e) {}

			MediaItem item;
			MediaPlaybackService s;
			try
			{
				item = new MediaItem(currentId, data, displayName);
				s = MediaActions.service;
			}catch(Exception e)
			{
				// Without an item to compare, the playing-track styling is skipped and the row
				// keeps what was set above.
				return;
			}
			MediaItem i = null;
			int pos = -1;
			if( s != null )
			{
				try
				{
					if( isNowPlayingList == false )
					{
						i = s.getCurrentItem();
					}else{
						pos = s.getQueuePosition();
					}
				}catch(Exception e)
				{
					i = null;
				}
			}

			try
			{
				// The now-playing list marks the row whose cursor position equals the service's
				// current position, so a track queued twice is marked only once. Other lists mark
				// every row holding the same item as the current one.
				if( isNowPlayingList ? (pos == cursor.getPosition()) : (i != null && i.isSameItem(item)) )
				{
					if( holder.currentNumber != null )
					{
						holder.currentNumber.setBackgroundDrawable(ThemeUtils.getCurrentNumberBackground());
						holder.currentNumber.setTextColor(ThemeUtils.getCurrentNumberTextColor());
					}
					if( TrackBrowserActivity.isPlaylistEmpty(activity) == false )
					{
						switch( viewType )
						{
							case 0: {
							}break;
							case 1: {
								holder.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
								holder.backAreaBottom.setBackgroundDrawable(ThemeUtils.getCurrentBackAreaBackground());
							}break;
							default: {
								holder.iconArea.setBackgroundDrawable(ThemeUtils.getCurrentIconBackground());
							}
						}
					}else{
						if(activity.isReordering()){
							// While reordering, the left padding leaves room for the grip drawn by
							// the background.
							final int swipeHandleWidth = this.context.getResources().getDimensionPixelSize(R.dimen.track_edit_grip_width);
							holder.itemLayout.setBackgroundResource(ThemeUtils.getEditGripBackground());
							holder.itemLayout.setPadding(swipeHandleWidth, 0, 0, 0);
						}else{
							holder.itemLayout.setBackgroundResource(android.R.color.transparent);
							holder.itemLayout.setPadding(0, 0, 0, 0);
						}
					}
				}else{
					// Non-playing rows reset the number and area styling, because a recycled view
					// may still carry the playing style.
					if( holder.currentNumber != null )
					{
						holder.currentNumber.setBackgroundResource(R.drawable.shape_round_rect_track_curpos_normal);
						holder.currentNumber.setTextColor(ThemeUtils.getNumberTextColor());
					}
					if( TrackBrowserActivity.isPlaylistEmpty(activity) == false )
					{
						switch( viewType )
						{
							case 0: {
								view.setBackgroundColor(ThemeUtils.getListItemBackgroundColor());
							}break;
							case 1: {
								holder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
								holder.backAreaBottom.setBackgroundDrawable(ThemeUtils.getBackAreaBackground());
							}break;
							default: {
								holder.iconArea.setBackgroundDrawable(ThemeUtils.getIconBackground());
							}
						}
					} else {
						if(activity.isReordering()){
							final int swipeHandleWidth = this.context.getResources().getDimensionPixelSize(R.dimen.track_edit_grip_width);
							holder.itemLayout.setBackgroundResource(ThemeUtils.getEditGripBackground());
							holder.itemLayout.setPadding(swipeHandleWidth, 0, 0, 0);
						}else{
							holder.itemLayout.setBackgroundResource(android.R.color.transparent);
							holder.itemLayout.setPadding(0, 0, 0, 0);
						}
					}
				}
			}catch(Exception e){}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View v = super.newView(context, cursor, parent);
			try{
				ViewHolder holder = new ViewHolder();
				holder.itemLayout = v.findViewById(R.id.track_list_item);
				holder.icon = (ImageView)v.findViewById(R.id.icon);
				holder.line1 = (TextView) v.findViewById(R.id.line1);
				holder.line2 = (TextView) v.findViewById(R.id.line2);
				holder.duration = (TextView) v.findViewById(R.id.duration);
				holder.currentNumber = (TextView) v.findViewById(R.id.currentnumber);
				holder.iconArea = v.findViewById(R.id.icon_area);
				holder.infoArea = v.findViewById(R.id.info_area);
				holder.backArea = v.findViewById(R.id.back_area);
				holder.backAreaBottom = v.findViewById(R.id.back_area_bottom);
				JRoundCheckBox check = (JRoundCheckBox)v.findViewById(R.id.check);
				holder.check = check;
				if( check!= null ) {
					// The tag starts at -1. Until it holds a valid row position, a click toggles
					// the box but changes no selection state.
					check.setTag(-1);
					check.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try
							{
								JRoundCheckBox c = (JRoundCheckBox)v;
								if (c != null) {
									c.toggle();
									int pos = (Integer) c.getTag();
									SelectionState[] states = TrackListAdapter.this.selectionStates;
									// The position is bounds-checked because the tag and the state
									// array can be out of step after the list changes.
									if (states != null && pos >= 0 && pos < states.length) {
										states[pos].checked = c.isChecked();
									}

									// The activity is told the new selected and total counts after
									// every toggle.
									getActivity(TrackListAdapter.this).updateMultiSelectState(getSelectedCount(), getItemCount());
								}
							}catch(Exception e){}
						}

					});
				}

				holder.horzExpander = (ImageView)v.findViewById(R.id.horz_expander);
				if( holder.horzExpander != null )
				{
					holder.horzExpander.setVisibility(View.VISIBLE);
					holder.horzExpander.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v)
						{
							try
							{
								getActivity(TrackListAdapter.this).openContextMenu(v);
							} catch(Exception e)
							{
							}
						}
					});
				}

				holder.contextMenu = (ImageView)v.findViewById(R.id.context_menu);
				if(holder.contextMenu!=null) {
					int paddingLeft = TrackBrowserActivity.getAlphaIndexer(activity).paddingLeft;
					int paddingRight = TrackBrowserActivity.getAlphaIndexer(activity).paddingRight;
					int paddingTop = holder.contextMenu.getPaddingTop();
					holder.contextMenu.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
					holder.contextMenu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								getActivity(TrackListAdapter.this).openContextMenu(v);
							} catch (Exception e) {
							}
						}
					});
				}
				// A TextView only scrolls a marquee-ellipsized line while it is selected.
				holder.line1.setSelected(true);
				holder.line2.setSelected(true);

				// The grid-only views are looked up only for a non-empty playlist in a layout mode
				// other than 0. Otherwise these fields stay null.
				if( !TrackBrowserActivity.isPlaylistEmpty(activity)
						&& MediaActions.getLayoutType(TrackBrowserActivity.getTrackCount(activity)) != 0 )
				{
					holder.gridItemLayout = v.findViewById(R.id.grid_item_layout);
					holder.infoAreaTag = v.findViewById(R.id.info_area_tag);
				}

				activity.applyGrayscaleFilter(holder.icon);
				setupRowViews(v, holder);
				// The tag is set last, so a view whose setup threw carries no holder.
				v.setTag(holder);
			}catch(Exception e)
			{
			}
			return v;
		}

		@Override
		public void onContentChanged()
		{
			try{
				Browser_Base base = activity;
				if(base != null) base.onContentChangedHandled();
			}catch(Exception e){}

		}

		public static class ViewHolder
		{
			public ImageButton moreButton;
			public ArtworkRequest albumArtHolder;
			public View itemLayout;
			public ImageView icon;
			public TextView line1;
			public TextView line2;
			public TextView duration;
			public TextView currentNumber;
			public View infoArea;
			public View infoAreaTag;
			public View iconArea;
			public View gridItemLayout;
			public View backArea;
			public View backAreaBottom;
			public JRoundCheckBox check;
			public ImageView horzExpander;
			public ImageView contextMenu;
			public SwipeLayout swipeLayout;
			public ImageButton shareButton;
			public ImageButton queueButton;
			public ImageButton deleteButton;
			public ImageButton playButton;
			public ImageButton playNextButton;
			public ImageButton addToPlaylistButton;
			public ImageButton favoriteButton;
			public ImageButton downloadButton;
			public ImageButton infoButton;
			public ImageButton editButton;
		}

		public static class TrackEntry
		{
			public int index;
			public long trackId;
			public String label;

			public TrackEntry(int index, long trackId, String label)
			{
				this.index = index;
				this.trackId = trackId;
				this.label = label;
			}
		}

		public static class SelectionState
		{
			public MediaItem item = null;
			public int state = 0;
			public boolean checked = false;
		}

		public class TrackQueryHandler extends AsyncQueryHandler
		{

			public TrackQueryHandler(ContentResolver res)
			{
				super(res);
			}

			// Runs the query in the background when async is set, otherwise returns the cursor directly.
			public Cursor query(Uri uri, String[] projection,
									   String selection, String[] selectionArgs, String sortOrder, boolean async)
			{
				// In async mode the result comes through onQueryComplete and this returns null.
				// Only the direct path returns a cursor.
				if( async )
				{
					startQuery(0, null, uri, projection, selection, selectionArgs, sortOrder);
					return null;
				}

				return MediaActions.query(TrackListAdapter.getContext(TrackListAdapter.this),uri,projection,selection,selectionArgs,sortOrder);
			}

			@Override
			public void onQueryComplete(int token, Object cookie, Cursor cursor)
			{
				// A non-null cookie carries the arguments of a second query to run after this one.
				boolean hasFollowUpQuery = cookie != null;

				try
				{
					if( TrackListAdapter.getActivity(TrackListAdapter.this) != null )
					{
						if( hasFollowUpQuery )
						{
							// The first result is handed to the activity before the follow-up
							// query starts with token 1. That second query carries no cookie, so
							// its result takes the background path below.
							TrackListAdapter.getActivity(TrackListAdapter.this).onCursorLoaded(cursor);

							QueryArgs args = (QueryArgs) cookie;
							startQuery(1, null, args.uri, args.projection, args.selection,
									args.selectionArgs, args.sortOrder);
						} else
							BackgroundTask.execute(TrackListAdapter.getActivity(TrackListAdapter.this),true,new BackgroundTask.TaskCallback(){
								@Override
								public boolean doInBackground() {
									Logger.trace();
									// The cursor is swapped and its items loaded in the background
									// task; the activity hears of it only in onFinished.
									TrackListAdapter.setCursor(TrackListAdapter.this,cursor);
									TrackListAdapter.this.loadItems(cursor);
									Logger.log("DBG: updateSongItems: " + cursor.getCount());
									TrackListAdapter.this.hasSelection = true;
									return true;
								}
								@Override
								public void onPostExecute(boolean canceled) {
									// This runs whether or not the task was canceled.
									TrackListAdapter.getActivity(TrackListAdapter.this).onCursorLoaded(cursor);
								}
							});
					}
				}catch(Exception e){}
			}

			// Arguments of a follow-up query, passed as the cookie of the first one
			public class QueryArgs
			{
				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] selectionArgs;
				public String sortOrder;
			}
		}
	}

	public interface TrackListListener
	{
		void onTracksReady(ArrayList<MediaItem> tracks);

		void onCursorTracksReady(Cursor cursor, ArrayList<MediaItem> tracks);
	}
}
