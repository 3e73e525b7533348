/*
 * Supplies the name and password that a JAAS login asks for, in one of two modes fixed when the
 * handler is made. With a user given, handle answers every NameCallback and PasswordCallback from
 * the stored pair without prompting, and drops text messages. Without one, it prompts through ask,
 * which prefers the system console and falls back to standard input and output. Any other callback
 * kind aborts the login with UnsupportedCallbackException.
 */
package com.cyvodex.jgss;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the Kerberos login module: with the given user and password, or, when made without
 * them, by asking on the console.
 */
class GSSCallbackHandler implements CallbackHandler {

	private final String user;
	private final String password;
	/**
	 * Made on the first prompt without a console and then kept, so input buffered past one answer
	 * is still there for the next prompt.
	 */
	private BufferedReader reader;

	GSSCallbackHandler() {
		this(null, null);
	}

	GSSCallbackHandler(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback cb : callbacks) {
			if (cb instanceof NameCallback) {
				NameCallback nc = (NameCallback) cb;
				String s = user != null ? user : ask(nc.getPrompt(), false);
				// An empty answer takes the default the prompt offers
				nc.setName(s != null && s.isEmpty() && nc.getDefaultName() != null ? nc.getDefaultName() : s);
			} else if (cb instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback) cb;
				// The test is on user, not password, so a handler given a user and a null password
				// sets a null password rather than prompting.
				String s = user != null ? password : ask(pc.getPrompt(), !pc.isEchoOn());
				pc.setPassword(s == null ? null : s.toCharArray());
			} else if (cb instanceof TextOutputCallback) {
				if (user == null)
					System.out.println(((TextOutputCallback) cb).getMessage());
			} else {
				throw new UnsupportedCallbackException(cb);
			}
		}
	}

	private String ask(String prompt, boolean hide) throws IOException {
		Console c = System.console();
		if (c != null) {
			if (!hide)
				return c.readLine("%s", prompt);
			// readPassword turns echo off; the prompt goes through "%s" so a '%' in it is not read
			// as a format.
			char[] p = c.readPassword("%s", prompt);
			return p == null ? null : new String(p);
		}
		// Without a console, hide has no effect and the typed password is echoed.
		System.out.print(prompt);
		System.out.flush();
		if (reader == null)
			reader = new BufferedReader(new InputStreamReader(System.in));
		return reader.readLine();
	}
}
