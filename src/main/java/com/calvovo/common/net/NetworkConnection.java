package com.calvovo.common.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP calls with one session cookie store.<br>
 * 
 * Requests are form posts (or plain GETs without parameters); answers are read whole.
 * The image server's base url is set by the caller through setCdnUrl.
 */
public class NetworkConnection {
	
	static final int CONNECT_TIMEOUT = 10000;
	
	static final int READ_TIMEOUT = 30000;
	
	static CookieManager sCookieManager = null;
	
	static String sCdnUrl = "";
	
	/**
	 * Holder for a value a call gives back besides its result.
	 */
	public static class ForResultObject {
		public Object obj = null;
	}
	
	/**
	 * Prepares the cookie store (kept for the life of the process).
	 */
	public static synchronized void prepare() {
		if(sCookieManager == null)
			sCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	}
	
	/**
	 * Drops every cookie, so the next call has no session.
	 */
	public static synchronized void resetCookie() {
		if(sCookieManager != null)
			sCookieManager.getCookieStore().removeAll();
	}
	
	public static void setCdnUrl(String url) {
		sCdnUrl = (url == null) ? "" : url;
	}
	
	/**
	 * Url of an image on the image server. imagePath starts and ends with '/'.
	 */
	public static String cdn(String imagePath, String imageName) {
		String base = sCdnUrl.endsWith("/") ? sCdnUrl.substring(0, sCdnUrl.length() - 1) : sCdnUrl;
		return base + imagePath + imageName;
	}
	
	/**
	 * Url of an image resized to the width on the image server.
	 */
	public static String cdn(String imagePath, String imageName, int width) {
		return cdn(imagePath, imageName) + "?w=" + width;
	}
	
	/**
	 * Posts the parameters and answers the body as text, or null on any failure.
	 */
	public static String post(String url, Map<String, String> params, String charset) {
		return text(request(url, params, charset, null), charset);
	}
	
	/**
	 * Sends a file as the request body, the parameters in the url; answers the body as text.
	 */
	public static String postFile(String url, Map<String, String> params, String charset, String filePath) {
		String query = encode(params, charset);
		return text(request(query.length() > 0 ? url + "?" + query : url, null, charset, filePath), charset);
	}
	
	static String text(byte[] body, String charset) {
		if(body == null)
			return null;
		
		try {
			return new String(body, charset == null ? "UTF-8" : charset);
		} catch(IOException e) {
			return null;
		}
	}
	
	/**
	 * Saves the answer to path, creating its folders. A failed download leaves no file behind, not
	 * even one that was there before. Each download writes a temp file of its own (one per thread)
	 * and renames it over path, so two downloads of one path both end with the file in place.
	 */
	public static boolean downloadFile(String url, Map<String, String> params, String charset, String path) {
		if(url == null || path == null)
			return false;
		
		File file = new File(path);
		File temp = new File(path + "." + Thread.currentThread().getId() + ".part");
		File parent = file.getParentFile();
		if(parent != null && !parent.mkdirs() && !parent.isDirectory())
			return false;
		
		boolean isSuccess = false;
		HttpURLConnection conn = null;
		try {
			conn = open(url, params, charset, null);
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(temp);
				copy(is, os);
				os.close();
				is.close();
				isSuccess = temp.renameTo(file);
			}
		} catch(IOException e) {
			isSuccess = false;
		} finally {
			if(conn != null)
				conn.disconnect();
			if(!isSuccess) {
				temp.delete();
				file.delete();
			}
		}
		
		return isSuccess;
	}
	
	static byte[] request(String url, Map<String, String> params, String charset, String filePath) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, params, charset, filePath);
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			copy(is, out);
			is.close();
			return out.toByteArray();
		} catch(IOException e) {
			return null;
		} finally {
			if(conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Opens the connection with the stored cookies, sends the request and stores the cookies it sets.
	 */
	static HttpURLConnection open(String url, Map<String, String> params, String charset, String filePath) throws IOException {
		prepare();
		
		URI uri;
		try {
			uri = new URI(url);
		} catch(Exception e) {
			throw new IOException(e);
		}
		
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		
		Map<String, List<String>> cookies = sCookieManager.get(uri, new HashMap<String, List<String>>());
		for(Map.Entry<String, List<String>> entry : cookies.entrySet()) {
			for(String value : entry.getValue())
				conn.addRequestProperty(entry.getKey(), value);
		}
		
		if(params != null || filePath != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os;
			if(filePath != null) {
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				os = conn.getOutputStream();
				InputStream is = new FileInputStream(filePath);
				copy(is, os);
				is.close();
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + (charset == null ? "UTF-8" : charset));
				os = conn.getOutputStream();
				os.write(encode(params, charset).getBytes("ISO-8859-1"));
			}
			os.close();
		}
		
		conn.getResponseCode();
		sCookieManager.put(uri, conn.getHeaderFields());
		return conn;
	}
	
	static String encode(Map<String, String> params, String charset) {
		StringBuilder sb = new StringBuilder();
		if(params == null)
			return "";
		
		try {
			for(Map.Entry<String, String> entry : params.entrySet()) {
				if(entry.getValue() == null)
					continue;
				if(sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				sb.append(URLEncoder.encode(entry.getValue(), charset == null ? "UTF-8" : charset));
			}
		} catch(IOException e) {
			return "";
		}
		
		return sb.toString();
	}
	
	static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while((read = is.read(buffer)) > 0)
			os.write(buffer, 0, read);
	}
}
