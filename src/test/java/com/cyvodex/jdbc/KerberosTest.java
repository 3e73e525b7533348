/*
 * Starts an in-process Kerby KDC with a user and a service principal. It then connects, at each
 * security level, through the port that StandInSecurity.gss opens for GSS contexts, and checks
 * that a wrong password fails. The last test runs com.cyvodex.jgss.Configure as a child process on
 * a copied JDK home and answers its prompts through stdin. The KDC, the temp folder and the system
 * properties are shared by all tests of the class and are torn down in stopKdc.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvodex.stub.StandInSecurity;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.security.auth.login.LoginException;

import com.cyvodex.jgss.Configure;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// A Kerby KDC with the user and the stand-in's service principal; the stand-in accepts GSS contexts on a port of its own
class KerberosTest extends StandIn {
	/**
	 * Used both as the KDC principal and as the "service principal name" property, so the two
	 * always match.
	 */
	static final String SERVICE = "iris/localhost";
	/**
	 * Static, so one folder serves the whole class: krb5.conf, the keytab, login.conf and the JDK
	 * copy.
	 */
	@TempDir
	static Path dir;
	static SimpleKdcServer kdc;
	static ServerSocket gss;

	@BeforeAll
	static void startKdc() throws Exception {
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir.toFile());
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm("CYVODEX.TEST");
		kdc.setAllowUdp(false);
		// The socket is opened on port 0 only to learn a free port, and it is closed before the
		// KDC binds that port.
		try (ServerSocket s = new ServerSocket(0)) {
			kdc.setKdcTcpPort(s.getLocalPort());
		}
		kdc.init(); // writes krb5.conf and points java.security.krb5.conf at it
		kdc.start();
		// The user signs in with PASSWORD. The service's key is exported to a keytab that the GSS
		// acceptor reads.
		kdc.createPrincipal(USER_NAME, PASSWORD);
		kdc.createPrincipal(SERVICE);
		kdc.exportPrincipal(SERVICE, dir.resolve("service.keytab").toFile());
		// This JAAS entry is the one JGSS uses to start a context. With useTicketCache=false the
		// login never takes a cached ticket and must use the password given.
		Path jaas = Files.writeString(dir.resolve("login.conf"),
				"com.sun.security.jgss.initiate {\n  com.sun.security.auth.module.Krb5LoginModule required useTicketCache=false;\n};\n");
		System.setProperty("java.security.auth.login.config", jaas.toString());
		gss = StandInSecurity.gss(server, SERVICE, dir.resolve("service.keytab").toString());
	}

	@AfterAll
	static void stopKdc() throws Exception {
		gss.close();
		kdc.stop();
		// These properties are JVM-wide, so they are cleared to keep later test classes off this
		// KDC's settings.
		System.clearProperty("java.security.auth.login.config");
		System.clearProperty("java.security.krb5.conf");
	}

	static Properties kerberos(int level, String password) {
		Properties p = new Properties();
		p.setProperty("user", USER_NAME);
		p.setProperty("password", password);
		p.setProperty("connection security level", Integer.toString(level));
		p.setProperty("service principal name", SERVICE);
		return p;
	}

	// J29: security levels 1 (authentication), 2 (integrity) and 3 (privacy) each run SQL
	@Test
	void runsSqlAtEachLevel() throws SQLException {
		// Connects to the gss port, not to url.
		String url = "jdbc:IRIS://127.0.0.1:" + gss.getLocalPort() + "/USER";
		for (int level = 1; level <= 3; level++)
			try (java.sql.Connection c = DriverManager.getConnection(url, kerberos(level, PASSWORD));
					ResultSet r = c.createStatement().executeQuery("SELECT " + level + " * 7")) {
				assertTrue(r.next());
				assertEquals(level * 7, r.getInt(1));
			}
	}

	// J29: the KDC refuses a wrong password; the driver reports its link failure
	@Test
	void refusesWrongPassword() {
		String url = "jdbc:IRIS://127.0.0.1:" + gss.getLocalPort() + "/USER";
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, kerberos(1, "wrong")));
		assertEquals("08S01", e.getSQLState());
		assertTrue(e.getMessage().startsWith("[CyvoDex IRIS JDBC] Communication link failure: "), e.getMessage());
		// The cause is the JAAS LoginException from the refused KDC login.
		assertInstanceOf(LoginException.class, e.getCause());
	}

	// Runs Configure from the command line on the JDK copy at home, answering each prompt once it shows
	static String configure(Path home, String krb5, String... dialog) throws Exception {
		// Runs this JDK's java binary but points java.home at the copy, so Configure reads and
		// writes the copy's security files. The classpath is wherever Configure was loaded from.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.home=" + home, "-Dfile.encoding=UTF-8", "-cp",
				Path.of(Configure.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
				"com.cyvodex.jgss.Configure"));
		// Inserted at index 1, just after the java binary, so it is a JVM option and not an
		// argument to Configure.
		if (krb5 != null)
			cmd.add(1, "-Djava.security.krb5.conf=" + krb5);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Reader r = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8);
		Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
		StringBuilder out = new StringBuilder();
		int c = 0;
		// dialog holds prompt and answer pairs. Each pass reads characters until the prompt
		// appears after the point the previous prompt reached, so text seen earlier is never
		// matched again. It then sends the answer with a newline.
		for (int i = 0, from = 0; i < dialog.length; i += 2, from = out.length()) {
			while (out.indexOf(dialog[i], from) < 0 && (c = r.read()) >= 0)
				out.append((char) c);
			// A c below 0 means the output ended before the prompt showed. The failure message
			// carries all output read so far.
			assertTrue(c >= 0, out + "\n(ended before " + dialog[i] + ")");
			w.write(dialog[i + 1] + "\n");
			w.flush();
		}
		// After the last answer, the rest of the output is drained before waitFor, and an exit
		// code of 0 is required.
		while ((c = r.read()) >= 0)
			out.append((char) c);
		assertEquals(0, p.waitFor(), out.toString());
		return out.toString();
	}

	// J29: Configure, run twice on a copy of this JDK's security settings, registers its login file, writes
	// krb5.conf from the answers, and then logs in to the KDC with the user and password it is given
	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void configureSetsUpKerberos() throws Exception {
		// The copy's security folders are copied; its class modules and time zones are this JDK's, linked
		Path jdk = Path.of(System.getProperty("java.home")), home = dir.resolve("jdk");
		Files.createDirectories(home.resolve("lib"));
		for (String f : new String[] { "lib/modules", "lib/tzdb.dat" })
			Files.createSymbolicLink(home.resolve(f), jdk.resolve(f));
		for (String d : new String[] { "conf/security", "lib/security" }) {
			Path from = jdk.resolve(d);
			Files.createDirectories(home.resolve(d).getParent());
			try (Stream<Path> files = Files.walk(from)) {
				// Files.walk lists each directory before its contents, so Files.copy creates a
				// folder before any file is copied into it.
				for (Path f : (Iterable<Path>) files::iterator)
					Files.copy(f, home.resolve(d).resolve(from.relativize(f).toString()));
			}
		}
		Path sec = home.resolve("conf/security");
		// A krb5.conf already in place makes Configure ask "Replace it?".
		Files.copy(dir.resolve("krb5.conf"), sec.resolve("krb5.conf"));
		// a short login file entry already there keeps its number, and the new one takes the next
		Files.writeString(home.resolve("a.conf"), "");
		Files.writeString(sec.resolve("java.security"), "login.config.url.1=file:${java.home}/a.conf\n", StandardOpenOption.APPEND);
		// The realm is answered in lower case. The krb5.conf check expects it in upper case, with
		// the KDC host written as the canonical name of localhost.
		String out = configure(home, null, "Replace it?", "y", "Kerberos realm", "cyvodex.test", "Primary KDC:", "localhost",
				"Additional KDC", "");
		assertTrue(out.contains("Re-run this class"), out);
		// The existing entry keeps number 1, and the new login file takes number 2 at the end of
		// java.security.
		assertTrue(Files.readString(sec.resolve("java.security")).matches("(?s).*\\nlogin\\.config\\.url\\.2=file:\\$\\{java\\.home\\}/lib/security/iscLogin\\.conf\\s*"));
		assertTrue(Files.readString(home.resolve("lib/security/iscLogin.conf")).contains("com.sun.security.jgss.initiate {"));
		String krb5 = Files.readString(sec.resolve("krb5.conf"));
		assertTrue(krb5.contains("default_realm = CYVODEX.TEST") && krb5.contains("kdc = " + InetAddress.getByName("localhost").getCanonicalHostName()), krb5);
		// The replaced krb5.conf is kept under the .old suffix.
		assertTrue(Files.exists(sec.resolve("krb5.conf.old")));

		// The second run points java.security.krb5.conf at the KDC's own file and keeps the copy's
		// krb5.conf with an empty answer. It then logs in with the user and password.
		out = configure(home, dir.resolve("krb5.conf").toString(), "Replace it?", "", "Kerberos username", USER_NAME,
				"Kerberos password", PASSWORD);
		// The links are removed before the final check, so a failing check still leaves no links
		// in the temp folder.
		Files.delete(home.resolve("lib/modules"));
		Files.delete(home.resolve("lib/tzdb.dat"));
		assertTrue(out.contains("is properly configured.") && out.contains("Login test succeeded.") && out.endsWith("Done!\n"), out);
	}
}
