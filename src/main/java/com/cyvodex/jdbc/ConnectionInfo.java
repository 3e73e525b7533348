package com.cyvodex.jdbc;

import java.io.InputStreamReader;

/**
 * Transfer object for passing the connection configuration around.
 *
 */
public final class ConnectionInfo
    implements Cloneable
{

    /**
     * These defaults (protocol 58, IEEE doubles on) apply until a constructor changes them.
     */
    public int protocolVersion = 58;
    public String serverLocale = "ISO8859_1";
    public boolean isUnicodeServer = false;
    boolean useIEEEDouble = true;

    
    private static String defaultEncoding;

    static {
    	try {
    	    // Uses the console reader's encoding and replaces Cp1252 with ISO8859_1.
    	    defaultEncoding = new InputStreamReader(System.in).getEncoding();
    	    if (defaultEncoding.equals("Cp1252")) // use latin-1
    	        defaultEncoding = "ISO8859_1";
    	}
    	catch(Throwable e) {
            e.printStackTrace();
    	}
        finally {
            // Ensures the encoding is never null, even if the lookup threw.
            if (defaultEncoding == null)
                defaultEncoding = "ISO8859_1";
    	}
    }
    
    
    int sqlEmptyString = 0;
    String hostname;
    int port;
    String namespace;
    String serverVersion;
    

    // Server version
    int serverMajorVersion = 0;
    int serverMinorVersion = 0;


    /**
     * Creates object with default values.
     */
    public ConnectionInfo()
    {
        // A default object describes a Unicode server, so serverLocale stays ISO8859_1.
        isUnicodeServer = true;
    }

    
    /**
     * Parameterized constructor, helps to set server locale and some other settings
     * 
     * @param supportIEEEDouble
     * @param unicode
     * @param locale
     */
    public ConnectionInfo(final boolean supportIEEEDouble, final boolean unicode, final String locale)
    {
        this.isUnicodeServer = unicode;
        this.useIEEEDouble = supportIEEEDouble;
        setupLocale(locale);
    }


    /**
     * Configures the locale per server locale
     * @param locale, String locale per server locale, must be ASCII
     */
    private void setupLocale(String locale)
    {
       // Unicode servers always use ISO8859_1; other servers use the given locale or the platform
       // default.
       if (!isUnicodeServer)
           serverLocale = ((locale==null) ? defaultEncoding : locale);
       else
           serverLocale = "ISO8859_1";
    }
    
    
    /**
     * Creates object with explicit properties values.
     * @param protocol Protocol version
     * @param locale server locale in ascii
     * @param unicode indicates if server is unicode or not
     */
    public ConnectionInfo( final int protocol, final String locale, boolean unicode )
    {
        // A protocol of 0 or less keeps 58. Any value below 41, including 0 or less, turns IEEE
        // doubles off.
        if( protocol > 0)
            this.protocolVersion = protocol;
        if( protocol < 41 )
            this.useIEEEDouble = false;

        this.isUnicodeServer = unicode;
        
        setupLocale(locale);
    }


    public boolean isIEEEDoubleSupported() {
        return useIEEEDouble;
    }
    
    
    /**
     * This is a shallow copy; the fields are primitives and Strings.
     */
    public Object clone() {
        try {
            return super.clone();
        }
        catch(CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
