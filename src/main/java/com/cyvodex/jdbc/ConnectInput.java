/*
 * Holds a connection URL and its settings; only the URL is set here, the others keep their
 * defaults.
 */
package com.cyvodex.jdbc;

class ConnectInput
{
	String url;
	String host;
	String logFile;
	int port;
	String database;

	String username = null;
	String password = null;

	String eventClass = "";
	boolean	nodelay   = true;
	int connectionSecurityLevel = 0;

	boolean valid = false;
	
	ConnectInput (String _url)
	{
		url = _url;
	}
}
