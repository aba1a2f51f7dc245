/*
 * Static, stateless string helpers, so calls can come in any order. They decode bytes UTF-8 first
 * with a fallback, repair text decoded with the wrong charset, and format localized counts with
 * thousands separators. They also search and compare while optionally ignoring case or accents,
 * clean file names and identifiers, and encode strings reversibly with XOR plus Base64. Most count
 * formatters fetch a plural or format string, then swap the plain number in it for its grouped
 * form.
 */
package unnamed;

import android.content.Context;
import android.icu.text.Normalizer2;
import android.text.TextUtils;

import com.selneria.jetaudioplut.R;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.Collator;
import java.text.Normalizer;

public class TextHelper {

	/**
	 * Strict UTF-8 is tried first; the decoder throws on malformed input instead of substituting,
	 * which lets a failure fall through to fallbackCharset. An unknown or null fallback name, or
	 * any other exception, lands in the outer catch, which decodes with the platform default
	 * charset.
	 */
	public static String decodeWithFallback(final byte[] bytes, String fallbackCharset, final boolean trim) {
		if (bytes == null) {
			return null;
		}
		try {
			CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
			try {
				final String s = decoder.decode(ByteBuffer.wrap(bytes)).toString();
				return trim ? s.trim() : s;
			} catch (CharacterCodingException e) {
				final String s = new String(bytes, fallbackCharset);
				return trim ? s.trim() : s;
			}
		} catch (Exception e) {
			e.printStackTrace();
			final String s = new String(bytes);
			return trim ? s.trim() : s;
		}
	}

