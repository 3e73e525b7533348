package com.cyvodex.jgss;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Configure helps configure the platform to use JGSS.
 *
 */
public class Configure {

	public Configure() {
		super();
	}

	/**
	 * Update java.security and create iscLogin.conf.
	 */
	public static void main(String[] args)
	{
		PrintStream ps;
		boolean ibm = false;

		// JGSS is based on JAAS (which came first).  We must fix JAAS
		// before we fix JGSS.

		String home = System.getProperty("java.home");
		String sep  = System.getProperty("file.separator");

		try {
			// JDK 9 and later keep java.security (and look for krb5.conf) in conf/security
			String dir = home + sep + "lib" + sep + "security" + sep;
			if (!new File(dir + "java.security").exists())
				dir = home + sep + "conf" + sep + "security" + sep;
			String filename = dir + "java.security";
			File f = new File(filename);
			if (!f.exists()) {
				System.out.println(filename + " does not exist.  Exiting.");
				System.exit(1);
			}

			// Look for lines in java.security and find the highest
			// numbered "login.config.url.X" property.  If we find
			// ours, then we're done.

			BufferedReader br = new BufferedReader(new FileReader(f));
			String line;
			boolean done = false;
			// Set only when the entry was found on this run; a run that first adds the entry does
			// not run the login test.
			boolean test = false;  // true if java.security was already configured
			int number;
			int highestNumber = 0;

			while (!done && null != (line = br.readLine())) {
				// Lines shorter than the "login.config.url." prefix are skipped, so the substring
				// call below never runs past the end of a short line.
				if (line.length() < 17) continue;
				if (!line.substring(0,17).equals("login.config.url.")) continue;
				// Our entry is matched by its value only, so it counts as configured whatever
				// number it was given.
				if (line.substring(line.indexOf("=")).equals("=file:${java.home}/lib/security/iscLogin.conf")) {
					done = true;
					test = true;
					System.out.println(filename + " is properly configured.");
				}
				else {
					// Any other login.config.url entry must have a numeric suffix before "="; a
					// non-numeric suffix throws NumberFormatException and ends the run.
					number = Integer.parseInt(line.substring(17,line.indexOf("=")));
					if (number > highestNumber) highestNumber = number;
				}
			}
			br.close();

			if (!done) {
				System.out.println("Configuring " + filename + ".");

				// The file is opened in append mode, so existing settings are kept and the new
				// entry takes the next free number. For example, if entries 1 and 3 exist, it is
				// written as login.config.url.4.
				ps = new PrintStream(new FileOutputStream(f,true));
				ps.println("");
				ps.println("#");
				ps.println("# CyvoDex login configuration file");
				ps.println("#");
				ps.println("login.config.url." + (highestNumber+1) + "=file:${java.home}/lib/security/iscLogin.conf");
				ps.close();
			}

			// Now we can work on iscLogin.conf ...

			// First determine whether this is SUN or IBM:
			try {
				// The Sun module is tried first, so a runtime that has both modules is treated as
				// Sun. If neither module loads, the program exits.
				Class.forName("com.sun.security.auth.module.Krb5LoginModule");
			} catch (ClassNotFoundException e) {
				try {
					Class.forName("com.ibm.security.auth.module.Krb5LoginModule");
					ibm = true;
				} catch (ClassNotFoundException ee) {
					System.out.println("Can not resolve class Krb5LoginModule.  Exiting.");
					System.exit(1);
				}
			}

			filename = home + sep + "lib" + sep + "security" + sep + "iscLogin.conf";
			f = new File(filename);
			if (f.exists()) {
				System.out.println("Updating " + filename + ".");
				// The file is deleted and then rewritten in full, so any manual edits to
				// iscLogin.conf are lost.
				f.delete();
			}
			else {
				System.out.println("Creating " + filename + ".");
			}

			ps = new PrintStream(new FileOutputStream(f));

			ps.println("/**");
			ps.println(" * CyvoDex login configuration file");
			ps.println(" */");
			ps.println("");
			ps.println("com.sun.security.jgss.initiate {");
			if (ibm)
				ps.println("  com.ibm.security.auth.module.Krb5LoginModule required useDefaultCcache=false;");
			else
				ps.println("  com.sun.security.auth.module.Krb5LoginModule required useTicketCache=true;");
			ps.println("};");
			ps.println("");
			// The test login entry does not use the ticket cache on Sun, so the test asks for
			// credentials through the callback handler.
			ps.println("iscTest {");
			if (ibm)
				ps.println("  com.ibm.security.auth.module.Krb5LoginModule required useDefaultCcache=false;");
			else
				ps.println("  com.sun.security.auth.module.Krb5LoginModule required useTicketCache=false;");
			ps.println("};");

			ps.close();

			// Now deal with krb5.conf ...

			filename = System.getProperty("java.security.krb5.conf");
			if (filename == null)
				filename = dir + "krb5.conf";

			// All prompts read from this one console reader; end of input ends the run.
			br = new BufferedReader(new InputStreamReader(System.in));
			f = new File(filename);
			if (f.exists()) {
				done = true;
				System.out.print(filename + " exists.\n" + "Replace it?  [No]: ");
				line = readLine(br);
				if (line.length() > 0 && line.substring(0,1).toUpperCase().equals("Y")) {
					System.out.println("Replacing " + filename + ".");
					// The old file is kept as ".old". Where the rename fails (a previous ".old"
					// file may prevent it), the old file stays as it is and is not replaced.
					if (f.renameTo(new File(filename+".old"))) {
						f = new File(filename);
						done = false;
					}
					else System.out.println("Can not rename " + filename + ".  Not replaced.");
				}
			}
			else {
				// If the platform's own Kerberos configuration already exists,
				// ask before creating a separate one.

				String platformFilename = null;
				String template = null;
				String osname = System.getProperty("os.name");
				if (osname.startsWith("Windows"))
					platformFilename = "c:\\winnt\\krb5.ini";
				else if (osname.equals("SunOS")) {
					platformFilename = "/etc/krb5/krb5.conf";
					template = "___default_realm___";
				}
				else if (osname.equals("Linux")) {
					platformFilename = "/etc/krb5.conf";
					template = "EXAMPLE.COM";
				}

				if (platformFilename != null) {
					File platformFile = new File(platformFilename);
					if (platformFile.exists()) {
						done = true;
						if (template != null) {
							// A default_realm still set to the placeholder means
							// this kerberos is not configured yet.
							BufferedReader platformReader = new BufferedReader(new FileReader(platformFile));
							while (done && (null != (line = platformReader.readLine()))) {
								if (line.indexOf("default_realm") >= 0)
									if (line.indexOf(template) >= 0)
										done = false;
							}
							platformReader.close();
						}
						if (done) {
							System.out.print(platformFilename + " exists.\n" + "Create " + filename + " anyway?  [No]: ");
							line = readLine(br);
							if (line.length() > 0 && line.substring(0,1).toUpperCase().equals("Y")) {
								done = false;
							}
						}
					}
				}

				if (!done)
					System.out.println("Creating " + filename + ".");
			}

			if (!done) {
				ps = new PrintStream(new FileOutputStream(f));

				// Assume the default realm is the same as the domain name:

				String domain = InetAddress.getLocalHost().getCanonicalHostName();
				// Everything after the first dot is taken as the domain. For example,
				// "host.corp.example.com" gives "corp.example.com" and the realm
				// "CORP.EXAMPLE.COM". A name without a dot gives the whole name.
				domain = domain.substring(domain.indexOf(".")+1);

				String realm = domain.toUpperCase();

				System.out.print("Kerberos realm ["+realm+"]: ");
				line = readLine(br);
				if (line.length() > 0)
					realm = line.toUpperCase();

				ps.println("[libdefaults]");
				ps.println("    default_realm = " + realm);
				if (ibm) {
					System.out.print("Are Windows Domain Controllers being used as KDCs? [No]: ");
					line = readLine(br);
					if (line.length() > 0 && line.substring(0,1).toUpperCase().equals("Y")) {
						// These lines are only offered on IBM runtimes.
						ps.println("    default_tkt_enctypes = des-cbc-crc");
						ps.println("    default_tgs_enctypes = des-cbc-crc");
					}
				}
				ps.println("");
				ps.println("[realms]");
				ps.println("    " + realm + " = {");

				done = false;
				InetAddress iadr;
				// This loop repeats until one host resolves; an empty line asks again.
				while (!done) {
					System.out.print("Primary KDC: ");
					line = readLine(br);
					if (line.length() > 0) {
						try {
							iadr = InetAddress.getByName(line);
							line = iadr.getCanonicalHostName();
							ps.println("        kdc = " + line);
							ps.println("        admin_server = " + line);
							done = true;
						} catch (UnknownHostException e) {
							System.out.println("Unknown host.");
						}
					}
				}

				done = false;
				while (!done) {
					System.out.print("Additional KDC (<CR> when done): ");
					line = readLine(br);
					if (line.length() > 0) {
						try {
							iadr = InetAddress.getByName(line);
							line = iadr.getCanonicalHostName();
							ps.println("        kdc = " + line);
						} catch (UnknownHostException e) {
							System.out.println("Unknown host.");
						}
					}
					else done = true;
				}

				ps.println("    }");

				// A [domain_realm] section is written only when the realm the user chose differs
				// from the domain-derived default.
				if (!realm.equals(domain.toUpperCase())) {
					ps.println("");
					ps.println("[domain_realm]");
					ps.println("    ." + domain + " = " + realm);
					ps.println("    " + domain + " = " + realm);
				}

				ps.close();
			}

			// The login test only runs once java.security was already
			// configured before this run.

			if (!test) {
				System.out.println("Re-run this class to test configuration.");
				System.exit(0);
			}

			System.out.println("Testing configuration...");
			LoginContext lc = null;

			try {
				lc = new LoginContext("iscTest", new GSSCallbackHandler());
				lc.login();
				System.out.println("Login test succeeded.");
			} catch (LoginException e) {
				System.out.println(e.toString());
				System.out.println("Login test failed.");
				System.exit(1);
			}

		} catch (FileNotFoundException e) {
			System.err.println(e.toString());
			System.exit(1);
		} catch (IOException e) {
			System.err.println(e.toString());
			System.exit(1);
		} catch (SecurityException e) {
			System.err.println(e.toString());
			System.exit(1);
		}
		System.out.println("Done!");
	}

	// One line from the console; a closed console ends the run as an error
	private static String readLine(BufferedReader br) throws IOException {
		String line = br.readLine();
		if (line == null)
			throw new EOFException("End of input");
		return line;
	}
}
