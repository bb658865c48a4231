/*
 * Shows one podcast episode from a shared playlist and lets the user play it, stream it, download
 * it for offline use, or delete the download. In onStart the activity binds to an audio playback
 * service and an audio cache service and registers three local broadcast receivers; onStop saves
 * the cache and undoes all of it. Between those calls, service callbacks and broadcasts update the
 * play/pause buttons, seek bar, time labels, status line and menu items. trackIndex selects the
 * shown item in playlist, and getCurrentUrl turns the pair into the URI that cache calls and most
 * broadcast handlers match against.
 */
package com.pritafen.pianomusic;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. Playback state lives in the audio service and download state
 * lives in the cache service, so most methods here read one of those services and then redraw
 * views; many steps quietly do nothing while a service is not bound.
 */
public class Podcast_1577418881_9497735d7d_eedfe0adaf_Episode extends AndromoActivity {

	// Public
	int parentClassIndex = -1;

	// Private
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist, or -1 until loadTrack accepts an index. It is saved
	 * under "Track" in onSaveInstanceState. It is compared with the service's playingIndex and
	 * with the playlist's current index to decide whether a playback update belongs to this
	 * screen.
	 */
	private int trackIndex = -1;
	/**
	 * Read only in onCreateOptionsMenu: true pins the share item to the toolbar, false removes it
	 * from the menu.
	 */
	private boolean showShareItem = true;
	/**
	 * Mode used by the play button and the context Play item. onStart replaces it with the stored
	 * preference. With STREAM, play() streams a downloadable episode that is not cached instead of
	 * downloading it first.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	// Services
	private AudioService audioService;
	/**
	 * audioBindRequested becomes true as soon as bindService is called, and serviceBound only once
	 * a live service arrives. onStop tests the request flag, so it also unbinds a bind that has
	 * not connected yet, and onStart does not bind a second time.
	 */
	private boolean serviceBound, audioBindRequested;
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * a non-null value means it is registered.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Null whenever the cache connection is absent. Menu and status helpers then hide download
	 * items or leave the status text as it is.
	 */
	private AudioCacheService cacheService;
	/**
	 * Same request/bound pairing as the audio service flags, used by onStart and onStop for the
	 * cache connection.
	 */
	private boolean cacheBound, cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * Local broadcast channel shared by all three receivers; taken in onCreate before any receiver
	 * is registered.
	 */
	private LocalBroadcastManager broadcastManager;

	// UI
	private ImageButton playButton, pauseButton;
	/**
	 * Looked up lazily and cached. statusText is cleared in onStop so the next lookup finds the
	 * view again after a restart.
	 */
	private TextView timeCurrent, timeTotal, statusText;
	/**
	 * Cached seek bar. getSeekBar fills it lazily, updateSeekBar reloads it on every call, and
	 * onStop clears it so progressUpdater's null check stops updates while the screen is stopped.
	 */
	private SeekBar seekBar;
	/**
	 * Container of the play and pause buttons. updatePlayPauseButtons gives it the pause listener
	 * while playing and the play listener otherwise.
	 */
	private View buttonsView;
	/**
	 * Download progress bar, found lazily by the progress receiver and by hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Options items captured in onCreateOptionsMenu. They stay null until the menu exists, and
	 * every visibility update skips a null item.
	 */
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	/**
	 * ARGB tint for the play/pause icons and text labels. applyThemeColor replaces it with a theme
	 * or toolbar colour.
	 */
	private int accentColor = 0xDFFFFFFF;

	// Blinker state
	private boolean statusBlinkVisible;

	// Properties
	private static boolean downloadsEnabled = true;
	/**
	 * Toolbar background colour copied onto the controls bar and the episode header.
	 */
	private int toolbarColor;

