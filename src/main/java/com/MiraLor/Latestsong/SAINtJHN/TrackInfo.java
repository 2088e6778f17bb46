package com.MiraLor.Latestsong.SAINtJHN;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class TrackInfo {

	String artist;
	String album;
	String year;

	/**
	 * Reads the ID3v1 tag, the file's last 128 bytes starting "TAG": title, artist and album of 30
	 * bytes each, then a 4-byte year. Null when the file has no tag.
	 */
	static TrackInfo read(File file) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			if (in.length() < 128) {
				return null;
			}
			byte[] tag = new byte[128];
			in.seek(in.length() - 128);
			in.readFully(tag);
			if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
				return null;
			}
			TrackInfo result = new TrackInfo();
			result.artist = field(tag, 33, 30);
			result.album = field(tag, 63, 30);
			result.year = field(tag, 93, 4);
			return result;
		} finally {
			in.close();
		}
	} /* read */

	/**
	 * The text up to the first zero byte, without padding spaces.
	 */
	private static String field(byte[] tag, int offset, int length) {
		int end = offset;
		while (end < offset + length && tag[end] != 0) {
			end++;
		}
		return new String(tag, offset, end - offset, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
	} /* field */
} /* TrackInfo */
