/*
 * Carries an HTTP reply: status code, headers and body text.
 */
package com.renvirex.mobile.unityadplugin;

import java.util.List;
import java.util.Map;

public class HttpHelperResponse {
	public Map<String, List<String>> Headers;
	public int HttpResponseCode;
	public String Text;
}
