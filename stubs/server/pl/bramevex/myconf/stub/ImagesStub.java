// A stand-in for the image hosts that image_data.image_link points at: serves the files of its data folder.
package pl.bramevex.myconf.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;

/**
 * GET /images/<file name>: the file images/<file name> of the data folder; 404 when there is none.
 */
class ImagesStub implements StubServer.Service {

	public byte[] answer(StubServer stub, HttpExchange ex, String path, String body) throws Exception {
		String[] p = StubServer.segments(path);
		if (!ex.getRequestMethod().equals("GET") || p.length != 3)
			return null;
		File dir = new File(stub.dataDir, "images");
		File file = new File(dir, p[2]);
		if (!file.isFile() || !file.getParentFile().getCanonicalFile().equals(dir.getCanonicalFile()))
			return null;
		return Files.readAllBytes(file.toPath());
	}
}