	public static String stripDiacritics(final String coerceToNonNull) {
		// NFD splits accented letters into a base letter plus combining marks, which the regex
		// then removes, so "é" becomes "e".
		return Normalizer.normalize(coerceToNonNull, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public static String sanitizeFileName(final String s) {
		return replaceInvalidFileChars(s, "_");
	}

	public static String replaceInvalidFileChars(final String s, final String coerceToNonNull) {
		// Replaces each backslash, slash, colon, asterisk, question mark, double quote, angle
		// bracket and pipe; the replacement is a regex replacement string, so a "$" or backslash
		// in it is special.
		return s.replaceAll("[\\\\/:*?\"<>|]", coerceToNonNull);
	}

	public static String replacePrefixIgnoreCase(final String s, final String s2, final String coerceToNonNull) {
		// Only a match at index 0 counts. Example: s "The Beatles" and s2 "the " give exact index
		// -1 and case-blind index 0, so the result is the replacement plus "Beatles".
		int index = s.indexOf(s2);
		if (index != 0) {
			// The case-blind search runs only when the exact one finds no match at the start.
			index = s.toLowerCase().indexOf(s2.toLowerCase());
		}
		if (index != 0) {
			return s;
		}
		return coerceToNonNull + s.substring(s2.length());
	}

	public static String formatTrackCount(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, n, new Object[]{Integer.valueOf(n)});
		// replace swaps every occurrence of the plain number. For n = 1234, "1234 tracks" becomes
		// "1,234 tracks" with the default locale's grouping; a digit run elsewhere that equals n
		// changes too.
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatAlbumCount(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.Nalbums, n, new Object[]{Integer.valueOf(n)});
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatAlbumsAndSongs(final Context context, final int n, final int n2) {
		return formatAlbumCount(context, n) + context.getString(R.string.albumsongseparator) + formatSongCount(context, n2);
	}

	public static String formatArtistCount(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.Nartists, n, new Object[]{Integer.valueOf(n)});
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatComposerCount(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.Ncomposers, n, new Object[]{Integer.valueOf(n)});
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatFilesCopied(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.NNNfilescopied, n, new Object[]{Integer.valueOf(n)});
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatFilesDeleted(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.NNNfilesdeleted, n, new Object[]{Integer.valueOf(n)});
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatFilesFoldersDeleted(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.NNNfilesfoldersdeleted, n, new Object[]{Integer.valueOf(n)});
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatFileCount(final Context context, final int n) {
		// A plain format string, not a plural resource, so the wording does not vary with n.
		final String quantityString = String.format(context.getString(R.string.status_file_count), Integer.valueOf(n));
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatFileAndFolderCount(final Context context, final int n, final int n2) {
		String quantityString;
		// With folders, the text is bracketed and holds both counts, or the folder count alone
		// when there are no files. Without folders, only the file count is shown, with a negative
		// n shown as 0.
		if (n2 > 0) {
			if (n > 0) {
				quantityString = "[" + String.format(context.getString(R.string.status_file_folder_count), Integer.valueOf(n), Integer.valueOf(n2)) + "]";
			} else {
				quantityString = "[" + String.format(context.getString(R.string.status_folder_count), Integer.valueOf(n2)) + "]";
			}
		} else {
			quantityString = String.format(context.getString(R.string.status_file_count), Integer.valueOf(Math.max(n, 0)));
		}
		//file count
		String s = quantityString.replace(Integer.toString(n), String.format("%,d", n));
		// then folder count
		s = s.replace(Integer.toString(n2), String.format("%,d", n2));
		return s;
	}

	public static String formatGenreCount(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.Ngenres, n, new Object[]{Integer.valueOf(n)});
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatPlaylistCount(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.Nplaylists, n, new Object[]{Integer.valueOf(n)});
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatTracksDeleted(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.NNNtracksdeleted, n, new Object[]{Integer.valueOf(n)});
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String formatSongCount(final Context context, final int n) {
		final String quantityString = context.getResources().getQuantityString(R.plurals.Nsongs, n, new Object[]{Integer.valueOf(n)});
		return quantityString.replace(Integer.toString(n), String.format("%,d", n));
	}

	public static String substringAfter(final String s, final String s2, final boolean b, final boolean b2) {
		// b keeps the delimiter in the result, and b2 returns "" instead of s when it is absent.
		// Example: "a=b" with "=" gives "b", or "=b" when b is true.
		final String coerceToNonNull = b2 ? "" : s;
		final int index = s.indexOf(s2);
		if (index < 0) {
			return coerceToNonNull;
		}
		if (b) {
			return s.substring(index);
		}
		return s.substring(index + s2.length());
	}

	public static String substringBefore(final String s, final String s2, final boolean b, final boolean b2) {
		// Example: "a=b" with "=" gives "a", or "a=" when b is true; a missing delimiter gives s,
		// or "" when b2 is true.
		final String coerceToNonNull = b2 ? "" : s;
		final int index = s.indexOf(s2);
		if (index >= 0) {
			if (b) {
				return s.substring(0, s2.length() + index);
			}
			return s.substring(0, index);
		} else {
			return coerceToNonNull;
		}
	}

	public static String trimOrNull(final String s) {
		if (s != null) {
			return s.trim();
		}
		return s;
	}

	public static String toSafeIdentifier(final String s) {
		return replaceNonAlphanumeric(s, "_");
	}

	public static String replaceNonAlphanumeric(final String s, final String coerceToNonNull) {
		// Each char other than an ASCII letter, digit, underscore or hyphen is replaced, so "a b!"
		// with "_" becomes "a_b_".
		return s.replaceAll("[^a-zA-Z0-9_-]", coerceToNonNull);
	}

	public static int compareStrings(final String s, final String s2, final Collator collator) {
		// A null collator falls back to a case-insensitive comparison by char value.
		if (collator != null) {
			return collator.compare(s, s2);
		}
		return s.compareToIgnoreCase(s2);
	}

	public static int compareLocalized(final String s, final String s2, final Collator collator) {
		if (FeatureFlags.isCustomCompareEnabled()) {
			return CollatorCompat.compare(s, s2, collator);
		}
		return compareStrings(s, s2, collator);
	}

	/**
	 * The separator appears only when both parts are non-empty, and b pads it with spaces.
	 * Example: "A","B"," / " gives "A / B"; "A" with "" gives "A"; both empty or null give "".
	 */
	public static String joinNonEmpty(final String s, final String s2, final String str, final boolean b) {
		final boolean empty = TextUtils.isEmpty(s);
		final boolean empty2 = TextUtils.isEmpty(s2);
		if (!empty && !empty2) {
			if (b) {
				return s + " " + str + " " + s2;
			}
			return s + str + s2;
		} else if (!empty && empty2) {
			return s;
		} else if (empty && !empty2) {
			return s2;
		} else {
			return "";
		}
	}

	public static String appendTrackDuration(final Context context, final String s, final long n) {
		if (n > 0L) {
			// Zero or negative durations leave s unchanged, so an unknown length adds no
			// separator.
			return s + context.getString(R.string.albumsongseparator) + SizeFormatter.formatDuration(n, false);
		}
		return s;
	}

	public static String appendCount(final String s, final int n) {
		final String formatted = Logger.format("(%d)", n);
		if (!TextUtils.isEmpty(formatted)) {
			return s + " " + formatted;
		}
		return s;
	}

	public static String appendParenthesized(final String s, final String str) {
		if (!TextUtils.isEmpty(str)) {
			return s + " (" + str + ")";
		}
		return s;
	}

	public static String joinWithBullet(final String s, final String s2) {
		// The separator is already padded, so parts show as "A • B".
		return joinNonEmpty(s, s2, " \u2022 ", false);
	}

	public static String joinWithSlash(final String s, final String s2) {
		return joinNonEmpty(s, s2, " / ", false);
	}

	public static boolean containsIgnoreCase(final String s, final String s2) {
		// An empty or null needle always matches; a haystack shorter than the needle never does.
		// The scan starts at the last position where the needle fits and only calls regionMatches
		// where the first char matches in either case. For "Hello" and "LL", start 3 fails on "lo"
		// and start 2 matches.
		if (TextUtils.isEmpty(s2)) {
			return true;
		}
		final int length = s2.length();
		final char lowerCase = Character.toLowerCase(s2.charAt(0));
		final char upperCase = Character.toUpperCase(s2.charAt(0));
		for (int i = s.length() - length; i >= 0; --i) {
			final char char1 = s.charAt(i);
			if (char1 == lowerCase || char1 == upperCase) {
				if (s.regionMatches(true, i, s2, 0, length)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean containsIgnoringAccents(final String s, final String s2) {
		// Unlike containsAccentFreeIgnoreCase, this match is still case-sensitive.
		return stripDiacritics(s).contains(stripDiacritics(s2));
	}

	public static boolean containsAccentFreeIgnoreCase(final String s, final String s2) {
		return containsIgnoreCase(stripDiacritics(s), stripDiacritics(s2));
	}

	public static String decodeXorString(final String s) {
		// Reverses encodeXorString: Base64-decode, then XOR each byte with 131 again, since XOR
		// with the same key undoes itself; any exception yields "".
		if (TextUtils.isEmpty(s)) {
			return "";
		}
		try {
			final byte[] a = Base64Codec.decode(s);
			for (int i = 0; i < a.length; ++i) {
				a[i] ^= (byte)131;
			}
			return new String(a, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	public static String encodeXorString(final String s) {
		if (TextUtils.isEmpty(s)) {
			return "";
		}
		try {
			// getBytes uses the default charset and decodeXorString reads UTF-8, so the round trip
			// holds when the default is UTF-8, as on Android.
			final byte[] bytes = s.getBytes();
			for (int i = 0; i < bytes.length; ++i) {
				bytes[i] ^= (byte)131;
			}
			return Base64Codec.encode(bytes);
		} catch (Exception ex) {
			return "";
		}
	}

	public static String toNfc(final String s) {
		// Without the normalizer, composed and decomposed forms of the same text stay unequal.
		if (AppSettings.isNormalizerAvailable()) {
			return Normalizer2.getNFCInstance().normalize(s);
		}
		return s;
	}

	public static String reencodeString(String s, final String s2) {
		try {
			// Encodes s in charset s2 and reads the bytes back as ISO-8859-1, one char per byte;
			// on an unknown charset the trace is printed and s is returned unchanged.
			s = new String(s.getBytes(s2), "8859_1");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return s;
	}

	public static String repairEncodingOrDefaultTrimmed(final String s, final String s2, final String s3) {
		return repairEncodingOrDefault(s, s2, s3, true);
	}

	public static String repairEncodingOrDefault(final String s, final String s2, final String s3, final boolean b) {
		String trim = s;
		if (s != null) {
			if (b) {
				trim = s.trim();
			} else {
				trim = s;
			}
		}
		// Null, empty and the literal "<unknown>" all map to the default s2, checked after the
		// optional trim, so whitespace-only input also counts when b is true.
		if (isBlankOrUnknown(trim)) {
			return s2;
		}
		return fixMojibake(trim, s3, b);
	}

	public static boolean equalsNullSafe(final String s, final String s2) {
		// null and "" compare equal here, which TextUtils.equals alone would not do.
		if (TextUtils.isEmpty(s) && TextUtils.isEmpty(s2)) {
			return true;
		}
		if (TextUtils.equals(s, s2)) {
			return true;
		}
		return false;
	}

	public static boolean hasNonLatin1Chars(final String s) {
		// Returns true for null or empty input as well as for any char above U+00FF.
		if (TextUtils.isEmpty(s)) {
			return true;
		}
		try {
			final char[] charArray = s.toCharArray();
			for (int i = 0; i < charArray.length; ++i) {
				if (charArray[i] > '\u00ff') {
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static boolean isBlankOrUnknown(final String s) {
		return s == null || s.isEmpty() || s.equals("<unknown>");
	}

	public static boolean isValidIpv4Address(final String s) {
		try {
			if (s == null || s.isEmpty()) {
				return false;
			}
			final String[] split = s.split("\\.");
			if (split.length != 4) {
				return false;
			}
			final int length = split.length;
			int i = 0;
			while (i < length) {
				final int int1 = Integer.parseInt(split[i]);
				if (int1 < 0 || int1 > 255) {
					return false;
				}
				++i;
			}
			return !s.endsWith(".");
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static String fixMojibakeTrimmed(final String s, final String s2) {
		return fixMojibake(s, s2, true);
	}

	/**
	 * Treats s as text whose bytes were read as ISO-8859-1 and re-decodes them with s2. It returns
	 * s, trimmed when b is true, if s2 is already ISO-8859-1 or any char is above U+00FF, since
	 * such text cannot come from a one-byte decode. Example: "cafÃ©" with "utf-8" becomes "café".
	 * A null s2 throws NullPointerException at compareTo, outside the try.
	 */
	public static String fixMojibake(final String s, final String s2, final boolean b) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		if (s2.compareTo("8859_1") == 0) {
			if (b) {
				return s.trim();
			}
			return s;
		} else {
			try {
				boolean b2 = false;
				for (int i = 0; i < s.length(); ++i) {
					final char char1 = s.charAt(i);
					if (char1 > '\u00ff') {
						if (b) {
							return s.trim();
						}
						return s;
					} else {
						// These chars are the ISO-8859-1 forms of common UTF-8 lead bytes, so
						// seeing one marks the text as a UTF-8 candidate.
						if (char1 == '\u00e2' || char1 == '\u00c5' || char1 == '\u00c2' || char1 == '\u00c3') {
							b2 = true;
						}
					}
				}
				final String s3 = new String(s.getBytes("8859_1"), s2);
				String s4;
				// If Cp1252 changed nothing but a marker was seen, UTF-8 is tried; e.g. "Ã©" maps
				// to itself under Cp1252, and UTF-8 turns it into "é".
				if (s3.equals(s) && b2 && s2.equals("Cp1252")) {
					s4 = new String(s.getBytes("8859_1"), "utf-8");
				} else {
					s4 = s3;
				}
				if (b) {
					return s4.trim();
				}
				return s4;
			} catch (Exception ex) {
				// On any exception, such as an unknown charset name, the original s comes back
				// untrimmed even when b is true.
				ex.printStackTrace();
				return s;
			}
		}
	}

	/**
	 * s is the fallback charset name; trimming is always on.
	 */
	public static String decodeUtf8Trimmed(byte[] a, final String s) {
		return decodeWithFallback(a, s, true);
	}
}
