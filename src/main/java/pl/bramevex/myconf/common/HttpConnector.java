/*
 * Network helper for the app: connectivity checks, opening links in the browser, and HTTP GET and
 * POST calls that go through a list of server base URLs. Each call appends the same service path
 * to every server and stops at the first one that answers. Downloads come back as byte buffers
 * from readBytes, which tryToGetContent calls for each server in turn. Server replies can be
 * checked with verifyServerAuthentication, which expects a Base64 RSA signature, a semicolon, then
 * the signed content, and checks it against a public key read from the app assets on every call.
 * Failures are mostly swallowed and reported as null or false.
 */
package pl.bramevex.myconf.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import pl.bramevex.myconf.R;
import android.util.Base64;

public class HttpConnector {

	/**
	 * Only readBytes applies these timeouts; checkServer and the POST helpers set none of their
	 * own.
	 */
	private static int CONNECT_TIMEOUT_MS = 5000;
	private static int READ_TIMEOUT_MS = 15000;
	/**
	 * Asset file holding the RSA public key that getPublicKeyFromAssets parses as an X.509 encoded
	 * key.
	 */
	private static String PUB_KEY = "pu_key.der.zip";

	/**
	 * True when the active network is connected or still connecting; false when there is no active
	 * network at all.
	 */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks only the type of the active network, not its connection state.
	 */
	public static boolean isWifiConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	public static void openLinkInBrowser(Context ctx, String linkUrl) {
		try {
			if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://"))
				linkUrl = "http://" + linkUrl;

			Intent browse = new Intent(Intent.ACTION_VIEW,
					Uri.parse(linkUrl));
			// NEW_TASK lets this start an activity from a Context that is not an Activity.
			browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(browse);
		} catch (Exception e) {
			Toast.makeText(ctx, R.string.unsupported_url_format, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Tries the servers in array order with readBytes and returns the first non-null buffer, or
	 * null when every server fails. serversArray must hold at least one entry, or the first index
	 * access throws.
	 */
	public static ByteArrayOutputStream tryToGetContent(String wsPart,
			String[] serversArray) {
		ByteArrayOutputStream baos = null;

		int currentServerIndex = 0;
		boolean tryAnotherServer = true;

		while (tryAnotherServer) {
			baos = HttpConnector.readBytes(serversArray[currentServerIndex]
					+ wsPart);
			currentServerIndex++;
			// Stops on success or after the last server; with two servers that both fail, the
			// index reaches 2 and the loop ends.
			if (baos != null || currentServerIndex == serversArray.length)
				tryAnotherServer = false;
		}

		return baos;
	}

	/**
	 * POSTs params as UTF-8 form data to each server in order and returns the body of the first
	 * request that gets any HTTP response, whatever its status code. Transport errors move on to
	 * the next server; null is returned if all servers fail or the body cannot be read.
	 */
	public static String sendPost(String wsPart, String[] serversArray,
			List<NameValuePair> params) {
		int currentServerIndex = 0;
		boolean tryAnotherServer = true;

		String result = null;

		while (tryAnotherServer) {

			HttpClient httpclient = new DefaultHttpClient();
			String path = serversArray[currentServerIndex] + wsPart;
			HttpPost httppost = new HttpPost(path);
			HttpResponse response = null;

			try {
				httppost.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				response = httpclient.execute(httppost);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			currentServerIndex++;
			if (currentServerIndex == serversArray.length)
				tryAnotherServer = false;
			// Any response ends the loop, so a body read failure leaves result null without trying
			// further servers.
			if (response != null) {
				tryAnotherServer = false;
				try {
					result = EntityUtils.toString(response.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return result;

	}

	/**
	 * Like the form-data sendPost, but sends the raw string with the caller's headers and returns
	 * both the HttpResponse and its body. The holder starts as (null, null), so callers see null
	 * fields when no server answered.
	 */
	public static HttpPostResponse sendPost(String wsPart,
			String[] serversArray, Header[] headers, String data) {
		int currentServerIndex = 0;
		boolean tryAnotherServer = true;
		HttpPostResponse result = new HttpPostResponse(null, null);

		while (tryAnotherServer) {

			HttpClient httpclient = new DefaultHttpClient();
			String path = serversArray[currentServerIndex] + wsPart;
			HttpPost httppost = new HttpPost(path);
			HttpResponse response = null;

			try {
				httppost.setHeaders(headers);
				httppost.setEntity(new StringEntity(data));
				response = httpclient.execute(httppost);
				// Set before the body is read, so the response is kept even if reading the body
				// then fails.
				result = new HttpPostResponse(response, null);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			currentServerIndex++;
			if (currentServerIndex == serversArray.length)
				tryAnotherServer = false;
			if (response != null) {
				tryAnotherServer = false;
				try {
					String resultString = EntityUtils.toString(response
							.getEntity());
					result.setResult(resultString);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return result;

	}

	/**
	 * Returns the full URL of the first server whose checkServer probe gets HTTP 200, or the last
	 * server's URL when none does. For example, with three servers all down it checks indices 0, 1
	 * and 2 and returns serversArray[2] + wsPart.
	 */
	public static String tryToChooseServer(String wsPart, String[] serversArray) {
		int currentServerIndex = 0;
		boolean found = false;

		while (!found || currentServerIndex < serversArray.length) {
			found = checkServer(serversArray[currentServerIndex] + wsPart);
			if (found || currentServerIndex == serversArray.length - 1)
				break;
			currentServerIndex++;
		}

		return serversArray[currentServerIndex] + wsPart;
	}

	/**
	 * Opens a plain GET connection with no timeouts set and reports true only for status 200. Any
	 * exception, such as a malformed URL or an unreachable host, gives false.
	 */
	public static boolean checkServer(String urlS) {
		boolean result = false;
		HttpURLConnection httpURLConnection = null;
		try {
			// Turns off HTTP keep-alive for the whole process on releases older than Froyo.
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
				System.setProperty("http.keepAlive", "false");
			}
			URL url = new URL(urlS);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				result = true;
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (httpURLConnection != null) {
				try {
					httpURLConnection.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Downloads the URL with the app user agent and the class timeouts, copying the body into a
	 * new buffer in 1024-byte chunks. Returns null for any status other than 200, or if the
	 * connection fails before the buffer exists. The finally block closes the stream and
	 * disconnects whenever they were opened.
	 */
	public static ByteArrayOutputStream readBytes(String urlS) {
		ByteArrayOutputStream baos = null;
		InputStream input = null;
		HttpURLConnection httpURLConnection = null;

		try {
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
				System.setProperty("http.keepAlive", "false");
			}
			URL url = new URL(urlS);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestProperty("User-Agent", getUserAgent());
			httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			httpURLConnection.setReadTimeout(READ_TIMEOUT_MS);
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				input = new BufferedInputStream(
						httpURLConnection.getInputStream());

				byte[] data = new byte[1024];

				baos = new ByteArrayOutputStream();

				int read = 0;
				while ((read = input.read(data)) != -1) {
					if (read > 0) {
						baos.write(data, 0, read);
						data = new byte[1024];
					}
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (httpURLConnection != null) {
				try {
					httpURLConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return baos;

	}

	// The message is expected as "<base64 signature>;<content>"
	public static boolean verifyServerAuthentication(Context ctx, String msg) {
		// Splits at the first semicolon, so the Base64 signature cannot contain one while the
		// content may; the signature is SHA1withRSA over the content's UTF-8 bytes. For example,
		// "<sig>;{"a":1}" verifies <sig> against {"a":1}. A null, empty or semicolon-free message,
		// or any exception, yields false.
		boolean authenticated = false;
		if (msg != null && msg.length() > 0) {
			try {
				int firstSemicolonIdx = msg.indexOf(';');
				if (firstSemicolonIdx != -1) {
					String sign = msg.substring(0, firstSemicolonIdx);
					String content = msg.substring(firstSemicolonIdx + 1);
					RSAPublicKey pubKey = (RSAPublicKey) getPublicKeyFromAssets(ctx);
					Signature signature = Signature.getInstance("SHA1withRSA");
					signature.initVerify(pubKey);
					signature.update(content.getBytes("UTF-8"));
					authenticated = signature.verify(Base64.decode(sign, 0));
				}
				// Goes to this package's Log, which writes nothing while DEBUG is false.
				if (authenticated)
					Log.v(HttpConnector.class.getName(), "Server Verified [String]");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return authenticated;
	}

	/**
	 * Byte version: returns the bytes after the first semicolon only when their signature
	 * verifies, else null. Verification runs over the raw bytes, so the content is never
	 * re-encoded.
	 */
	public static byte[] verifyServerAuthentication(Context ctx, ByteArrayOutputStream msg) {
		byte[] content = null;
		if (msg != null && msg.size() > 0) {
			try {
				byte[] wholeJSON = msg.toByteArray();
				msg.close();
				int idx = 0;
				String tmp;
				String sign = "";
				// Decodes ever longer prefixes until one ends with ';', leaving idx just past it.
				// For "ab;xyz" the loop stops at idx 3 with sign "ab", and the content is bytes 3
				// to 5.
				while (idx < wholeJSON.length) {
					idx++;
					tmp = new String(wholeJSON, 0, idx);
					if (tmp.endsWith(";")) {
						sign = tmp.substring(0,tmp.length()-1);
						break;
					}
				}					
				// No semicolon, or one at the very start, leaves sign empty and rejects the
				// message.
				if (sign.length() < 1)
					return null;
				
				RSAPublicKey pubKey = (RSAPublicKey) getPublicKeyFromAssets(ctx);
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initVerify(pubKey);
				signature.update(wholeJSON, idx, wholeJSON.length - idx);
				if (signature.verify(Base64.decode(sign, 0))) {
					content = new byte[wholeJSON.length-idx];
					System.arraycopy(wholeJSON, idx, content, 0, content.length);
				}
				if (content != null)
					Log.v(HttpConnector.class.getName(), "Server Verified [bytes]");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	/**
	 * Reads the whole asset into memory and parses it as an X.509 encoded RSA public key. Each
	 * verification calls this anew, so the asset is re-read every time.
	 */
	private static PublicKey getPublicKeyFromAssets(Context ctx)
			throws IOException, NoSuchAlgorithmException,
			InvalidKeySpecException {

		AssetManager assets = ctx.getAssets();
		InputStream input = assets.open(PUB_KEY);
		byte[] keyBytes;

		byte[] data = new byte[1024];
		int read = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((read = input.read(data)) != -1) {
			if (read > 0) {
				baos.write(data, 0, read);
				data = new byte[1024];
			}
		}

		keyBytes = baos.toByteArray();
		input.close();

		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(spec);
	}

	/**
	 * Builds a string such as "c4me_and/1.0 (Android 4.0; dev model prod)". Model or product is
	 * dropped when it equals the device name, so a device, model and product all named "x" give
	 * "(Android 4.0; x)".
	 */
	private static String getUserAgent() {
		StringBuilder sbUserAgent = new StringBuilder();

		String appVersion = "1.0";
		String osName = "Android";
		String osVersion = Build.VERSION.RELEASE;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		String product = Build.PRODUCT;

		if (device.equals(model))
			model = null;
		if (device.equals(product))
			product = null;

		sbUserAgent.append("c4me_and/").append(appVersion).append(" (")
				.append(osName).append(" ").append(osVersion).append(";")
				.append(" ").append(device);
		if (model != null)
			sbUserAgent.append(" ").append(model);
		if (product != null)
			sbUserAgent.append(" ").append(product);
		sbUserAgent.append(")");
		return sbUserAgent.toString();
	}

	/**
	 * Pairs the raw HttpResponse with its body string, as filled in by the header-based sendPost;
	 * either may be null.
	 */
	public static class HttpPostResponse {

		HttpResponse response;
		String result;

		public HttpPostResponse(HttpResponse response, String result) {
			this.response = response;
			this.result = result;
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public HttpResponse getResponse() {
			return response;
		}

		public void setResponse(HttpResponse response) {
			this.response = response;
		}
	}
}
