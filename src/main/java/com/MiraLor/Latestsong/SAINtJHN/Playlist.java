package com.MiraLor.Latestsong.SAINtJHN;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header fields and its tracks. Made by PlaylistBuilder or read by PlaylistFile,
 * and not changed afterwards.
 */
public class Playlist {

	public final String id;
	public final String title;
	public final String description;
	public final String copyright;
	public final String author;
	public final String image;
	public final List<AudioItem> tracks;

	private Playlist(String id, String title, String description, String copyright,
			String author, String image, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.copyright = copyright;
		this.author = author;
		this.image = image;
		this.tracks = Collections.unmodifiableList(tracks);
	} /* Playlist */

	/**
	 * A playlist in one of the app's private files. The file is a DataOutputStream of the MAGIC
	 * int, the time it was written, the six header strings, the track count and four strings for
	 * each track; each string is a boolean (present) followed, if true, by its UTF text.
	 */
	public static class PlaylistFile {

		public enum CancelReason { NONE, CANCELLED }

		/** "PLS1", so a file of any other kind is not taken for a playlist. */
		private static final int MAGIC = 0x504c5331;

		/** Set from another thread; a read stops before its next track. */
		public volatile CancelReason cancelReason = CancelReason.NONE;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private Context context;
		private String name;
		private volatile boolean opening = false;
		private volatile boolean reading = false;
		private volatile boolean failed = false;

		public PlaylistFile() {
			this(null);
		} /* PlaylistFile */

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		} /* PlaylistFile */

		/**
		 * Reads the header of the named file. FileNotFoundException when there is no such file;
		 * a file without a playlist header sets hasFailed instead of throwing.
		 */
		public void open(Context context, String name) throws IOException {
			opening = true;
			try {
				this.context = context;
				this.name = name;
				failed = false;
				DataInputStream in = openInput();
				try {
					failed = !readHeader(in);
				} finally {
					in.close();
				}
			} finally {
				opening = false;
			}
		} /* open */

		/**
		 * Reads the playlist from the file that open found. Returns null if cancelled.
		 */
		public Playlist read(Context context) throws IOException {
			if (name == null || failed) {
				throw new IOException("No playlist file open");
			}
			reading = true;
			this.context = context;
			DataInputStream in = openInput();
			try {
				if (!readHeader(in)) {
					throw new IOException(name + " is no longer a playlist");
				}
				String id = readString(in);
				String title = readString(in);
				String description = readString(in);
				String copyright = readString(in);
				String author = readString(in);
				String image = readString(in);
				int count = in.readInt();
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return null;
					}
					tracks.add(new AudioItem(readString(in), readString(in),
							readString(in), readString(in)));
				}
				return new Playlist(id, title, description, copyright, author, image, tracks);
			} finally {
				in.close();
				reading = false;
			}
		} /* read */

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void write(Context context, String name) throws IOException {
			timestamp = System.currentTimeMillis();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(name, Context.MODE_PRIVATE)));
			try {
				out.writeInt(MAGIC);
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.title);
				writeString(out, playlist.description);
				writeString(out, playlist.copyright);
				writeString(out, playlist.author);
				writeString(out, playlist.image);
				out.writeInt(playlist.tracks.size());
				for (AudioItem item : playlist.tracks) {
					writeString(out, item.filename);
					writeString(out, item.title);
					writeString(out, item.description);
					writeString(out, item.type);
				}
			} finally {
				out.close();
			}
		} /* write */

		public boolean hasFailed() {
			return failed;
		} /* hasFailed */

		public boolean isCancelled() {
			return cancelReason == CancelReason.CANCELLED;
		} /* isCancelled */

		public boolean isOpening() {
			return opening;
		} /* isOpening */

		public boolean isReading() {
			return reading;
		} /* isReading */

		private DataInputStream openInput() throws IOException {
			return new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
		} /* openInput */

		/**
		 * Reads the magic number and the timestamp; false if the file is too short or of
		 * another kind.
		 */
		private boolean readHeader(DataInputStream in) throws IOException {
			try {
				if (in.readInt() != MAGIC) {
					return false;
				}
				timestamp = in.readLong();
				return true;
			} catch (EOFException e) {
				return false;
			}
		} /* readHeader */

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		} /* readString */

		private static void writeString(DataOutputStream out, String text) throws IOException {
			out.writeBoolean(text != null);
			if (text != null) {
				out.writeUTF(text);
			}
		} /* writeString */
	} /* PlaylistFile */

	/**
	 * Makes a playlist from its header fields and parallel arrays of track fields. A cancel stops
	 * addTracks, and build then returns null.
	 */
	public static class PlaylistBuilder {

		public String description;
		public String copyright;
		public String author;
		public String image;

		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile boolean cancelled = false;
		private volatile boolean adding = false;
		private volatile boolean building = false;

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		} /* PlaylistBuilder */

		/**
		 * Adds one track for each entry of files, taking the same index of the other arrays; a
		 * missing entry gives null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles,
				String[] descriptions, String[] trackTypes) {
			adding = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					tracks.add(new AudioItem(files[i], entry(titles, i),
							entry(descriptions, i), entry(trackTypes, i)));
				}
			} finally {
				adding = false;
			}
			return this;
		} /* addTracks */

		public Playlist build() {
			building = true;
			try {
				if (cancelled) {
					return null;
				}
				return new Playlist(id, title, description, copyright, author, image,
						new ArrayList<AudioItem>(tracks));
			} finally {
				building = false;
			}
		} /* build */

		public void cancel() {
			cancelled = true;
		} /* cancel */

		public boolean isCancelled() {
			return cancelled;
		} /* isCancelled */

		public boolean isAdding() {
			return adding;
		} /* isAdding */

		public boolean isBuilding() {
			return building;
		} /* isBuilding */

		private static String entry(String[] array, int i) {
			return array != null && i < array.length ? array[i] : null;
		} /* entry */
	} /* PlaylistBuilder */
} /* Playlist */
