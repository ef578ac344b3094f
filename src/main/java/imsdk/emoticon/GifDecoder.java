package imsdk.emoticon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the first frame of a GIF. read returns STATUS_OK, STATUS_FORMAT_ERROR when the data is not
 * a GIF (such as the PNG delete button) or cannot be decoded, or STATUS_OPEN_ERROR for a null or
 * unreadable stream. The stream is closed after reading.
 */
public class GifDecoder {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	private Bitmap image;
	/** Only a single frame is decoded: BitmapFactory gives a GIF's first frame. */
	private boolean singleFrame = true;

	public void setSingleFrame(boolean singleFrame) {
		this.singleFrame = singleFrame;
	}

	public int read(InputStream is) {
		// Cleared first, so after any failed read getImage gives null, not an earlier frame.
		image = null;
		if (is == null) {
			return STATUS_OPEN_ERROR;
		}

		try {
			BufferedInputStream in = new BufferedInputStream(is);
			// "GIF87a" or "GIF89a"
			byte[] header = new byte[6];
			// The mark lets reset return to the first byte, so BitmapFactory sees the whole GIF,
			// header included.
			in.mark(header.length);
			// A short read of the six bytes also counts as a format error; only the first three
			// are checked.
			if (in.read(header) != header.length || header[0] != 'G' || header[1] != 'I'
					|| header[2] != 'F') {
				return STATUS_FORMAT_ERROR;
			}
			in.reset();

			image = BitmapFactory.decodeStream(in);
			return image == null ? STATUS_FORMAT_ERROR : STATUS_OK;
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		} finally {
			try {
				// The caller's stream is closed on every path, success included.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The first frame, or null when the last read failed. */
	public Bitmap getImage() {
		return image;
	}
}
