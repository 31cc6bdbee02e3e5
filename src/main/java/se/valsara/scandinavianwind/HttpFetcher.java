/*
 * Opens a connection, copies the response stream into memory in 8 KB chunks and returns all the
 * bytes. The connection is disconnected whether the copy finishes or throws.
 */
package se.valsara.scandinavianwind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the body of an http GET.
 */
class HttpFetcher {

	/**
	 * A failed connection or an error status throws.
	 */
	public byte[] fetchHttpBytes(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
		try {
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, and the loop stops on any count that isn't
			// positive.
			while ((n = is.read(buf)) > 0)
				out.write(buf, 0, n);
			is.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
