package de.dfki.delight.server.util;

import javax.servlet.http.HttpServletRequest;

public class PathUtils
{
	public static String getRootURL(HttpServletRequest req)
	{
		// main url representing the DElight server, e.g. "http://localhost:8182"
		String strRootURL = req.getRequestURL().toString();
		if (!strRootURL.endsWith("/"))
		{
			strRootURL += "/";
		}
		String strPathInfo = req.getPathInfo(); // e.g. "/form-select/en/input/title"
		int iLastIndexOfHandlerName = -1;
		if (strPathInfo != null)
			iLastIndexOfHandlerName = strRootURL.lastIndexOf(strPathInfo);
		if (iLastIndexOfHandlerName != -1)
		{
			// cut off the path info
			strRootURL = strRootURL.substring(0, iLastIndexOfHandlerName);
		}
		// delete any trailing slashes
		while (strRootURL.endsWith("/"))
		{
			strRootURL = strRootURL.substring(0, strRootURL.length() - 1);
		}
		return strRootURL;
	}
}