	// Handlers and listeners
	private final Handler handler = new Handler();
	/**
	 * Single listener instances, so updatePlayPauseButtons can swap them on the buttons container
	 * without creating new objects.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	// Parent activity checker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Marks this activity as a detail screen for the base activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A value of -1 means no colour was extracted. The controls bar and header are painted only
	 * for a real colour, while the text colour is always passed on because applyThemeColor handles
	 * -1 itself.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * With -1, the accent comes from the toolbar_theme attribute. If that attribute does not
	 * resolve (0), accentColor keeps its previous value, which starts as 0xDFFFFFFF. Any other
	 * value becomes the accent directly. Each view that exists is then tinted, and missing views
	 * are skipped.
	 */
	private void applyThemeColor(int textColor) {
		if (textColor == -1) {
			int attr = DisplayUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (attr != 0) {
				textColor = DisplayUtils.toColor(DisplayUtils.resolveTypedValue(this, attr));
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN draws the accent colour through the icon's alpha, so the icon shape stays but
			// its colour is replaced.
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(accentColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(accentColor);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(accentColor);
		}
		TextView subHeading = (TextView) findViewById(R.id.track_text);
		if (subHeading != null) {
			subHeading.setTextColor(accentColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(accentColor);
		}
	}

	/**
	 * Finds the seek bar on first use and reuses it until onStop or updateSeekBar replaces the
	 * field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Sets up views, the parent index and the shown track, then loads ads and applies the theme
	 * accent. Service binding waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Title comes from this podcast's string resource rather than from the episode.
		setToolbarTitle(R.string.Podcast_1577418881_9497735d7d_eedfe0adaf_activity_title);

		// From XML
		ViewStub controlsHolderView = (ViewStub) findViewById(R.id.music_controls);
		// The stub swaps in the episode_controls layout. With NO_ID the inflated view keeps the id
		// from its own layout instead of taking the stub's id. When the stub is not found, the
		// controls are taken to be in place already and the lookups below still run.
		if (controlsHolderView != null) {
			controlsHolderView.setLayoutResource(R.layout.episode_controls);
			controlsHolderView.setInflatedId(View.NO_ID);
			if (controlsHolderView.inflate() == null) {
				controlsHolderView.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Long presses on the play button, the pause button and their container all open the
			// menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Determine parent class index if not set
		if (parentClassIndex == -1) {
			// Searches one string array of class names. Each entry is prefixed with the package
			// name and compared with this podcast's fully qualified name. The labelled break
			// leaves both loops at the first match; for example, a match at entry 2 gives
			// parentClassIndex 2, and no match leaves -1.
			int[] parentClassArrays = { R.array.activity_000_classes };
			int index = -1;
			foundParent: for (int i = 0; i < parentClassArrays.length; i++) {
				String[] classes = getResources().getStringArray(parentClassArrays[i]);
				String className = getPackageName() + ".";
				for (int n = 0, count = classes.length; n < count; ++n) {
					if ("com.pritafen.pianomusic.Podcast_1577418881_9497735d7d_eedfe0adaf".equals(className + classes[n])) {
						index = n;
						break foundParent;
					}
				}
			}
			parentClassIndex = index;
		}

		// Recover activity state
		if (savedInstanceState != null) {
			// Restores the index saved in onSaveInstanceState. The track is only drawn here when a
			// playlist is already held; otherwise onStart draws it after fetching the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Get track index from intent
		if (playlist != null && trackIndex == -1) {
			// Runs only when a playlist is held and no index was restored. The playlist is fetched
			// again from the manager before the intent's index is loaded.
			Intent intent = getIntent();
			if (intent != null) {
				// This local shadows the field. loadTrack stores it into the field only if the
				// playlist has an item at that index.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndex);
			}
		}

		// Loads ads into the content ad container; onDelayedAdLoad repeats the same call later.
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes applyThemeColor resolve the accent from the theme until
		// onToolbarSwatchReady supplies a toolbar colour.
		applyThemeColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the episode options menu and keeps references to the items whose visibility
		// depends on cache and playback state.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Missing items come back null, which updateMenuItems, updateGotoTrackItem and
		// onPrepareOptionsMenu all tolerate.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// The share item is looked up and pinned as an always-visible action with a share icon, or
		// removed when sharing is turned off.
		if (showShareItem) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Every handled item returns true even when it does nothing, for example when no service
		// is bound; unknown ids go to the base class.
		switch (item.getItemId()) {
			// Jumps to the playlist's current track when there is one. Without a current index, or
			// without a playlist, a toast explains why nothing changed.
			case R.id.goto_current_track:
				int gotoCurrentIndex = -1;
				if (playlist != null) {
					gotoCurrentIndex = playlist.getCurrentIndex();
					if (gotoCurrentIndex != -1) {
						loadTrack(gotoCurrentIndex);
						return (true);
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					return (true);
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return (true);

			// Acts only when the service holds this playlist. The player seeks to 0 and the saved
			// progress of the playlist's current item is cleared. The seek bar and time label
			// reset only when the shown track is the one playing, since they may show a different
			// episode.
			case R.id.rewind:
				if (isServicePlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return (true);

			// Stop is sent as an intent to the audio service instead of a direct method call, and
			// only when the service is playing this playlist.
			case R.id.stop:
				if (isServicePlaylistActive()) {
					intent = new Intent("com.pritafen.pianomusic.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return (true);

			// A bound cache service gets a direct call. Otherwise an intent carries the URI with
			// AUTOPLAY false, which starts the cache service and queues a plain download.
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
					return (true);
				}
				intent = new Intent("com.pritafen.pianomusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.pritafen.pianomusic.extra.AUTOPLAY", false);
				startService(intent);
				return (true);

			// Cancel has no intent fallback, so it does nothing while the cache service is not
			// bound.
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return (true);

			// Same pattern as download: a direct call when bound, otherwise a DELETE intent
			// carrying the episode URI.
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUrl());
					return (true);
				}
				intent = new Intent("com.pritafen.pianomusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", getCurrentUrl());
				startService(intent);
				return (true);

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return (true);

			// Builds "title (artist, album, date) uri" from the shown episode. For example, title
			// "Ep 5" with artist "A", no album and a date that parses gives "Ep 5 (A, <date>)
			// <uri>". With no metadata the result is "Ep 5 <uri>". An unparsable date is left out.
			case R.id.share:
				String text = "";

				// Fallback text used when no playlist is held: the activity title.
				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						text = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.pubDate;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasPubDate) {
							text = text + " (";
							if (hasArtist) {
								text = text + artist;
								if (hasAlbum) {
									text = text + ", " + album;
								}
								if (hasPubDate) {
									Date pubDateDate = DateParser.parse(pubDate);
									if (pubDateDate != null) {
										text = text + ", " + DateUtils.formatDateTime(this, pubDateDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								text = text + album;
								if (hasPubDate) {
									Date pubDateDate = DateParser.parse(pubDate);
									if (pubDateDate != null) {
										text = text + ", " + DateUtils.formatDateTime(this, pubDateDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasPubDate) {
								Date pubDateDate = DateParser.parse(pubDate);
								if (pubDateDate != null) {
									text = text + DateUtils.formatDateTime(this, pubDateDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							text = text + ")";
						}
						text = text + " ";
						text = text + audioItem.uri;
					}
					title = text;
				}
				// Plain-text send intent; the system lets the user pick the receiving app.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to format string before it is sent.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return (true);

		}
		return (super.onOptionsItemSelected(item));
	}

	/**
	 * Resolves the playlist and shown track, reads the player preference, binds both services,
	 * registers the receivers, then draws the seek bar. Binding is asynchronous, so the connection
	 * callbacks redraw state once the services arrive.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The playlist is held only in memory by the playlist manager, and this call can still
		// return null.
		if (playlist == null) {
			// Get playlist from memory
			playlist = Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getLoadedPlaylist();
		}

		// Show loaded track
		if (playlist != null) {
			// An index kept across recreation wins over the one in the launching intent. An intent
			// index of -1 leaves the screen empty.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Get music player type preference
		playerType = PodcastPreferences.getPlayerMode(this);

		// Bind audio service
		if (!serviceBound && !audioBindRequested) {
			// The flag is set before bindService so onStop unbinds even if the connection never
			// completes.
			audioBindRequested = true;
			Intent intent = new Intent("com.pritafen.pianomusic.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The podcast player type sent here is the same value the state receiver and
			// connection check.
			intent.putExtra("com.pritafen.pianomusic.extra.PLAYER_TYPE", Podcast_1577418881_9497735d7d_eedfe0adaf.PLAYER_TYPE_PODCAST);
			// BIND_AUTO_CREATE creates the audio service for the binding if it is not already
			// running.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind cache service
		if (!cacheBound && !cacheBindRequested) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it. BIND_IMPORTANT raises the service's priority for as long as this
			// activity is bound.
			cacheBindRequested = true;
			Intent intent = new Intent("com.pritafen.pianomusic.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrentFile("Podcast_1577418881_9497735d7d_eedfe0adaf_cache.dat");
		}

		// Register audio service broadcast receiver
		if (audioReceiver == null) {
			// Playback broadcasts: state, now-playing text, position, track change and error, all
			// handled by AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.pritafen.pianomusic.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pritafen.pianomusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pritafen.pianomusic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pritafen.pianomusic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pritafen.pianomusic.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register download manager broadcast receiver
		if (downloadReceiver == null) {
			// Byte-level progress, cancel and error broadcasts from the file downloader. The
			// DOWNLOADED action is included in the filter, but the receiver has no branch for it.
			IntentFilter intentFilter = new IntentFilter("com.pritafen.pianomusic.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.pritafen.pianomusic.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.pritafen.pianomusic.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.pritafen.pianomusic.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}

		// Register cache service broadcast receiver
		if (cacheReceiver == null) {
			// Cache lifecycle broadcasts: load finished, download started or finished, status
			// change, already cached, deleted, cancelled and error.
			IntentFilter intentFilter = new IntentFilter("com.pritafen.pianomusic.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.pritafen.pianomusic.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Draws the seek bar from saved cache progress. It usually runs before either service has
		// connected, so the connection callbacks draw it again.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Asks the cache service to save while the reference is still held; it is cleared a few
		// lines below.
		AudioCacheService.requestSave(this, cacheService);

		// Unbind audio service, also while its bind is pending
		if (audioBindRequested) {
			// Unbinding is done whenever a bind was requested, and all state is reset so onStart
			// binds again on the next start.
			unbindService(audioConnection);
			serviceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Unbind cache service, also while its bind is pending
		if (cacheBindRequested) {
			// The cache service was also started in onStart, so unbinding does not stop it.
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Detach audio service receiver
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Detach download manager receiver
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		// Detach cache service receiver
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the lazy lookups find the views again after a restart and progressUpdater
		// stops touching the old seek bar.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stores the shown index so onCreate can redraw the same episode after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save state
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Finishes this screen before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Reuses the screen for a new episode. setIntent makes later getIntent calls in onStart read
	 * the new extras. The previous playlist is kept if the manager has none loaded.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist loadedPlaylist = Podcast_1577418881_9497735d7d_eedfe0adaf_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			// An index of -1 leaves the current episode shown.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}

	/**
	 * Delegates to the shared checker with "material" to decide whether the parent screen can be
	 * reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return (classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label reported to analytics for every episode screen.
		return ("Podcast Episode");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return(getString(R.string.Podcast_1577418881_9497735d7d_eedfe0adaf_activity_title));
	}

	/**
	 * Chooses the episode layout; the base activity calls this rather than onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Rebuilds the long-press menu each time it opens. Without a bound cache service or a playlist
	 * only the header is shown. A downloadable, uncached episode gets download, cancel, stream,
	 * pause and stop choices. Otherwise play/pause/stop come from the playback state. Rewind and
	 * delete are added last.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService == null || playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);

		// This branch is for an episode the cache can hold but does not hold yet.
		if (audioItem != null && audioItem.isDownloadable() && !cacheService.hasFile(getCurrentUrl())) {
			// Both download choices need downloads enabled and a cache status that is not queued,
			// downloading, downloaded or playing.
			if (downloadsEnabled && isDownloadAllowed(getCurrentUrl())) {
				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUrl())) {
				addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			// Stream
			if (shouldAddStreamMenuItem(getCurrentUrl())) {
				addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
			}

			// isCurrentPlaying is false while the audio service is null, so the && never reaches
			// audioService.isPlaying on a null service.
			if (isCurrentPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			// Here the audio service is null, so isCurrentPlaying is false and Play is always
			// added without calling the service.
			if (!isCurrentPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			}
		} else {
			if (!isCurrentPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			}
			if (isCurrentPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Rewind
		if (seekBar != null && seekBar.getProgress() > 0) {
			// Rewind is offered whenever the seek bar is past 0, including a position restored
			// from the cache.
			addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
		}

		// Delete media file
		if (cacheService.hasFile(getCurrentUrl())) {
			// Delete appears whenever the cache holds the file, whichever branch ran above.
			addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;

		// Handles the ids added in onCreateContextMenu; any other id goes to the base class.
		switch (menuItem.getItemId()) {
			case CONTEXT_MENU_PLAY:
				// Plays in the mode stored in preferences.
				play(playerType);
				getActivityTitleForAnalytics();
				return (true);

			case CONTEXT_MENU_STREAM:
				// Forces streaming even when the preference is the download mode.
				play(PlayerMode.STREAM);
				getActivityTitleForAnalytics();
				return (true);

			// Builds a play PendingIntent for the shown track and hands it to the cache service
			// with autoplay set. A fresh request code from RequestCodeGenerator keeps each
			// PendingIntent distinct, so one for another episode is not reused. Without a playlist
			// or an item nothing happens.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int requestCode = RequestCodeGenerator.next();
						PendingIntent pendingIntent = Podcast_1577418881_9497735d7d_eedfe0adaf.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (cacheService != null) {
							cacheService.download(getCurrentUrl(), false, true, pendingIntent);
							getActivityTitleForAnalytics();
							return (true);
						}
						// Intent fallback while the cache service is not bound; AUTOPLAY true and
						// the PendingIntent travel as extras.
						intent = new Intent("com.pritafen.pianomusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", getCurrentUrl());
						intent.putExtra("com.pritafen.pianomusic.extra.AUTOPLAY", true);
						intent.putExtra("com.pritafen.pianomusic.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
						getActivityTitleForAnalytics();
						return (true);
					}
				}
				return (true);

			case CONTEXT_MENU_DOWNLOAD:
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
					return (true);
				}
				intent = new Intent("com.pritafen.pianomusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.pritafen.pianomusic.extra.AUTOPLAY", false);
				startService(intent);
				return (true);

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return (true);

			case CONTEXT_MENU_PAUSE:
				// Pause is only sent when the shown track is the one the service is playing.
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return (true);

			case CONTEXT_MENU_STOP:
				if (isServicePlaylistActive()) {
					intent = new Intent("com.pritafen.pianomusic.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return (true);

			case CONTEXT_MENU_REWIND:
				// Same steps as the rewind options item: seek to 0, clear the current item's saved
				// progress, and reset the seek bar only for the playing track.
				if (isServicePlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return (true);

			case CONTEXT_MENU_DELETE:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUrl());
					return (true);
				}
				intent = new Intent("com.pritafen.pianomusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.pritafen.pianomusic.extra.FROM_URI", getCurrentUrl());
				startService(intent);
				return (true);

		}
		return (super.onContextItemSelected(menuItem));
	}

	/**
	 * Ids 11 to 19 identify context items. They must stay unique because addMenuItem skips an id
	 * that is already in the menu.
	 */
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_DOWNLOAD= 12;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY= 11;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static final int CONTEXT_MENU_REWIND = 18;

	/**
	 * Adds an item only if its id is absent, so a choice that two checks both allow appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResourceId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResourceId);
		}
	}

	/**
	 * Tap on the play button or on the buttons container while not playing.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			play(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Tap while playing; pausePlayback ignores it unless this track is the one in the player.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Playback service connection. When it connects it draws the seek bar and reconciles this
	 * screen's playlist with the service's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The binder holds a reference to the service. If the reference is already empty the
			// method returns without marking the service bound.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;

			// Show playback position
			updateSeekBar();

			// Set initial playlist
			if (playlist != null) {
				// When both playlists match, the service's instance is adopted so this screen
				// reads the same current index and playback state.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Playlist already loaded in audio service
						playlist = servicePlaylist;
					} else {
						// Load playlist into audio service if stopped
						if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
								servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
								servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
							// Don't do anything
						} else {
							// A different playlist replaces the service's own only when the
							// service is not preparing, playing or paused, so other audio is not
							// interrupted.
							audioService.setPlaylist(playlist);
							audioService.startMode = 2;
						}
					}
				} else {
					// An empty or missing service playlist is always replaced with this screen's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startMode = 2;
				}

				// Rebuild the options menu
				supportInvalidateOptionsMenu();

				// Paused on the shown episode: the blink is stopped so the time label stays
				// steady.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.matchesItem(audioService.getCurrentItem())) {
						stopStatusBlink();
					}
				}
			} else {
				// Without a playlist of our own, take the service's playlist only when its player
				// type is the podcast's and it records this activity, by exact class name or by the
				// name fragment it holds.
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service's playlist is only taken when it has items and its player type is
				// the podcast's.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == Podcast_1577418881_9497735d7d_eedfe0adaf.PLAYER_TYPE_PODCAST) {
					String activityName = getClass().getName();
					if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.activityNameFragment)) {
						playlist = servicePlaylist;
						// Shows whichever track the service has as current.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference on an unexpected disconnect. audioBindRequested stays set, so
			// onStop still unbinds.
			serviceBound = false;
			audioService = null;
		}

	};

	/**
	 * Cache service connection. It loads the cache files, then updates the status text, saved
	 * position and menu items for the shown episode.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			// cacheBound is set even when the reference is already empty, but only a live service
			// gets the loads below.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// Loads and merges audio_cache.dat, then makes this podcast's own file current.
				// The LOADED receiver refreshes the menu for either of these two names.
				cacheService.loadAndMerge("audio_cache.dat");
				cacheService.setCurrentFile("Podcast_1577418881_9497735d7d_eedfe0adaf_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateStatus(audioItem.uri);
						// Restore saved position unless this track is the one in the player
						if (!isCurrentPlaying()) {
							restoreProgress(audioItem.uri);
						}
					}
					// Menu items depend on cache status, so they are recomputed now that the
					// service is available.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cache request flag stays set, so onStop still unbinds.
			cacheBound = false;
			cacheService = null;
		}

	};

	/**
	 * Receives playback broadcasts and applies those for this playlist and episode to the buttons,
	 * seek bar, time label and status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pritafen.pianomusic.broadcast.STATE_CHANGED".equals(action)) {
				// Update play state
				String stateString = intent.getStringExtra("com.pritafen.pianomusic.extra.STATE");
				// Player type 0 is the default when the extra is missing, and it fails the podcast
				// check below.
				int playerType = intent.getIntExtra("com.pritafen.pianomusic.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.pritafen.pianomusic.extra.CURRENT_ITEM");
				// Acts only when the player type is the podcast's, the broadcast item is the
				// playlist's current item, and that item is the displayed track. Any other state
				// resets the time to 0:00, shows the play button and blinks.
				if (playerType == Podcast_1577418881_9497735d7d_eedfe0adaf.PLAYER_TYPE_PODCAST && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.matchesItem(playlist.getCurrentItem())) {
					// valueOf needs the exact name of a PlaybackState constant; a missing or
					// unknown state string throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					CacheItem.CacheStatus statusValue = null;
					if (state == AudioService.PlaybackState.Playing) {
						// Playing redraws the seek bar, which starts progressUpdater, and the time
						// label blinks. The cache status is shown when there is one, with PLAYING
						// as the fallback.
						updateSeekBar();
						startStatusBlink();
						statusValue = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
					} else if (state == AudioService.PlaybackState.Paused) {
						stopStatusBlink();
						statusValue = CacheItem.CacheStatus.PAUSED;
					} else if (state == AudioService.PlaybackState.Stopped) {
						// Stopped clears the position to 0:00 before blinking; the cache status
						// wins over STOPPED when there is one.
						resetProgress();
						startStatusBlink();
						statusValue = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startStatusBlink();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isDownloadable()) {
								if (cacheService == null || !cacheService.hasFile(trackItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (statusValue != null) {
						setStatusText(statusValue);
					}
					// A track starting to play can change whether "go to current track" should be
					// visible.
					if (state == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					startStatusBlink();
				}
			} else if ("com.pritafen.pianomusic.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILE");
				// Only positions for the shown file are applied. They are milliseconds on the same
				// scale as the seek bar maximum, which loadTrack sets to durationSeconds * 1000.
				// Each position is also saved as cache progress so it survives leaving the screen.
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.pritafen.pianomusic.extra.SEEK_POSITION", 0);
					String positionLabel;
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						positionLabel = TimeFormatter.formatTime(position);
						setCurrentTime(positionLabel);
					}
					if (cacheService != null) {
						cacheService.setProgress(filename, position);
					}
				}

			} else if ("com.pritafen.pianomusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored

			} else if ("com.pritafen.pianomusic.broadcast.TRACK_CHANGED".equals(action)) {
				// Update track info
				int newTrackIndex = intent.getIntExtra("com.pritafen.pianomusic.extra.TRACK_INDEX", -1);
				// Follows the service to its new track. loadTrack ignores an index that is not in
				// the playlist, and -1 is the default when the extra is missing.
				if (newTrackIndex != trackIndex) {
					// New track starting, show details
					loadTrack(newTrackIndex);
				}

			} else if ("com.pritafen.pianomusic.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the service is bound, whatever episode the
				// error came from.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}

	}

	/**
	 * Receives cache broadcasts and, for the shown episode's URI, updates the status text,
	 * progress bar and download-related menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pritafen.pianomusic.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.pritafen.pianomusic.extra.FILENAME");
				if (cacheName != null) {
					// Only the two cache files this screen loads trigger a menu refresh.
					if (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast_1577418881_9497735d7d_eedfe0adaf_cache.dat")) {
						updateMenuItems();
					}
				}

			} else if ("com.pritafen.pianomusic.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
				// A download started for this episode: the menu switches from download to cancel.
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					updateMenuItems();
				}

			} else if ("com.pritafen.pianomusic.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.pritafen.pianomusic.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Finished and already-cached downloads are handled the same way: progress hidden,
				// menu refreshed, status set to DOWNLOADED.
				String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						// The player's position is stored with the DOWNLOADED status when the player
						// is on this episode. Otherwise -1 stands for "no position" and only the
						// status is set.
						int position = isCurrentPlaying() ? audioService.getPosition() : -1;
						// -1 here means no live player position, so only the status is stored; any
						// saved progress stays as it was.
						if (position != -1) {
							cacheService.setProgressAndStatus(filename, position, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							cacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}

			} else if ("com.pritafen.pianomusic.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					// The "deleted" message replaces the status for 4500 ms, and then the real
					// status is computed again.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The delayed runnable reads the service fields when it runs, so a service
						// that disconnected during the delay is skipped. The cache status is the
						// fallback when nothing is playing or paused.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else {
										if (cacheService != null) {
											setStatusText(cacheService.getStatus(getCurrentUrl()));
										}
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// A toast confirms the deletion while the status line shows the temporary
					// message.
					Toast.makeText(Podcast_1577418881_9497735d7d_eedfe0adaf_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}

			} else if ("com.pritafen.pianomusic.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					// A cancelled download shows CANCELLED and brings the download item back.
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}

			} else if ("com.pritafen.pianomusic.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					// A non-empty error message is shown as formatted text; otherwise the generic
					// ERROR label is used.
					String errorMessage = intent.getStringExtra("com.pritafen.pianomusic.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}

			} else if ("com.pritafen.pianomusic.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes carry the file in FILE rather than FROM_URI, unlike the other
				// cache broadcasts.
				String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					String status = intent.getStringExtra("com.pritafen.pianomusic.extra.STATUS");
					if (status != null) {
						// valueOf needs the exact name of a CacheStatus constant and throws on an
						// unknown name.
						CacheItem.CacheStatus statusValue = CacheItem.CacheStatus.valueOf(status);
						setStatusText(statusValue);
						updateMenuItems();
					}
				}

			}
		}

	}

	/**
	 * Receives byte-level download progress, cancel and error broadcasts and mirrors them in the
	 * status text and progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pritafen.pianomusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					long progress = intent.getLongExtra("com.pritafen.pianomusic.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.pritafen.pianomusic.extra.TOTAL_BYTES", 0);
					// A positive total means the size is known, so the text reads "x of y" and the
					// bar gets a maximum. Progress and total both go through toProgressValue so
					// they share one scale. The bar is visible while progress is below total; once
					// progress equals total the two values match and it hides.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatBytesOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressValue = TimeFormatter.toProgressValue(progress);
						int totalValue = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					} else {
						// Unknown size: only the bytes received so far are shown and the bar is
						// left as it is.
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}

			} else if ("com.pritafen.pianomusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}

			} else if ("com.pritafen.pianomusic.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.pritafen.pianomusic.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.pritafen.pianomusic.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					// An error hides the progress bar whether or not a message came with it.
					hideDownloadProgress();
					updateMenuItems();
				}

			}
		}

	}

	/**
	 * True when the shown track is the playlist's current index, whether or not the audio service
	 * holds this playlist.
	 */
	private boolean isCurrentTrack() {
		if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
			return (true);
		}
		return (false);
	}

	/**
	 * True only when the service is bound, holds an equal playlist, and its playing index is the
	 * shown track. Many UI updates are limited to this case.
	 */
	private boolean isCurrentPlaying() {
		if (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()) && audioService.playingIndex == trackIndex) {
			return (true);
		}
		return (false);
	}

	/**
	 * True when the service is bound and holds an equal playlist, whatever track it is on.
	 */
	private boolean isServicePlaylistActive() {
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
			return (true);
		}
		return (false);
	}

