/*
 * Builds one JSSE SSLContext in the constructor and keeps only its socket factory, so every
 * createSocket call shares the key and trust setup read once. The constructor loads the properties
 * file and picks the keys with the configuration's prefix. It then loads the optional key and
 * trust stores through load and initialises the context with whichever managers exist.
 */
package com.cyvodex.jsse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes TLS sockets from a named configuration in a properties file: SSLConfig.properties in the
 * working directory, or the file the system property com.cyvodex.jsse.SSLConfig names. The keys of
 * configuration N are "N.protocol", "N.trustStore", ... ; a null name reads them without prefix.
 */
public class SSLSocketFactory {

	private final javax.net.ssl.SSLSocketFactory factory;

	public SSLSocketFactory(String configName, String keyRecoveryPassword) throws IOException, GeneralSecurityException {
		String file = System.getProperty("com.cyvodex.jsse.SSLConfig", "SSLConfig.properties");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		// With configName "a" the keys read are "a.keyStore", "a.protocol" and so on; a name with
		// no key at all is rejected below, while a single missing key just falls back.
		String pre = configName == null ? "" : configName + ".";
		if (configName != null && p.stringPropertyNames().stream().noneMatch(k -> k.startsWith(pre)))
			throw new IOException("TLS configuration " + configName + " not found in " + file);
		KeyManager[] km = null;
		TrustManager[] tm = null;
		String pw = p.getProperty(pre + "keyStorePassword");
		KeyStore ks = load(p.getProperty(pre + "keyStore"), p.getProperty(pre + "keyStoreType"), pw);
		if (ks != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// Without a key recovery password the key is taken to share the key store's password
			String kp = keyRecoveryPassword != null ? keyRecoveryPassword : pw;
			kmf.init(ks, kp == null ? null : kp.toCharArray());
			km = kmf.getKeyManagers();
		}
		ks = load(p.getProperty(pre + "trustStore"), p.getProperty(pre + "trustStoreType"), p.getProperty(pre + "trustStorePassword"));
		if (ks != null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			tm = tmf.getTrustManagers();
		}
		SSLContext ctx = SSLContext.getInstance(p.getProperty(pre + "protocol", "TLS"));
		// A null manager array makes JSSE use its default managers, so a configuration with no
		// trust store trusts the platform defaults; the null random takes the default source.
		ctx.init(km, tm, null);
		factory = ctx.getSocketFactory();
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	private static KeyStore load(String file, String type, String password) throws IOException, GeneralSecurityException {
		// A missing file key means that store is not used, and the caller leaves its managers
		// null.
		if (file == null)
			return null;
		KeyStore ks = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(file)) {
			// A null password loads the store without checking its integrity.
			ks.load(in, password == null ? null : password.toCharArray());
		}
		return ks;
	}
}
