/*
 * Resolves app-private storage locations and loads images from them. A path with a separator is
 * split at its last separator into a private directory, obtained through getDir, and a file name.
 * A path without a separator is looked up in the parent of a private directory. getImage,
 * getBitmap and getImagePath all map the same path to the same file.
 */
package pl.bramevex.myconf.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;

public class MemoryAccess {

	public static final String initialDbName = "myconference.sqlite";

	/**
	 * Parent directory of where myconference.sqlite would live, or null if no database path is
	 * given; the file itself need not exist.
	 */
	public static String getDBDirectory(Context ctx) {
		File dbLoc = ctx.getDatabasePath(initialDbName);
		String dbLocParent = null;
		if (dbLoc != null)
			dbLocParent = dbLoc.getParent();
		return dbLocParent;
	}

	public static Drawable getImage(String path, Context ctx) {
		Drawable image = null;
		if (path != null) {
			// Two tries, and only OutOfMemoryError leads to the second one. Any other exception
			// ends at once with null, as does a second OutOfMemoryError.
			int attemptsNo = 2;
			// Retry only after running out of memory
			while (attemptsNo > 0) {
				try {
					if (attemptsNo < 2)
						Log.e("MemoryAccess.getImage", String.valueOf(attemptsNo));
					// For example, "imgs/logo.png" reads logo.png from getDir("imgs"), while
					// "logo.png" reads from the parent of getDir("whatever").
					int lastDirIdx = path.lastIndexOf(File.separator);
					if (lastDirIdx != -1) {
						String folder = path.substring(0, lastDirIdx);
						String imageName = path.substring(lastDirIdx + 1);
						File dir = ctx.getDir(folder, Context.MODE_PRIVATE);
						String imgPath = dir.getAbsolutePath() + File.separator
								+ imageName;
						image = Drawable.createFromPath(imgPath);
					} else {
						String fileDirectory = ctx.getDir("whatever",
								Context.MODE_PRIVATE).getParent();
						String imgPath = fileDirectory + File.separator + path;
						image = Drawable.createFromPath(imgPath);
					}
					break;
				} catch (Exception excGetImg) {
					excGetImg.printStackTrace();
					break;
				} catch (OutOfMemoryError oom) {
					attemptsNo--;
				}
			}
		}
		return image;
	}

	public static Bitmap getBitmap(String path, Context ctx) {
		Bitmap image = null;
		if (path != null) {
			int attemptsNo = 2;
			// Retry only after running out of memory
			while (attemptsNo > 0) {
				try {
					if (attemptsNo < 2)
						Log.e("MemoryAccess.getImage", String.valueOf(attemptsNo));
					int lastDirIdx = path.lastIndexOf(File.separator);
					if (lastDirIdx != -1) {
						String folder = path.substring(0, lastDirIdx);
						String imageName = path.substring(lastDirIdx + 1);
						File dir = ctx.getDir(folder, Context.MODE_PRIVATE);
						String imgPath = dir.getAbsolutePath() + File.separator
								+ imageName;

						BitmapFactory.Options opts = new BitmapFactory.Options();
						// RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888, which
						// lowers the chance of running out of memory but drops transparency.
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						image = BitmapFactory.decodeFile(imgPath, opts);
					} else {
						String fileDirectory = ctx.getDir("whatever",
								Context.MODE_PRIVATE).getParent();

						String imgPath = fileDirectory + File.separator + path;

						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						image = BitmapFactory.decodeFile(imgPath, opts);
					}
					break;
				} catch (Exception excGetImg) {
					excGetImg.printStackTrace();
					break;
				} catch (OutOfMemoryError oom) {
					attemptsNo--;
				}

			}
		}
		return image;
	}

	/**
	 * Same path mapping as getImage, without loading anything; a null path throws inside the try,
	 * and the method returns null.
	 */
	public static String getImagePath(String path, Context ctx) {
		String imgPath = null;
		try {
			int lastDirIdx = path.lastIndexOf(File.separator);
			if (lastDirIdx != -1) {
				String folder = path.substring(0, lastDirIdx);
				String imageName = path.substring(lastDirIdx + 1);
				File dir = ctx.getDir(folder, Context.MODE_PRIVATE);
				imgPath = dir.getAbsolutePath() + File.separator + imageName;

			} else {
				String fileDirectory = ctx.getDir("whatever",
						Context.MODE_PRIVATE).getParent();

				imgPath = fileDirectory + File.separator + path;

			}
		} catch (Exception excGetImg) {
			excGetImg.printStackTrace();
		}

		return imgPath;
	}
}
