// A stand-in for the device's camera code scanner: answers pl.bramevex.myconf.SCAN by reading a code image file.
package pl.bramevex.myconf.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * What the camera sees is an image file (PNG, GIF, JPEG or BMP, read with the JVM's ImageIO, so it
 * works under Robolectric in any graphics mode): the path in the extra SCAN_IMAGE, else the system
 * property scanner.image, else scan.png in the app's files folder. It is decoded with ZXing's
 * MultiFormatReader, limited as a camera scanner is to the formats the caller asks for (extra
 * SCAN_FORMATS, a comma list of format names, else SCAN_MODE: QR_CODE_MODE, ONE_D_MODE, PRODUCT_MODE,
 * DATA_MATRIX_MODE; neither reads every format). A code read returns RESULT_OK with SCAN_RESULT
 * (its text) and SCAN_RESULT_FORMAT (its format name); no file or no code read returns
 * RESULT_CANCELED, as when the user leaves the scanner.
 */
public class CodeScannerActivity extends Activity {

	public static final String SCAN_IMAGE = "SCAN_IMAGE";
	public static final String IMAGE_PROPERTY = "scanner.image";
	public static final String IMAGE_FILE = "scan.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Result result = read(imageFile(), formats(getIntent()));
		if (result == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent(getIntent().getAction());
			// This stub returns only the text and the format; ZXing's Barcode Scanner app can also
			// add extras such as SCAN_RESULT_BYTES.
			data.putExtra("SCAN_RESULT", result.getText());
			data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
			setResult(RESULT_OK, data);
		}
		finish();
	}

	File imageFile() {
		String path = getIntent().getStringExtra(SCAN_IMAGE);
		if (path == null)
			path = System.getProperty(IMAGE_PROPERTY);
		return path != null ? new File(path) : new File(getFilesDir(), IMAGE_FILE);
	}

	/** The formats asked for, null for all. */
	static List<BarcodeFormat> formats(Intent intent) {
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		String names = intent.getStringExtra("SCAN_FORMATS");
		String mode = intent.getStringExtra("SCAN_MODE");
		if (names != null) {
			for (String name : names.split(","))
				try {
					formats.add(BarcodeFormat.valueOf(name.trim()));
				} catch (IllegalArgumentException unknownFormat) {
				}
		} else if ("QR_CODE_MODE".equals(mode)) {
			formats.add(BarcodeFormat.QR_CODE);
		} else if ("DATA_MATRIX_MODE".equals(mode)) {
			formats.add(BarcodeFormat.DATA_MATRIX);
		} else if ("PRODUCT_MODE".equals(mode)) {
			formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
					BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));
		} else if ("ONE_D_MODE".equals(mode)) {
			formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
					BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39,
					BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		}
		// A mode not handled above, such as the Barcode Scanner app's AZTEC_MODE or PDF417_MODE,
		// leaves the list empty here, so every format is read.
		return formats.isEmpty() ? null : formats;
	}

	/** The code in the image, or null when there is no image or no code of those formats in it. */
	static Result read(File image, List<BarcodeFormat> formats) {
		BufferedImage bitmap = null;
		try {
			bitmap = ImageIO.read(image);
		} catch (IOException e) {
		}
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = bitmap.getRGB(0, 0, width, height, null, 0, width);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		if (formats != null)
			hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
		} catch (Exception e) {
			return null;
		}
	}
}
