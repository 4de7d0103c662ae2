/*
 * Moves images held in a congress database out to files in an app-private folder. saveImages first
 * collects every image_data id. For each id it joins image_bytes and prefers the Base64 bytes
 * stored in the row, falling back to downloading image_link. saveImage writes the file and records
 * "<imageLocation>/<image_name>" in image_location. After a successful save, both image_link and
 * image_bytes are nulled so a later run skips the row. The caller owns opening and closing db.
 */
package pl.bramevex.myconf.update;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

import pl.bramevex.myconf.common.Log;

public class ImageUpdate {
	private static final String TAG = "ImageUpdate";
	/**
	 * Folder name for Context.getDir and prefix of the stored image_location values;
	 * MakeChangesOnDBAT passes "<dbName>_images".
	 */
	String imageLocation;
	Context ctx;
	SQLiteDatabase db;

	public ImageUpdate(String imageLocation, Context ctx, SQLiteDatabase db) {
		super();
		this.imageLocation = imageLocation;
		this.ctx = ctx;
		this.db = db;
	}
		


	/**
	 * Returns how many images were saved. All ids are read and the first cursor is closed before
	 * any per-image query or update runs. Any exception is logged and the count reached so far is
	 * returned.
	 */
	public int saveImages()
	{
			int savedImages=0;
			ArrayList<Integer> imgIds=null;
			Cursor cursor=null;
			Cursor cursor2=null;
			try{
				String query1 = "select imd.id from image_data imd";

				Log.d(TAG, "QUERY1 = "+ query1);
				cursor= db.rawQuery(query1, null);

				if (cursor.getCount()==0){					
					cursor.close();
				}else {


					if (cursor.getCount() != 0){		
						imgIds=new ArrayList<Integer>();
						/** Looping through all rows and adding to list */
						cursor.moveToFirst();
						while (cursor.isAfterLast() == false){
							imgIds.add(cursor.getInt(0));
							cursor.moveToNext(); 
						}

					}

					cursor.close();

					for (int imdID:imgIds){
						String query = "SELECT imd.id, imd.image_link, imd.image_location, imb.image_bytes, imb.image_name "
								+ "from image_data imd "
								+ "left outer join image_bytes imb on (imd.id=imb.id) "
								+ "where imd.id=?";

						Log.d(TAG, "QUERY2 = "+ query);

						String[] inArgs={imdID+""};

						cursor2= db.rawQuery(query, inArgs);

						// An empty join result returns 0 at once, discarding earlier saves from
						// the count and skipping the remaining ids.
						if (cursor2.getCount()==0){
							cursor2.close();
							return 0;
						}

						if (cursor2.getCount() != 0){
							cursor2.moveToFirst();				
							// getDir creates the folder when it is missing; the same folder serves
							// every row.
							File imgFileDir = ctx.getDir(imageLocation, Context.MODE_PRIVATE);

							while (cursor2.isAfterLast() == false){


								boolean conditionMetState=false;

								byte[] decodedImageBytes=null;

								//ImageBytes zakodowane Base64
								if(!cursor2.isNull(3)){					
									String encodedImageBytes=cursor2.getString(3); 		 
									// The regex matches a literal backslash followed by "n" and
									// replaces it with a real newline before decoding. Base64 flag
									// 0 accepts line breaks in the input.
									decodedImageBytes=decodeBase64(encodedImageBytes.replaceAll("\\\\n", "\\\n"));
									// decodeBase64 returns null when decoding throws, which leaves
									// the download path open.
									if(decodedImageBytes!=null){
										conditionMetState=true;		
									} 

								}


								//Obrazek do pobrania z serwera
								if(!conditionMetState && !cursor2.isNull(1)) {		

									String imageLink=cursor2.getString(1);

									if(imageLink.length()>0){					
										decodedImageBytes=getImageBytesFromURL(imageLink);
									}			

								}	
								
								boolean isImageSaved = false;
								if (decodedImageBytes!=null)
								{
									// The file name comes from the image_name column, index 4.
									isImageSaved = saveImage(cursor2.getInt(0),decodedImageBytes, cursor2.getString(4),imgFileDir);
								} 

								if(isImageSaved) //Image is saved, row is updated with new image location
								{
									savedImages++;

									// Clearing both sources marks the row as done while
									// image_location keeps pointing at the written file.
									String updateImageData = "update image_data set image_link=null where id=?";
									Log.d(TAG, "QUERY3 = "+ updateImageData);
									db.execSQL(updateImageData, new Object[]{cursor2.getInt(0)});

									String updateImageBytes = "update image_bytes set image_bytes=null where id=?";
									Log.d(TAG, "QUERY4 = "+ updateImageBytes);
									db.execSQL(updateImageBytes, new Object[]{cursor2.getInt(0)});
								}



								cursor2.moveToNext(); 

							}


						}

						cursor2.close();


					}


				}

			}catch (Exception e) {

				Log.e(TAG, e.getMessage());

			}


			return savedImages;
	}



