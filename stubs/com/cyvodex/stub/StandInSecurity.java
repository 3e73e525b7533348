/*
 * Stand-in for the database server's secure listeners (the server itself can't be had): it serves
 * the stand-in's sessions on a port of their own over TLS (a key store made with the JDK's keytool)
 * or over Kerberos (shared protocol.md §5: GSS context tokens, then at levels 2 and 3 every message
 * one wrap token, each framed as a 4-byte big-endian length and the bytes). The GSS context is
 * accepted through the JDK's GSS API as a service principal whose keys are in a keytab.
 *
 * Command, for a start by hand over TLS (port 0 picks a free one):
 * java com.cyvodex.stub.StandInSecurity port keystore storepass user password namespace [namespace ...]
 */
package com.cyvodex.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public final class StandInSecurity {

	private StandInSecurity() {
	}

	/** Serves the server's sessions over TLS on the port (0: a free one) with the key in the PKCS12 key store; close the listener returned to stop. */
	public static ServerSocket tls(StandInServer server, int port, String keyStore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return serve(server, ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
	}

	/** Serves the server's sessions over Kerberos as the service principal, whose keys the keytab holds. */
	public static ServerSocket gss(StandInServer server, String principal, String keytab) throws Exception {
		Map<String, String> options = Map.of("principal", principal, "keyTab", keytab, "useKeyTab", "true",
				"storeKey", "true", "doNotPrompt", "true", "isInitiator", "false");
		LoginContext lc = new LoginContext("", null, null, new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
		lc.login();
		GSSManager manager = GSSManager.getInstance();
		GSSCredential cred = Subject.doAs(lc.getSubject(), (PrivilegedExceptionAction<GSSCredential>) () ->
			manager.createCredential(manager.createName(principal, new Oid("1.2.840.113554.1.2.2.1")),
				GSSCredential.INDEFINITE_LIFETIME, new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY));
		return serve(server, new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) {
			public Socket accept() throws IOException {
				Socket s = new GssPeer(cred);
				implAccept(s);
				return s;
			}
		});
	}

	/** Accepts on the listener; each connection's session runs on a thread of its own. */
	private static ServerSocket serve(StandInServer server, ServerSocket listener) {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket c = listener.accept();
					Thread st = new Thread(() -> {
						try {
							StandInSession s = new StandInSession(server, c);
							server.sessions.add(s);
							s.run();
						} catch (IOException e) {
							try {
								c.close(); // the security handshake failed
							} catch (IOException ee) {
								// closed anyway
							}
						}
					}, "stand-in secure session");
					st.setDaemon(true);
					st.start();
				}
			} catch (IOException e) {
				// the listener was closed
			}
		}, "stand-in secure listener " + listener.getLocalPort());
		t.setDaemon(true);
		t.start();
		return listener;
	}

	/** An accepted socket that completes the GSS context when its streams are first asked for. */
	private static final class GssPeer extends Socket {
		private final GSSCredential cred;
		private GSSContext context;
		private InputStream in;
		private OutputStream out;

		GssPeer(GSSCredential cred) {
			this.cred = cred;
		}

		private synchronized void establish() throws IOException {
			if (in != null)
				return;
			DataInputStream din = new DataInputStream(super.getInputStream());
			DataOutputStream dout = new DataOutputStream(super.getOutputStream());
			try {
				context = GSSManager.getInstance().createContext(cred);
				// The client's rounds mirrored: its frame in, ours out, until neither side has a token
				byte[] c, s;
				do {
					c = new byte[din.readInt()];
					din.readFully(c);
					s = c.length == 0 ? null : context.acceptSecContext(c, 0, c.length);
					s = s == null ? new byte[0] : s;
					dout.writeInt(s.length);
					dout.write(s);
					dout.flush();
				} while (c.length > 0 || s.length > 0);
				if (!context.isEstablished())
					throw new IOException("GSS context not established");
				boolean wrap = context.getIntegState() || context.getConfState();
				in = wrap ? new Unwrap(din) : din;
				out = wrap ? new Wrap(dout, context.getConfState()) : dout;
			} catch (org.ietf.jgss.GSSException e) {
				throw new IOException(e);
			}
		}

		public InputStream getInputStream() throws IOException {
			establish();
			return in;
		}

		public OutputStream getOutputStream() throws IOException {
			establish();
			return out;
		}

		/** Unwraps the client's tokens frame by frame. */
		private final class Unwrap extends InputStream {
			private final DataInputStream din;
			private byte[] buf = new byte[0];
			private int pos;

			Unwrap(DataInputStream din) {
				this.din = din;
			}

			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				while (pos == buf.length) {
					byte[] t = new byte[din.readInt()];
					din.readFully(t);
					try {
						buf = context.unwrap(t, 0, t.length, new MessageProp(0, false));
					} catch (org.ietf.jgss.GSSException e) {
						throw new IOException(e);
					}
					pos = 0;
				}
				int n = Math.min(len, buf.length - pos);
				System.arraycopy(buf, pos, b, off, n);
				pos += n;
				return n;
			}
		}

		/** Sends what is written as one wrap token on each flush. */
		private final class Wrap extends OutputStream {
			private final DataOutputStream dout;
			private final boolean privacy;
			private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

			Wrap(DataOutputStream dout, boolean privacy) {
				this.dout = dout;
				this.privacy = privacy;
			}

			public void write(int b) {
				buf.write(b);
			}

			public void write(byte[] b, int off, int len) {
				buf.write(b, off, len);
			}

			public void flush() throws IOException {
				if (buf.size() == 0)
					return;
				try {
					byte[] t = context.wrap(buf.toByteArray(), 0, buf.size(), new MessageProp(0, privacy));
					dout.writeInt(t.length);
					dout.write(t);
					dout.flush();
				} catch (org.ietf.jgss.GSSException e) {
					throw new IOException(e);
				}
				buf.reset();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 6) {
			System.err.println("usage: StandInSecurity port keystore storepass user password namespace [namespace ...]");
			System.exit(2);
		}
		StandInServer server = new StandInServer(args[3], args[4], Arrays.copyOfRange(args, 5, args.length));
		int plain = server.start(0);
		ServerSocket tls = tls(server, Integer.parseInt(args[0]), args[1], args[2]);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Stand-in server listening with TLS on 127.0.0.1:" + tls.getLocalPort() + " (plain on "
				+ plain + "), namespaces " + String.join(", ", server.urls.keySet()));
		Thread.currentThread().join();
	}
}
