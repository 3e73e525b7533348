/*
 * Opens a TCP connection and runs a Kerberos GSS handshake over it before the caller sees any
 * data. The constructor logs in through JAAS, builds an initiator credential as the logged-in
 * subject, and exchanges length-prefixed tokens until neither side has more. Above level 1 it then
 * swaps in UnwrapInput and WrapOutput. Those inner streams share the one GSSContext and the
 * privacy flag, and both reuse readFrame and writeFrame, so data after the handshake uses the same
 * 4-byte framing as the handshake tokens.
 */
package com.cyvodex.jgss;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A socket authenticated by Kerberos v5 through GSS. Security level 1 authenticates only; at level 2
 * every message is wrapped for integrity, at 3 for privacy. Tokens travel as a 4-byte big-endian
 * length and the token bytes.
 */
public class GSSSocket extends Socket {

	private final GSSContext context;
	private final boolean privacy;
	private final DataInputStream din;
	private InputStream in;
	private OutputStream out;

	public GSSSocket(String host, int port, String servicePrincipalName, int securityLevel,
			String user, String password) throws Exception {
		// The login configuration entry named here must exist; the handler answers its prompts
		// with user and password, or on the console when user is null.
		LoginContext lc = new LoginContext("com.sun.security.jgss.initiate", new GSSCallbackHandler(user, password));
		lc.login();
		GSSManager manager = GSSManager.getInstance();
		Oid krb5 = new Oid("1.2.840.113554.1.2.2");
		// Runs as the logged-in subject so the credential is built from what the login placed
		// there; the null name means the subject's default principal.
		GSSCredential cred = Subject.doAs(lc.getSubject(), (PrivilegedExceptionAction<GSSCredential>) () ->
			manager.createCredential(null, GSSCredential.DEFAULT_LIFETIME, krb5, GSSCredential.INITIATE_ONLY));
		context = manager.createContext(manager.createName(servicePrincipalName, new Oid("1.2.840.113554.1.2.2.1")),
			krb5, cred, GSSContext.DEFAULT_LIFETIME);
		context.requestInteg(securityLevel > 1);
		context.requestConf(securityLevel == 3);
		privacy = securityLevel == 3;
		connect(new InetSocketAddress(host, port));
		try {
			din = new DataInputStream(super.getInputStream());
			OutputStream os = super.getOutputStream();
			// One frame each way per round; a round in which neither side has a token ends it
			byte[] t = new byte[0];
			byte[] mine;
			do {
				// Once the context is established and the peer sent nothing, no token is made and
				// writeFrame sends a zero-length frame. For example, a context done after one
				// round trip sends its token, reads the reply, sends an empty frame, and ends when
				// the answer to that is empty too.
				mine = context.isEstablished() && t.length == 0 ? null : context.initSecContext(t, 0, t.length);
				writeFrame(os, mine);
				t = readFrame();
			} while ((mine != null && mine.length > 0) || t.length > 0);
			// A peer that stops sending before the context completes ends the loop here rather
			// than leaving a half-made context in use.
			if (!context.isEstablished())
				throw new GSSException(GSSException.NO_CONTEXT);
			// At level 1, in and out stay null, so the getters hand out the raw socket streams.
			if (securityLevel > 1) {
				in = new UnwrapInput();
				out = new WrapOutput(os);
			}
		} catch (Exception e) {
			// Closes the socket on any handshake failure, then rethrows the original exception.
			close();
			throw e;
		}
	}

	public InputStream getInputStream() throws IOException {
		return in != null ? in : super.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return out != null ? out : super.getOutputStream();
	}

	private byte[] readFrame() throws IOException {
		// readInt and readFully throw EOFException if the connection ends mid-frame, so a closed
		// peer surfaces as that exception rather than as -1 from the streams above.
		byte[] t = new byte[din.readInt()];
		din.readFully(t);
		return t;
	}

	private static void writeFrame(OutputStream os, byte[] t) throws IOException {
		int n = t == null ? 0 : t.length;
		// Puts prefix and token in one array so they go out in a single write; a null token is
		// sent as length 0.
		ByteBuffer b = ByteBuffer.allocate(4 + n).putInt(n);
		if (n > 0)
			b.put(t);
		os.write(b.array());
		os.flush();
	}

	/** Reads the peer's wrap tokens frame by frame and hands out their unwrapped bytes. */
	private class UnwrapInput extends FilterInputStream {
		private byte[] buf = new byte[0];
		private int pos;

		UnwrapInput() {
			super(din);
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			// Loops because a zero-length frame yields nothing; such frames are skipped and the
			// next one is read.
			while (pos == buf.length) {
				byte[] t = readFrame();
				try {
					// unwrap fills in the MessageProp; buf then holds one whole message, handed
					// out over as many reads as the caller needs.
					buf = t.length == 0 ? t : context.unwrap(t, 0, t.length, new MessageProp(0, privacy));
				} catch (GSSException e) {
					throw new IOException(e);
				}
				pos = 0;
			}
			int n = Math.min(len, buf.length - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			return n;
		}

		public int available() {
			// Counts only bytes already unwrapped, never those still waiting on the socket.
			return buf.length - pos;
		}
	}

	/** Collects what is written and sends it as one wrap token on every flush. */
	private class WrapOutput extends FilterOutputStream {
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		WrapOutput(OutputStream os) {
			super(os);
		}

		public void write(int b) {
			buf.write(b);
		}

		public void write(byte[] b, int off, int len) {
			buf.write(b, off, len);
		}

		public void flush() throws IOException {
			if (buf.size() > 0) {
				try {
					// Here out is FilterOutputStream's field, the raw socket stream passed in, not
					// GSSSocket.out. All bytes since the last flush become one token, so data
					// written without a flush is never sent.
					writeFrame(out, context.wrap(buf.toByteArray(), 0, buf.size(), new MessageProp(0, privacy)));
				} catch (GSSException e) {
					throw new IOException(e);
				}
				buf.reset();
			}
			out.flush();
		}
	}
}
