package com.renvirex.mobile.unityadplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plain HTTP requests for the ad frameworks' own servers.
 */
public class HttpHelper {
	/**
	 * Sends a GET and returns its status, its headers (found by name whatever the letter case, as
	 * on Android) and its body, also for an error status. A failed connection throws.
	 */
	public static HttpHelperResponse doHttpGetRequest(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			HttpHelperResponse response = new HttpHelperResponse();
			response.HttpResponseCode = connection.getResponseCode();
			
			response.Headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
			{
				if (header.getKey() != null) //the status line
					response.Headers.put(header.getKey(), header.getValue());
			}
			
			InputStream body = (response.HttpResponseCode < 400) ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (body != null)
			{
				byte[] buffer = new byte[4096];
				for (int read; (read = body.read(buffer)) != -1; )
					text.write(buffer, 0, read);
				body.close();
			}
			response.Text = text.toString("UTF-8");
			return response;
		}
		finally
		{
			connection.disconnect();
		}
	}
}
