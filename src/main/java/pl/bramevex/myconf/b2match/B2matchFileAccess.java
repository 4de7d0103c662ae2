/*
 * Stores each congress's B2Match JSON in an app-private file named from the congress name;
 * congress 'abc' uses 'b2match_abc.json'. One lazily created instance is shared. Its save, read
 * and delete methods are synchronized on that instance, so a write on one thread cannot interleave
 * with a read or delete on another.
 */
package pl.bramevex.myconf.b2match;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the downloaded 'B2Match' JSON of each congress in one private file.
 */
public class B2matchFileAccess {

    private static final String FILE_PREFIX = "b2match_";
    private static final String FILE_POSTFIX = ".json";

    private static B2matchFileAccess instance;

    private B2matchFileAccess() {
    }

    public static synchronized B2matchFileAccess getInstance() {
        if (instance == null) {
            instance = new B2matchFileAccess();
        }
        return instance;
    }

    public synchronized void saveJsonToFile(Context ctx, String cName, String json) {
        try {
            // MODE_PRIVATE replaces any earlier content rather than appending to it.
            FileOutputStream fos = ctx.openFileOutput(FILE_PREFIX + cName + FILE_POSTFIX, Context.MODE_PRIVATE);
            try {
                // Encoded as UTF-8 to match the decoding in readJsonFromFile.
                fos.write(json.getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no file is stored for the congress.
     */
    public synchronized String readJsonFromFile(Context ctx, String cName) {
        String json = null;
        try {
            // A missing file throws FileNotFoundException, which is an IOException and is caught,
            // so null is returned.
            FileInputStream fis = ctx.openFileInput(FILE_PREFIX + cName + FILE_POSTFIX);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4096-byte chunks until end of stream. Decoding happens once at the
                // end, so a multi-byte character split across two chunks stays intact.
                while ((read = fis.read(buffer)) != -1) {
                    baos.write(buffer, 0, read);
                }
                json = baos.toString("UTF-8");
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    public synchronized boolean deleteFileWithJson(Context ctx, String cName) {
        // Returns false when no file existed for the congress.
        return ctx.deleteFile(FILE_PREFIX + cName + FILE_POSTFIX);
    }

}
