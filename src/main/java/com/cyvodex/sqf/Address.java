/*
 * Address holds an IRIS host, port, namespace and credentials, plus an optional log file name
 * taken from any text after the first slash in the namespace. The URI constructors check the
 * scheme, host, port range and path, drop the leading slash and then split the path. The field
 * constructors store their arguments without checking them. normalize resolves the host to its
 * canonical name and upper-cases the namespace. equals and hashCode compare host, port, namespace,
 * user and password, but not logFile.
 */
package com.cyvodex.sqf;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

/**
 * A client's IRIS server address (host name, port number, namespace).
 */
public final class Address implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * DNS name or IP address of the IRIS host.
	 */
	public final String host;

	/**
	 * Port number of the IRIS superserver.
	 */
	public final int port;

	/**
	 * Name of the IRIS namespace.
	 */
	public final String namespace;
	
	public final String user;
	public final String password;
	/**
	 * Null when the namespace text has no slash.
	 */
	public final String logFile;

	/**
	 * @param url must be a syntactically valid CyvoDex JDBC URL of the form 
	 * "jdbc:IRIS://{host}:{port}/{namespace}" or "IRIS://{host}:{port}/{namespace}"
	 */
	public Address(String url) throws Exception {
		this(url, "", "");
	}

	public Address(URI url) throws Exception {
		this(url, "", "");
	}

	/**
	 * No validation, so all arguments must be pre-validated.
	 */
	public Address(String host, int port, String namespace) {
		this(host, port, namespace, "", "");
	}

	/**
	 * @param url must be a syntactically valid CyvoDex JDBC URL of the form 
	 * "jdbc:IRIS://{host}:{port}/{namespace}" or "IRIS://{host}:{port}/{namespace}"
	 */
	public Address(String url, String user, String password) throws Exception {
		this(new URI(url.startsWith("jdbc:") ? url.substring(5) : url), user, password);
	}

	public Address(URI url, String user, String password) throws Exception {
		assert url != null && user != null && password != null;
		String scheme = url.getScheme();
		String host = url.getHost();
		// URI.getPort returns -1 when the URI has no port, so such a URL reaches the port failure
		// branch.
		int port = url.getPort();
		String namespace = url.getPath();
		if (scheme == null || scheme.compareTo("IRIS") != 0) 
			Utilities.fail("Bad URI scheme: expected 'IRIS' but got '%s'", scheme);
		if (host == null || host.isEmpty())
			Utilities.fail("Bad server host name");
		if (port < 0 || port > 65535) 
			Utilities.fail("Bad server port number: expected integer between 0 and 65535, but got '%d'", port);
		if (namespace == null || namespace.isEmpty() || namespace.compareTo("/") == 0) 
			Utilities.fail("Bad server namespace");
		// A path "/USER/app.log" becomes "USER/app.log" here before it is split.
		if (namespace.charAt(0) == '/')
			namespace = namespace.substring(1);
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		// "USER/app.log" yields namespace "USER" and logFile "app.log", while "USER" alone yields
		// a null logFile.
		String[] ns = splitNS(namespace);
		this.namespace = ns[0];
		this.logFile = ns[1];
	}

	/**
	 * No validation, so all arguments must be pre-validated.
	 */
	public Address(String host, int port, String namespace, String user, String password) {
		// splitNS runs twice on the same text, and both calls give the same parts.
		this(host, port, splitNS(namespace)[0], user, password, splitNS(namespace)[1]);
	}

	public Address(String host, int port, String namespace, String user, String password, String logFile) {
		assert host != null && namespace != null && user != null && password != null;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.namespace = namespace;
		this.logFile = logFile;
	}

	public Address normalize() {
		try {
			String canonical = InetAddress.getByName(host).getCanonicalHostName();
			// Only the namespace is upper-cased; the logFile text is kept as given.
			return new Address(canonical, port, namespace.toUpperCase(), user, password, logFile);
		} catch (UnknownHostException e) {
			// If the host cannot be resolved, the same instance is returned, with its namespace
			// case unchanged.
			return this;
		}
	}

	public String ipAddress() throws UnknownHostException {
		return InetAddress.getByName(host).getHostAddress();
	}

	public boolean hasCredentials() {
		// Credentials count only when both the user and the password are non-empty.
		return user.length() > 0 && password.length() > 0;
	}

	public boolean isLocal() {
		// This compares the host string as written against Utilities.hostname(), without resolving
		// either one.
		return Utilities.hostname().equals(host);
	}

	public boolean isRemote() {
		return ! Utilities.hostname().equals(host);
	}

	public String jdbc() {
		// The log file becomes an extra path segment, which the URI constructor splits off again
		// when it parses this text.
		if (logFile != null)
			return String.format("jdbc:IRIS://%s:%d/%s/%s", host, port, namespace, logFile);
		return String.format("jdbc:IRIS://%s:%d/%s", host, port, namespace);
	}

	public String url() {
		if (logFile != null)
			return String.format("IRIS://%s:%d/%s/%s", host, port, namespace, logFile);
		return String.format("IRIS://%s:%d/%s", host, port, namespace);
	}

	public String toString() {
		return url();
	}

	/**
	 * logFile is left out of the hash, matching equals.
	 */
	public int hashCode() {
		int h = 1;
		h = 31 * h + host.hashCode();
		h = 31 * h + port;
		h = 31 * h + namespace.hashCode();
		h = 31 * h + user.hashCode();
		h = 31 * h + password.hashCode();
		return h;
	}

	public boolean equals(Object object) {
		if (object == this) 
			return true;
		if (! (object instanceof Address)) 
			return false;
		Address that = (Address) object;
		return this.host.equals(that.host) 
			&& this.port == that.port 
			&& this.namespace.equals(that.namespace)
			&& this.user.equals(that.user)
			&& this.password.equals(that.password);
	}

	private static String[] splitNS(String ns) {
		// With a limit of 2, "A/b/c" splits into "A" and "b/c", so later slashes stay in the log
		// file name.
		String[] parts = ns.split("/", 2);
		if (parts.length > 1) {
            return parts;
        }
        return new String[]{ns, null};
	}
}