	/**
	 * Reads the whole response into memory in 1 KB chunks through ByteArrayBuffer. Any failure
	 * returns null, which callers treat as "no image".
	 */
	public byte[] getImageBytesFromURL(String imageLoc){
		URL url;
		byte[] data=null;
		try {
			url = new URL(imageLoc);

			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 128);
			ByteArrayBuffer baf = new ByteArrayBuffer(128);
			int current = 0;
			byte buff[] = new byte[1024];
			while ((current = bis.read(buff)) != -1) {
				baf.append(buff, 0, current);
				buff=null;
				buff= new byte[1024];
			}

			data=baf.toByteArray();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return data;

	}

	/**
	 * Deletes each entry and then the folder. Returns false when the folder could not be removed,
	 * for example when a non-empty subfolder remains.
	 */
	public boolean removeImages(){
		File dirToRem = ctx.getDir(imageLocation, Context.MODE_PRIVATE);

		String[] children = dirToRem.list();
		for (int i = 0; i < children.length; i++) {
			new File(dirToRem, children[i]).delete();
		}

		return dirToRem.delete();
	}


	private byte[] decodeBase64(byte[] bytes){
		byte[] decodedValue=null;

		try {
			decodedValue=Base64.decode(bytes, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodedValue;
	}
	
	private byte[] decodeBase64(String bytes){
		byte[] decodedValue=null;

		try {
			decodedValue=Base64.decode(bytes, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodedValue;
	}
	
	/**
	 * Returns true only when the file was written and at least one image_data row got its
	 * location. With imageLocation "conf_images" and name "a.png", the stored value is
	 * "conf_images/a.png".
	 */
	private boolean saveImage(int imageDataId, byte[] image, String imageName, File directory)
	{
		FileOutputStream fos;
		boolean res=false;
		try {
			File target = new File(directory.getAbsoluteFile()+File.separator+imageName);
			String dirPath = directory.getCanonicalPath();
			// The canonical target path must start with the canonical folder plus a separator, so
			// a name containing ".." that resolves outside the folder is refused. The ternary
			// avoids doubling a separator the folder path already ends with.
			if (!target.getCanonicalPath().startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator)) {
				Log.e(TAG, "Image name outside image directory: " + imageName);
				return false;
			}
			fos = new FileOutputStream(target);
			fos.write(image);
			fos.flush();
			fos.close();

			//Update rekordu o zapisanym obrazie adres
			String imageLocationDB=imageLocation+"/"+imageName;

			final String TABLE_NAME = "image_data";
			ContentValues dataToInsert = new ContentValues();
			dataToInsert.put("image_location", imageLocationDB);

			String where = "id=?";
			String[] whereArgs = new String[] { imageDataId+"" };
			int rowsAffected=db.update(TABLE_NAME, dataToInsert, where, whereArgs);

			if(rowsAffected>0){
				res=true;
			}else 
			{
				res=false;
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
}