	/**
	 * Starts playback of the shown track in one of three ways: send PLAY to the audio service at
	 * once; stream it; or, for a downloadable file not yet cached in download mode, start a
	 * download. Every PLAY intent carries the track index, podcast player type and seek bar
	 * position. An invalid index or a missing playlist does nothing.
	 */
	private void play(PlayerMode playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The service gets this playlist before PLAY is sent, so the TRACK_INDEX in the intent
		// refers to the right list. Autoplay is turned on.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startMode = 2;
			audioService.setAutoplay(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			// Local or offline files play directly. The seek position is also saved as cache
			// progress so the cache matches where playback starts.
			if (audioItem.isLocal() || audioItem.isOffline()) {
				// Local
				Intent serviceIntent = new Intent("com.pritafen.pianomusic.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("com.pritafen.pianomusic.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.pritafen.pianomusic.extra.PLAYER_TYPE", Podcast_1577418881_9497735d7d_eedfe0adaf.PLAYER_TYPE_PODCAST);
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("com.pritafen.pianomusic.extra.SEEK_TO", seekPosition);
				if (cacheService != null) {
					cacheService.setProgress(audioItem.uri, seekPosition);
				}
				setStatusText(CacheItem.CacheStatus.PLAYING);
				startAndBind(serviceIntent);
			} else if (audioItem.isStreamOnly() || !audioItem.isDownloadable()) {
				// Streams and files the cache cannot take play from the network at once.
				Intent serviceIntent = new Intent("com.pritafen.pianomusic.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("com.pritafen.pianomusic.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.pritafen.pianomusic.extra.PLAYER_TYPE", Podcast_1577418881_9497735d7d_eedfe0adaf.PLAYER_TYPE_PODCAST);
				serviceIntent.putExtra("com.pritafen.pianomusic.extra.SEEK_TO", getSeekPosition());
				setStatusText(CacheItem.CacheStatus.STREAMING);
				startAndBind(serviceIntent);
			} else {
				// Downloadable episodes need the cache service to check status, so an unbound
				// cache service stops here with a toast.
				if (cacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}
				// Check cache status
				if (cacheService.hasFile(audioItem.uri)) {
					// A cached file plays from the cache. The status reads STREAMING only if the
					// service is already streaming this same file.
					Intent serviceIntent = new Intent("com.pritafen.pianomusic.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.pritafen.pianomusic.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.pritafen.pianomusic.extra.PLAYER_TYPE", Podcast_1577418881_9497735d7d_eedfe0adaf.PLAYER_TYPE_PODCAST);
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.pritafen.pianomusic.extra.SEEK_TO", seekPosition);
					cacheService.setProgress(audioItem.uri, seekPosition);
					CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.PLAYING;
					// getCurrentItem is dereferenced here without a null check, so this relies on
					// the bound service always having a current item.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
						newStatus = CacheItem.CacheStatus.STREAMING;
					}
					setStatusText(newStatus);
					startAndBind(serviceIntent);
					return;
				}
				// Stream mode plays from the network without caching first. The status reads
				// PLAYING if the service is already playing the downloaded copy of this file.
				if (playerType == PlayerMode.STREAM) {
					Intent serviceIntent = new Intent("com.pritafen.pianomusic.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.pritafen.pianomusic.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.pritafen.pianomusic.extra.PLAYER_TYPE", Podcast_1577418881_9497735d7d_eedfe0adaf.PLAYER_TYPE_PODCAST);
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.pritafen.pianomusic.extra.SEEK_TO", seekPosition);
					cacheService.setProgress(audioItem.uri, seekPosition);
					CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.STREAMING;
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isDownloadedPlaying()) {
						newStatus = CacheItem.CacheStatus.PLAYING;
					}
					setStatusText(newStatus);
					startAndBind(serviceIntent);
					return;
				}
				// File not in cache
				if (isDownloadAllowed(audioItem.uri)) {
					// Reached in download mode when the file is not cached and a download is
					// allowed. An empty URI falls through and nothing happens.
					String fromFilename = audioItem.uri;
					if (fromFilename != null && fromFilename.length() > 0) {
						// Check if external storage is available
						if (NetworkState.isAvailable()) {
							// The seek position is saved first so the cache keeps it until the
							// download finishes. download is called with true here, while the
							// plain download actions pass false.
							cacheService.setProgress(audioItem.uri, getSeekPosition());
							boolean ok = cacheService.download(fromFilename, true);
							if (!ok) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * startService keeps the audio service running past any unbind. A new bind is requested only
	 * while not connected; when already connected the seek bar is redrawn at once.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Offers streaming unless the cache already reports the file as streaming, downloading,
	 * downloaded, playing or paused. Always false without a bound cache service.
	 */
	private boolean shouldAddStreamMenuItem(String filename) {
		if (cacheService == null) {
			return (false);
		}
		CacheItem.CacheStatus status = cacheService.getStatus(filename);
		if (status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED) {
			return (false);
		}
		return (true);
	}

	/**
	 * Refuses a download while the file is queued, downloading, already downloaded or playing.
	 * Always false without a bound cache service.
	 */
	private boolean isDownloadAllowed(String filename) {
		if (cacheService == null) {
			return (false);
		}
		CacheItem.CacheStatus status = cacheService.getStatus(filename);
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) {
			return (false);
		}
		return (true);
	}

	/**
	 * Used for the cancel choice in the context menu and in onPrepareOptionsMenu.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null) {
			return (false);
		}
		CacheItem.CacheStatus status = cacheService.getStatus(filename);
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
			return (true);
		}
		return (false);
	}

	/**
	 * Narrower than isQueuedOrDownloading: a queued file does not count. updateMenuItems uses this
	 * for the cancel item.
	 */
	private boolean isDownloading(String filename) {
		if (cacheService == null) {
			return (false);
		}
		CacheItem.CacheStatus status = cacheService.getStatus(filename);
		if (status == CacheItem.CacheStatus.DOWNLOADING) {
			return (true);
		}
		return (false);
	}

	/**
	 * Matches a name against the shown episode's URI. A null or empty name never matches.
	 */
	private boolean isCurrentFile(String filename) {
		if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
			return (true);
		}
		return (false);
	}

	/**
	 * Same test as isCurrentPlaying. The cache is marked PAUSED before the PAUSE intent is sent,
	 * so the stored status is already updated when the state broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.playingIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
			}
			Intent serviceIntent = new Intent("com.pritafen.pianomusic.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}

	}

	/**
	 * Prefers the cache's status and falls back to defaultValue only for NONE or an unbound cache.
	 * For example, a DOWNLOADED file that starts playing still shows DOWNLOADED, while an uncached
	 * one shows PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus defaultValue) {
		CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
		if (status != CacheItem.CacheStatus.NONE) {
			return status;
		}
		return defaultValue;
	}

	/**
	 * Current seek bar value in milliseconds, or 0 when the seek bar is not found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return (seekBar.getProgress());
		}
		return 0;
	}

	/**
	 * NONE stands in for "unknown" while the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String filename) {
		return (cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE);
	}

	/**
	 * Only a positive saved position moves the seek bar. Zero or a missing entry leaves the bar
	 * and time label as they are.
	 */
	private void restoreProgress(String filename) {
		if (cacheService != null) {
			int position = cacheService.getProgress(filename);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					String positionLabel = TimeFormatter.formatTime(position);
					setCurrentTime(positionLabel);
				}
			}
		}
	}

	/**
	 * Polls the player once a second. It redraws the seek bar only when the shown track is the
	 * playing one, and it posts itself again only while playing, so pausing or stopping ends the
	 * loop. A null seekBar, as after onStop, also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.playingIndex == trackIndex) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Keep updating while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Draws the seek bar and time labels. When the service has a prepared player on the shown
	 * track, live position and duration are used and polling starts. Otherwise the position saved
	 * in the cache is shown. A new change listener is installed and the buttons are updated on
	 * each call.
	 */
	private void updateSeekBar() {
		String timeText;
		int max, progress, seconds;

		String emptyTimeText = "0:00";

		// Show selected play position or restore saved position from cache
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Nothing is drawn while the audio service is not bound, not even the cached position.
		if (seekBar != null && audioService != null) {
			boolean playlistMatch = playlist != null && playlist.matches(audioService.getPlaylist());
			boolean indexMatch = audioService.playingIndex == trackIndex;
			if (audioService.isPrepared() && playlistMatch && indexMatch) {
				// Show current progress
				max = audioService.getDuration();
				// The maximum comes from the player's duration, in the same milliseconds as the
				// position broadcasts.
				seekBar.setMax(max);
				progress = audioService.getPosition();
				if (progress > 0) {
					// Show current position
					seekBar.setProgress(progress);
					timeText = TimeFormatter.formatTime(progress);
				} else {
					seekBar.setProgress(0);
					timeText = emptyTimeText;
				}
				setCurrentTime(timeText);

				// The same duration is formatted for the total label, with "0:00" when it is not
				// positive.
				seconds = audioService.getDuration();
				timeText = seconds > 0 ? TimeFormatter.formatTime(seconds) : emptyTimeText;
				setTotalTime(timeText);

				if (audioService.isPlaying()) {
					// Starts progressUpdater only while actually playing; a paused player shows a
					// fixed position.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not the playing track: the saved cache position is shown, or 0 when there is
				// none or the cache service is not bound.
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && audioItem != null) {
					// Restore playback position from cache
					progress = cacheService.getProgress(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						timeText = TimeFormatter.formatTime(progress);
					} else {
						seekBar.setProgress(0);
						timeText = emptyTimeText;
					}
					setCurrentTime(timeText);
				} else {
					seekBar.setProgress(0);
				}
			}
			// Only changes made by the user act. They seek the player if this track is playing and
			// always save the new position as cache progress, so dragging works before playback as
			// a start offset for play().
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.playingIndex == trackIndex) {
							// Direct play update
							audioService.seekTo(progress);
						}
						String positionLabel = TimeFormatter.formatTime(progress);
						setCurrentTime(positionLabel);
						// Save updated position
						if (cacheService != null) {
							cacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});
			// Shows pause only when the service is playing this same track.
			updatePlayPauseButtons(audioService.isPlaying() && playlistMatch && indexMatch);
		}
	}

