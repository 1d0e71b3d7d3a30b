/*
 * Holds a list of AudioItem tracks, a current index (-1 until a track is chosen) and the modes
 * that decide how next and previous move. The private step method does the moving for both, either
 * in list order or through shuffleOrder, a permutation of the item indices. Builder turns parallel
 * string arrays into a playlist in one call. PlaylistExpander does the same while checking a
 * cancel flag between items. PlaylistFile writes a playlist as JSON to a private app file and
 * rebuilds it through the private constructor and direct field writes.
 */
package com.nordadex.dugem;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of the player screen with the current index and the shuffle and repeat modes. Built
 * from the track resource arrays (Builder, PlaylistExpander) or from a saved file (PlaylistFile).
 */
public class Playlist {

	private static final String TAG = "Playlist";
	/* The assets folder of the bundled tracks: uri "a.wav" is assets/audio/a.wav.
	 */
	private static final String ASSETS_FOLDER = "audio";

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum UpdateMode {MANUAL, AUTOMATIC}

	public enum AdvanceReason {MANUAL, COMPLETED}

	public String id;
	public String title;
	public String name;
	public String origin;
	public String folder;
	public String className;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public UpdateMode updateMode = UpdateMode.MANUAL;
	public Builder.Source source = Builder.Source.RESOURCES;
	/**
	 * Where step begins in SEQUENTIAL mode when no track is current. An out-of-range value is
	 * ignored and 0 is used.
	 */
	public int startIndex;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * step walks positions in this list, and the values it finds are item indices. step rebuilds
	 * the list when its size no longer matches items.
	 */
	public List<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * The value -1 means no track is current. setCurrentIndex stores any value, and the getters
	 * treat out-of-range values as no track.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * A playlist from what the file loaded.
	 */
	public Playlist(PlaylistFile loaded, Context context) {
		// Takes the loaded playlist's field values and shares its items and shuffleOrder lists
		// rather than copying them. playerState is not copied, so it starts as Stopped.
		Playlist pl = loaded.playlist;
		id = pl.id;
		title = pl.title;
		name = pl.name;
		origin = pl.origin;
		folder = pl.folder;
		className = pl.className;
		shuffleMode = pl.shuffleMode;
		repeatMode = pl.repeatMode;
		updateMode = pl.updateMode;
		source = pl.source;
		startIndex = pl.startIndex;
		items = pl.items;
		shuffleOrder = pl.shuffleOrder;
		currentIndex = pl.currentIndex;
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// False for any out-of-range index, so isCurrentIndex(-1) is false even while currentIndex
		// is -1.
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The key of the item in the AudioCacheMap: its uri.
	 */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		// Returns an empty string for an invalid index or a track without a uri.
		return item != null && item.uri != null ? item.uri : "";
	}

	/**
	 * A new random order of all the indices, walked by next() and previous() in SHUFFLE mode.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		// Each call gives a new random order. An empty playlist gets an empty order.
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track. A completed track repeats with ONE_TRACK; past the end the list
	 * wraps only with ALL_TRACKS, else the index stays and false is returned.
	 */
	public boolean next(AdvanceReason reason) {
		if (size() == 0) {
			return false;
		}
		// Only an automatic advance after a track completes repeats it; a MANUAL next under
		// ONE_TRACK still moves on. Here the index is unchanged, and true tells the caller to play
		// the same track again.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	public boolean previous() {
		if (size() == 0) {
			return false;
		}
		return step(-1);
	}

