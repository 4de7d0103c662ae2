/*
 * Compresses and decompresses byte arrays in memory. zipByteArray and the two unzipByteArray
 * methods use zlib-wrapped streams through Deflater and Inflater, copying output in 50-byte chunks
 * into a ByteArrayOutputStream. unzip reads a ZIP archive and appends every non-directory entry
 * into one stream. Data-format errors are rethrown as IOException.
 */
package pl.bramevex.myconf.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	private ZipUtil() {
		super();
	}
	private static final int STREAM_BUFFER_SIZE = 1024;
	
	public final static int ZIP_BUFFER_SIZE = 50;

	public static byte[] zipByteArray(byte[] file) throws IOException {

		// Level 8 with nowrap=false produces zlib-wrapped data, with a header and checksum.
		Deflater oDeflate = new Deflater(8, false);

		oDeflate.setInput(file);
		oDeflate.finish();

		ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();

		try {
			// finish() was already called, so deflate keeps producing output until the whole input
			// and the zlib trailer are written. For example, 120 compressed bytes take three
			// passes of 50, 50 and 20.
			while (!oDeflate.finished()) {

				byte[] byRead = new byte[ZIP_BUFFER_SIZE];

				int iBytesRead = oDeflate.deflate(byRead);

				if (iBytesRead == byRead.length) {
					oZipStream.write(byRead);
				}

				else {
					oZipStream.write(byRead, 0, iBytesRead);
				}

			}

			// end() releases the deflater's native memory once all output has been taken.
			oDeflate.end();

			return oZipStream.toByteArray();

		} finally {
			oZipStream.close();
		}

	}

	public static byte[] unzipByteArray(byte[] file) throws IOException, DataFormatException {

		// nowrap=false expects the zlib header and checksum that zipByteArray writes.
		Inflater oInflate = new Inflater(false);

		oInflate.setInput(file);

		ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();

		try {

			while (!oInflate.finished()) {

				byte[] byRead = new byte[ZIP_BUFFER_SIZE];

				int iBytesRead = oInflate.inflate(byRead);

				if (iBytesRead == byRead.length) {
					oZipStream.write(byRead);
				} else {
					oZipStream.write(byRead, 0, iBytesRead);
				}

			}

			return oZipStream.toByteArray();

		} catch (DataFormatException e) {
			// A corrupt or non-zlib input is reported to callers as an IOException with this fixed
			// message.
			throw new IOException("Attempting to unzip file that is not zipped.");
		} finally {
			oZipStream.close();
		}

	}

	public static ByteArrayOutputStream unzipByteArrayToBAOS(byte[] file) throws IOException, DataFormatException {

		Inflater oInflate = new Inflater(false);

		oInflate.setInput(file);

		ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();

		try {

			while (!oInflate.finished()) {

				byte[] byRead = new byte[ZIP_BUFFER_SIZE];

				int iBytesRead = oInflate.inflate(byRead);

				if (iBytesRead == byRead.length) {
					oZipStream.write(byRead);
				} else {
					oZipStream.write(byRead, 0, iBytesRead);
				}

			}

		} catch (DataFormatException e) {
			throw new IOException("Attempting to unzip file that is not zipped.");
		} finally {
			oZipStream.close();
		}

		// Closing a ByteArrayOutputStream has no effect, so the returned stream is still usable.
		return oZipStream;

	}

	public static ByteArrayOutputStream unzip(byte[] zip) throws IOException {

		ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();
		try {
			ZipInputStream zippedInputStream = new ZipInputStream(new ByteArrayInputStream(zip));
			ZipEntry entry = zippedInputStream.getNextEntry();

			while (entry != null) {
				// Entry contents are appended one after another with no separator, so a
				// multi-entry archive yields their concatenation.
				if (!entry.isDirectory()) {
					byte[] data = new byte[2048];
					int count;
					while ((count = zippedInputStream.read(data, 0, 2048)) != -1) {
						oZipStream.write(data, 0, count);
					}
				}
				zippedInputStream.closeEntry();
				entry = zippedInputStream.getNextEntry();
			}

			zippedInputStream.close();
		} catch (IOException e) {
			// Any IO error, including a malformed archive, is replaced by this fixed message.
			throw new IOException("Attempting to unzip file that is not zipped.");
		} finally {
			oZipStream.close();
		}

		return oZipStream;
	}

}
