package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvodex.stub.StandInSecurity;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The stand-in over TLS on a port of its own, with a throwaway key made by keytool
class TlsTest extends StandIn {
	@TempDir
	static Path dir;
	static ServerSocket tls;
	static String tlsUrl;

	@BeforeAll
	static void listenWithTls() throws Exception {
		// Runs the keytool of the JDK that runs the tests; one password serves both the key store
		// and the trust store.
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), pw = "storepass";
		String key = dir.resolve("server.p12").toString(), cer = dir.resolve("server.cer").toString();
		// The order matters: genkeypair makes server.p12 holding the private key and its
		// certificate, exportcert copies that certificate to server.cer, and importcert adds it to
		// trust.p12 as a trusted entry, with -noprompt so it does not ask.
		for (List<String> c : List.of(
				List.of("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", key),
				List.of("-exportcert", "-alias", "standin", "-keystore", key, "-file", cer),
				List.of("-importcert", "-noprompt", "-alias", "standin", "-file", cer, "-keystore", dir.resolve("trust.p12").toString()))) {
			ProcessBuilder b = new ProcessBuilder(keytool);
			b.command().addAll(c);
			b.command().addAll(List.of("-storetype", "PKCS12", "-storepass", pw));
			// inheritIO sends keytool's output to the test's console; a nonzero exit fails setup,
			// with the command's first argument as the message.
			assertEquals(0, b.inheritIO().start().waitFor(), c.get(0));
		}
		tls = StandInSecurity.tls(server, 0, key, pw);
		// The URL carries the port the listener actually got, read back with getLocalPort.
		tlsUrl = "jdbc:IRIS://127.0.0.1:" + tls.getLocalPort() + "/USER";
		Path config = dir.resolve("SSLConfig.properties");
		// Backslashes become slashes because the properties format reads a backslash as an escape,
		// which would spoil a Windows path. Trusting names the new trust store; DefaultTrust names
		// none, and refusesUntrustedServer expects it to fail PKIX checking.
		Files.writeString(config, "Trusting.trustStore=" + dir.resolve("trust.p12").toString().replace("\\", "/")
				+ "\nTrusting.trustStorePassword=" + pw + "\nTrusting.trustStoreType=PKCS12\nDefaultTrust.protocol=TLSv1.3\n");
		System.setProperty("com.cyvodex.jsse.SSLConfig", config.toString());
	}

	@AfterAll
	static void closeTls() throws Exception {
		tls.close();
		// Cleared so later test classes do not find a configuration file in a temporary directory
		// that is gone.
		System.clearProperty("com.cyvodex.jsse.SSLConfig");
	}

	static int answer(Connection c) throws SQLException {
		// The connection is a try resource too, so every caller's connection is closed after its
		// one row; SELECT 6 * 7 gives 42.
		try (c; ResultSet r = c.createStatement().executeQuery("SELECT 6 * 7")) {
			assertTrue(r.next());
			return r.getInt(1);
		}
	}

	// J28: a caller-built SSLContext, and a named configuration through the DataSource, run SQL over TLS
	@Test
	void runsSqlOverTls() throws Exception {
		KeyStore ts = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir.resolve("trust.p12").toFile())) {
			ts.load(in, "storepass".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null key managers mean the client presents no certificate; the trust managers hold only
		// the throwaway certificate from trust.p12.
		ctx.init(null, tmf.getTrustManagers(), null);
		Properties p = new Properties();
		p.setProperty("user", USER_NAME);
		p.setProperty("password", PASSWORD);
		// put, not setProperty: the value is an SSLContext object, and setProperty takes only
		// strings.
		p.put("SSLContext", ctx);
		assertEquals(42, answer(DriverManager.getConnection(tlsUrl, p)));
		assertEquals(42, answer(trusting().getConnection(USER_NAME, PASSWORD)));
	}

	// A DataSource for the TLS port through the named configuration
	static IRISDataSource trusting() {
		IRISDataSource ds = new IRISDataSource();
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(tls.getLocalPort());
		ds.setDatabaseName("USER");
		ds.setConnectionSecurityLevel(10);
		ds.setSSLConfigurationName("Trusting");
		return ds;
	}

	// J7 with J28: a cancel on a DataSource's TLS connection reaches the server over TLS and ends the
	// running query
	@Test
	void cancelsOverTls() throws Exception {
		try (Connection c = trusting().getConnection(USER_NAME, PASSWORD); Statement s = c.createStatement()) {
			s.setQueryTimeout(20);
			assertTrue(cancelsLongQuery(s));
		}
	}

	// J28: a configuration that does not trust the server's certificate, or that is not there, is refused
	@Test
	void refusesUntrustedServer() {
		Properties p = new Properties();
		p.setProperty("user", USER_NAME);
		p.setProperty("password", PASSWORD);
		p.setProperty("connection security level", "10");
		p.setProperty("SSL configuration name", "DefaultTrust");
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(tlsUrl, p));
		// 08S01 is the SQLState for a communication link failure; "PKIX path building failed" is
		// the JSSE text when no trusted chain reaches the server's certificate.
		assertEquals("08S01", e.getSQLState());
		assertTrue(e.getMessage().startsWith("[CyvoDex IRIS JDBC] Communication link failure: "), e.getMessage());
		assertTrue(e.getMessage().contains("PKIX path building failed"), e.getMessage());
		p.setProperty("SSL configuration name", "Missing");
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(tlsUrl, p));
		// The message ends with the configuration file's path exactly as the system property holds
		// it.
		assertTrue(e.getMessage().endsWith("TLS configuration Missing not found in " + System.getProperty("com.cyvodex.jsse.SSLConfig")), e.getMessage());
	}
}