	/**
	 * URI of the shown episode, or an empty string with no playlist or no item at trackIndex.
	 */
	private String getCurrentUrl() {
		String filename = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				filename = audioItem.uri;
			}
		}
		return (filename);
	}

	/**
	 * The parameter shadows the field. An index with no item returns before anything changes, so
	 * trackIndex only ever holds a valid index or -1. Then the title, position label, date,
	 * description and artist are drawn, followed by cache status, saved position, duration and
	 * menu state.
	 */
	private void loadTrack(int trackIndex) {
		String title = "", time = "";

		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		this.trackIndex = trackIndex;

		// Name
		title = audioItem.title;

		// Description
		String description = audioItem.description;

		// Date
		if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
			// The date is shown relative to now at minute resolution with abbreviations. A date
			// that does not parse is shown as the raw pubDate string.
			Date pubDateDate = DateParser.parse(audioItem.pubDate);
			Date todayDate = new Date();
			if (pubDateDate != null) {
				time = DateUtils.getRelativeTimeSpanString(pubDateDate.getTime(), todayDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				time = audioItem.pubDate;
			}
		}

		// Update episode heading
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}

		// X of Y
		TextView subHeadingView = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// Shows a 1-based position; trackIndex 0 in a 12-item playlist passes 1 and 12 to the
			// x_of_y format.
			String subText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (subHeadingView != null) {
				subHeadingView.setText(subText);
				subHeadingView.setVisibility(View.VISIBLE);
			}
		} else {
			if (subHeadingView != null) {
				subHeadingView.setVisibility(View.GONE);
			}
		}

		// Date
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (time != null && time.length() > 0) {
			if (dateView != null) {
				dateView.setText(time);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}

		// Description
		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null) {
			// A null description shows a placeholder string; an empty one is shown as it is.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionView.setText(description);
		}

		// Artist
		TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistsView = (TextView) findViewById(R.id.artist_text);
		// Null artist is treated as empty, which hides the artist heading, divider and text
		// together.
		String artist = audioItem.artist != null ? audioItem.artist : "";
		if (artist.length() > 0) {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistsView != null) {
				artistsView.setText(artist);
				artistsView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistsView != null) {
				artistsView.setVisibility(View.GONE);
			}
		}

		// Show download status
		updateStatus(audioItem.uri);

		// Hide download progress
		if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
			// The progress bar stays visible only while this episode is downloading, so moving
			// away from a running download hides it.
			hideDownloadProgress();
		}

		// Restore playback position
		restoreProgress(audioItem.uri);

		// Get track's duration
		if (audioItem.durationSeconds > 0) {
			// durationSeconds is the item's metadata duration. The seek bar maximum is set in
			// milliseconds, for example 90 seconds becomes 90000. A duration of 0 keeps the
			// previous maximum and total label.
			String totalTime = TimeFormatter.formatDuration(audioItem.durationSeconds);
			setTotalTime(totalTime);
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.durationSeconds * 1000);
			}
		}

		// Menu visibility depends on which track is shown, so it is recomputed after the switch.
		updateGotoTrackItem();
		updateMenuItems();

		// Syncs the buttons, blink and status text with the service's current state.
		updatePlaybackState();

		getActivityTitleForAnalytics();

		String analyticsLabel = "Podcast (" + AppUtils.getParentName(this, parentClassIndex) + ")";
	}

	/**
	 * No cache service, no update: the status text keeps what it showed before.
	 */
	private void updateStatus(String filename) {
		if (cacheService != null) {
			setStatusText(cacheService.getStatus(filename));
		}
	}

	/**
	 * Writes free text such as buffering, byte counts or errors instead of a status label.
	 */
	private void setStatusMessage(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * STOPPED and READY blank the line; other statuses show their own label.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	// Download Progress Bar

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Each run flips the time label between visible and invisible. It only acts once timeCurrent
	 * has been looked up; the timing belongs to PeriodicTask.
	 */
	private PeriodicTask statusBlinker = new PeriodicTask(new Runnable() {
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Reads the state straight from the service and applies the same mapping as the STATE_CHANGED
	 * broadcast. Unlike the broadcast, it does not check that the service is on this track.
	 */
	private void updatePlaybackState() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheStatus statusValue = null;
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startStatusBlink();
				statusValue = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopStatusBlink();
				statusValue = CacheItem.CacheStatus.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startStatusBlink();
				statusValue = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startStatusBlink();
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable()) {
						if (cacheService == null || !cacheService.hasFile(trackItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
			if (statusValue != null) {
				setStatusText(statusValue);
			}
		}
	}

	/**
	 * The label is shown again, so a blink stopped in its hidden phase does not leave it hidden.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
		if (timeCurrent != null) {
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The blink starts only after the time label has been looked up. The label is made visible
	 * first so each blink starts from the shown phase.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null && timeCurrent != null) {
			statusBlinker.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows exactly one of play or pause and points the container's click listener at the matching
	 * action.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * "Go to current track" is shown only when the service holds this playlist and its current
	 * track is not the shown one. The menu is invalidated only when the visibility actually
	 * changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean showItem = audioService != null && trackIndex != -1 && isServicePlaylistActive() && !isCurrentTrack();
			if (isVisible != showItem) {
				gotoTrackItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Puts the seek bar and time label back to the start without changing the saved cache
	 * progress.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Recomputes the download, cancel and delete items from cache state, and hides all three
	 * without a cache service or a playlist. The menu is invalidated only when at least one
	 * visibility changed, which avoids rebuilding it on every progress broadcast.
	 */
	private void updateMenuItems() {
		boolean refreshMenu = false;
		if (cacheService != null && playlist != null) {
			String filename = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isDownloadable() && !cacheService.hasFile(filename);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				// Download needs a downloadable item that is not cached and an allowed status.
				boolean newVisible = isDownloadable && isDownloadAllowed(filename);
				if (isVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					refreshMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean newVisible = isDownloadable && isDownloading(filename);
				if (isVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					refreshMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				// Delete depends only on the file being cached, not on any download status.
				boolean newVisible = audioItem != null && audioItem.isDownloadable() && cacheService.hasFile(getCurrentUrl());
				if (isVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					refreshMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshMenu = true;
			}
		}
		if (refreshMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Runs before each display of the options menu and sets every dynamic item from scratch.
	 * Unlike updateMenuItems, it also respects downloadsEnabled and shows cancel for queued
	 * downloads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Visible only when the service holds this playlist, it has a current track, and
				// that track is not the one shown.
				gotoTrackItem.setVisible(matchingPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String filename = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isDownloadable() && !cacheService.hasFile(filename);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable ? isDownloadAllowed(filename) : false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable ? isQueuedOrDownloading(filename) : false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && cacheService.hasFile(getCurrentUrl()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

}