	private boolean step(int delta) {
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// Also covers items changed since the last shuffle: a 5-entry order for 6 items is
		// replaced, so shuffleOrder.get never receives a stale position.
		if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size())) {
			shuffle();
		}
		int n = size();
		// pos is a position in the walking order. In SHUFFLE it is the place of the current index
		// in shuffleOrder; otherwise it is the index itself. For example, order [2,0,3,1] with
		// current 0 gives pos 1.
		int pos = !isValidIndex(currentIndex) ? -1 : shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
		if (pos == -1) {
			// no current track yet: begin at the start index (the first of the order when shuffled)
			pos = shuffled || !isValidIndex(startIndex) ? 0 : startIndex;
		} else {
			// Continuing the example, next gives pos 2 and so index 3. previous from pos 0 gives
			// -1, which is out of range.
			pos += delta;
			if (pos < 0 || pos >= n) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					// Without ALL_TRACKS the index stays on the first or last track, and false
					// tells the caller there is no further track.
					return false;
				}
				// Wraps in both directions: with 4 tracks, pos 4 becomes 0 and pos -1 becomes 3.
				pos = (pos + n) % n;
			}
		}
		// In SHUFFLE the position is mapped back to an item index.
		currentIndex = shuffled ? shuffleOrder.get(pos) : pos;
		return true;
	}

	public boolean isSame(Playlist other) {
		// Compares ids only, so two playlists with null ids count as the same.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	public static boolean isExpandable(Context context) {
		// True only while ConnectivityChecker reports a connected network.
		return ConnectivityChecker.isConnected();
	}

	public static void logState() {
		Log.d(TAG, "logState");
	}

	private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> list = new ArrayList<>();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				list.add(createItem(files, titles, descriptions, types, i));
			}
		}
		return list;
	}

	private static AudioItem createItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
		// A missing or short parallel array gives null for that field: with 3 files and titles of
		// length 2, the third title is null. Only the type "stream", in any case, makes a live
		// stream; anything else, null included, makes a file.
		String type = at(types, i);
		return new AudioItem(files[i], at(titles, i), at(descriptions, i),
				"stream".equalsIgnoreCase(type) ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE);
	}

	private static String at(String[] values, int i) {
		return values != null && i < values.length ? values[i] : null;
	}

	public static class Builder {

		public enum Source {RESOURCES, FILE}

		public String id;
		public UpdateMode updateMode = UpdateMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public Source source = Source.RESOURCES;
		private List<AudioItem> tracks = new ArrayList<>();

		public Builder(Context context) {
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Replaces any earlier tracks.
			tracks = createItems(files, titles, descriptions, types);
		}

		public Playlist build() {
			Playlist pl = new Playlist();
			pl.id = id;
			pl.updateMode = updateMode;
			pl.shuffleMode = shuffleMode;
			pl.repeatMode = repeatMode;
			pl.className = ownerClassName;
			pl.source = source;
			pl.folder = ASSETS_FOLDER;
			// The list is copied, so a later setTracks on this builder does not change the built
			// playlist.
			pl.items = new ArrayList<>(tracks);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				pl.shuffle();
			}
			return pl;
		}
	}

	/**
	 * Fills a new playlist from the track arrays. Cancellable from another thread between items.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

		public Builder.Source source = Builder.Source.RESOURCES;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int startIndex;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		/**
		 * Volatile, so a cancel() from another thread is seen by the loop in expand.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;
		private final String id;
		private final String name;
		private Playlist playlist;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Returns this for chaining with getPlaylist. Cancellation is checked before starting,
		 * before each item and before publishing, so a cancelled expand leaves playlist unset.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
			if (isCancelled()) {
				return this;
			}
			state = ExpanderState.RUNNING;
			List<AudioItem> list = new ArrayList<>();
			int n = files != null ? files.length : 0;
			for (int i = 0; i < n; i++) {
				if (isCancelled()) {
					return this;
				}
				list.add(createItem(files, titles, descs, types, i));
			}
			Playlist pl = new Playlist();
			pl.id = id;
			pl.name = name;
			pl.folder = ASSETS_FOLDER;
			pl.updateMode = UpdateMode.AUTOMATIC;
			pl.source = source;
			pl.repeatMode = repeatMode;
			pl.startIndex = startIndex;
			pl.shuffleMode = shuffleMode;
			pl.items = list;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				pl.shuffle();
			}
			if (isCancelled()) {
				return this;
			}
			// playlist is written before the volatile state becomes DONE, so a thread that reads
			// DONE also sees the playlist.
			playlist = pl;
			state = ExpanderState.DONE;
			return this;
		}

		/**
		 * The expanded playlist; null when cancelled or not expanded.
		 */
		public Playlist getPlaylist() {
			// A cancel after DONE still hides the playlist.
			return isCancelled() ? null : playlist;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}

	/**
	 * A playlist stored as JSON in the app's files dir, with its save time.
	 */
	public static class PlaylistFile {

		public enum LoaderState {PENDING, RUNNING, DONE, CANCELLED, FAILED}

		/**
		 * Volatile for the same cross-thread cancel as PlaylistExpander.state.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the file. Throws FileNotFoundException when there is none and IOException when it
		 * cannot be read or parsed (state FAILED).
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			// The whole file is read into memory before parsing. A cancel seen during the read
			// returns with timestamp and playlist unchanged and the state left CANCELLED.
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				long time = json.getLong("timestamp");
				Playlist pl = fromJson(json.getJSONObject("playlist"));
				if (isCancelled()) {
					return;
				}
				// These fields are set only after the whole JSON has parsed, so a failed or
				// cancelled load keeps the previous timestamp and playlist.
				timestamp = time;
				playlist = pl;
				state = LoaderState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException comes from Enum.valueOf on an unknown name, such as
				// "RANDOM" for shuffleMode. Both kinds of error become an IOException.
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			// MODE_PRIVATE replaces any earlier content of the file.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				long time = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				// The layout is {"timestamp": millis, "playlist": {...}}, the two keys that load
				// requires.
				json.put("timestamp", time);
				json.put("playlist", toJson(playlist));
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				timestamp = time;
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist file " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		private static JSONObject toJson(Playlist pl) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("id", pl.id);
			o.put("title", pl.title);
			o.put("name", pl.name);
			o.put("origin", pl.origin);
			o.put("folder", pl.folder);
			o.put("className", pl.className);
			// Enums are stored by name. JSONObject.put with a null value removes the key, so null
			// fields are simply absent and fromJson's optString reads them back as null.
			o.put("shuffleMode", pl.shuffleMode != null ? pl.shuffleMode.name() : null);
			o.put("repeatMode", pl.repeatMode != null ? pl.repeatMode.name() : null);
			o.put("updateMode", pl.updateMode != null ? pl.updateMode.name() : null);
			o.put("source", pl.source != null ? pl.source.name() : null);
			o.put("startIndex", pl.startIndex);
			// Saved as is, -1 included, so a reloaded playlist resumes at the same track.
			o.put("currentIndex", pl.currentIndex);
			JSONArray items = new JSONArray();
			for (int i = 0; i < pl.size(); i++) {
				AudioItem item = pl.items.get(i);
				JSONObject it = new JSONObject();
				it.put("uri", item.uri);
				it.put("title", item.title);
				it.put("description", item.description);
				it.put("artist", item.artist);
				it.put("album", item.album);
				it.put("year", item.year);
				it.put("type", item.type != null ? item.type.name() : null);
				items.put(it);
			}
			o.put("items", items);
			if (pl.shuffleOrder != null) {
				// Omitted when null. fromJson then leaves shuffleOrder null, and step builds one
				// when it is needed.
				o.put("shuffleOrder", new JSONArray(pl.shuffleOrder));
			}
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist pl = new Playlist();
			pl.id = o.optString("id", null);
			pl.title = o.optString("title", null);
			pl.name = o.optString("name", null);
			pl.origin = o.optString("origin", null);
			pl.folder = o.optString("folder", null);
			pl.className = o.optString("className", null);
			String mode = o.optString("shuffleMode", null);
			pl.shuffleMode = mode != null ? ShuffleMode.valueOf(mode) : null;
			mode = o.optString("repeatMode", null);
			pl.repeatMode = mode != null ? RepeatMode.valueOf(mode) : null;
			mode = o.optString("updateMode", null);
			pl.updateMode = mode != null ? UpdateMode.valueOf(mode) : null;
			mode = o.optString("source", null);
			pl.source = mode != null ? Builder.Source.valueOf(mode) : null;
			// startIndex, currentIndex and items are required. A missing one throws JSONException,
			// which load reports as a bad file.
			pl.startIndex = o.getInt("startIndex");
			pl.currentIndex = o.getInt("currentIndex");
			JSONArray items = o.getJSONArray("items");
			List<AudioItem> list = new ArrayList<>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject it = items.getJSONObject(i);
				String type = it.optString("type", null);
				// Each item is rebuilt through the four-argument constructor, then artist, album
				// and year are set, matching the seven keys toJson writes.
				AudioItem item = new AudioItem(it.optString("uri", null), it.optString("title", null),
						it.optString("description", null), type != null ? AudioItem.Type.valueOf(type) : null);
				item.artist = it.optString("artist", null);
				item.album = it.optString("album", null);
				item.year = it.optString("year", null);
				list.add(item);
			}
			pl.items = list;
			JSONArray order = o.optJSONArray("shuffleOrder");
			if (order != null) {
				// Taken as stored; step replaces it only when its length differs from the item
				// count.
				pl.shuffleOrder = new ArrayList<>();
				for (int i = 0; i < order.length(); i++) {
					pl.shuffleOrder.add(order.getInt(i));
				}
			}
			return pl;
		}
	}
}
