package com.dalsaro.st.util;

import com.dalsaro.util.StringUtil;
import com.dalsaro.util.expressions.InvalidExpansionException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

public final class CommonUtils {
	/**
	 * System property for the install directory.
	 */
	private static final String FILEDRIVEHOME_PROPERTY = "FILEDRIVEHOME";
	
	/**
	 * Holds the file name of the decryption secret for the system.
	 */
	private static final String SECRET_FILE_NAME = "bin/taeh";
	/**
	 * Holds the FileDrive installation directory.
	 */
	private static final String FILEDRIVEHOME = System.getProperty(FILEDRIVEHOME_PROPERTY);
	
	/**
	 * Holds the in-memory secret used to decrypt system passwords.
	 */
	private static volatile byte[] sSecret;

	private static final String BLACK_LIST_CSV_COMMAND_TRIGGER_PATTERN = "^[-+=@]";
	private static final String SINGLE_QUOTE_CHARACTER = "'";
	public static final Path SERVICES_STATUS_HOLDER;

	static {
		if(FILEDRIVEHOME == null || FILEDRIVEHOME.length() == 0) {
			throw new RuntimeException("FILEDRIVEHOME system property is either null or empty.");
		}
		
		final File installFile = new File(FILEDRIVEHOME);
		if(!installFile.isAbsolute() || !installFile.isDirectory()) {
			throw new RuntimeException("FILEDRIVEHOME system property is not absolute or is not a directory.");
		}
		SERVICES_STATUS_HOLDER = Paths.get(FILEDRIVEHOME, "conf").resolve("clusterServicesStatus");
	}
	
	private CommonUtils() {
		super();
	}

	public static String getInstallDirectory() {
		return FILEDRIVEHOME;
	}

	public static byte[] getSecret() {
		if (null == sSecret) {
			rereadSecret();
		}
		return sSecret;
	}
	
	public static void rereadSecret() {
		final byte[] secret = STSecretCrypt.readSecret(new File(FILEDRIVEHOME, SECRET_FILE_NAME));
		if(secret == null || secret.length == 0) {
			return;
		}
		sSecret = secret;
		
	}
	
    /**
     * Escapes new lines and other special characters from the given string.
     * Useful for making strings suitable for logging.
     * 
     * @param s The string to escape.
     * @return The resulting escaped string.
     */
    public static String sanitizeLogMessage( String s ){
        
        if ( StringUtil.isNullOrEmpty( s ) ){
            return s;
        }
        StringBuilder bld = new StringBuilder();
        char[] chars = s.toCharArray();
        for ( char ch : chars ){
            if ( ch < 0x20 || ch == 0x7F ){
                switch( ch ){
                    case 0x08:{
                        // BS (backspace)
                        
                        bld.append( '\\' ).append( 'b' );
                    } break;
                    
                    case 0x09:{
                        // HT (horizontal tab)
                        
                        bld.append( '\\' ).append( 't' );
                    } break;
        
                    case 0x0A:{
                        // LF (linefeed)
                        
                        bld.append( '\\' ).append( 'n' );
                    } break;
        
                    case 0x0C:{
                        // FF (formfeed)
                        
                        bld.append( '\\' ).append( 'f' );
                    } break;
        
                    case 0x0D:{
                        // CR (carriage return)
                        
                        bld.append( '\\' ).append( 'r' );
                    } break;
        
                    default:{
                        // If < 16, then give an extra zero padding.
        
                        if ( ch > 0xf ){
                            bld.append( "\\u00" + Integer.toHexString( ch ) );
                        } else {
                            bld.append( "\\u000" + Integer.toHexString( ch ) );
                        }
                    }
                }
                
            } else {
                bld.append( ch );
                
            }
        }
            
        return bld.toString();
    }

	/**
	 * Sanitizes a CSV message against formula injection. If a value starts with a
	 * plus (+), minus (-), at (@) or equals (=) sign, a spreadsheet application
	 * may interpret it as a formula. A single quote is added to the beginning of
	 * such a field so that it won't get picked up as a command.
	 *
	 * @param s The message to sanitize.
	 * @return The resulting sanitized message.
	 */
	public static String sanitizeCSVCommandInjectedMessage(final String s) {

		if (StringUtil.isNullOrEmpty(s)) {
			return s;
		}

		final String trimmedString = s.trim();
		if (trimmedString.isEmpty()) {
			return trimmedString;
		}
		final CharSequence firstSymbol = trimmedString.subSequence(0, 1);
		if (Pattern.matches(BLACK_LIST_CSV_COMMAND_TRIGGER_PATTERN, firstSymbol)) {
			return trimmedString.replaceFirst(BLACK_LIST_CSV_COMMAND_TRIGGER_PATTERN,
					SINGLE_QUOTE_CHARACTER + firstSymbol);
		}
		return trimmedString;
	}
    
    /**
     * The utility method for applying date offset.
     * Returns the date of specified format with applied specified offset.
     * @param format - the string containing date format as defined by java.text.SimpleDateFormat class.
     * @param offset - the string containing date offset starting with sign ( + or - ) followed by positive
     *  integer number which represents positive number of days of offset from today.
     * @return the string representation of today's date with applied date offset of specified format.
     * @exception InvalidExpansionException if specified format or offset parameters are null or empty or cannot be parsed or applied.
     */
    public static String applyDateOffset( String format, String offset ) throws InvalidExpansionException
    {
        if( StringUtil.isNullOrEmptyTrimmed( format ) )
        {
            throw new InvalidExpansionException("Null or empty parameter specified as dateformat for dateOffset(format, offset) function.");
        }
        if( StringUtil.isNullOrEmptyTrimmed( offset ) )
        {
            throw new InvalidExpansionException("Null or empty parameter specified as offset for dateOffset(format, offset) function.");
        }
        if ( ! offset.startsWith("-") && ! offset.startsWith("+") )
        {
            throw new InvalidExpansionException("Invalid offset parameter specified [" + offset + "]. Expected sign ( + or - ) before the number.");
        }
                    
        int dateOffset;
        SimpleDateFormat formater;
        // Parse the string to integer ignoring the sign and check if parsing failed
        try
        {
            Integer.parseInt( offset.substring( 1 ) );
        }
        catch( NumberFormatException e )
        {
            // Rethrown as InvalidExpansionException.
            throw new InvalidExpansionException("Invalid offset parameter specified [" + offset + "].", e);
        }

        // A leading '+' is stripped before parsing; a leading '-' is kept so
        // the offset becomes negative.
        if ( offset.startsWith("+") )
        {
            dateOffset = Integer.parseInt( offset.substring(1) );
        }
        else
        {
            dateOffset = Integer.parseInt(offset);
        }
            
        try
        {
            formater = new SimpleDateFormat( format );
        }
        catch( IllegalArgumentException e )
        {
            // Rethrown as InvalidExpansionException.
            throw new InvalidExpansionException("Invalid date format parameter specified [" + format + "].", e);
        }
                        
        Calendar cal = Calendar.getInstance();
        cal.add( Calendar.DAY_OF_YEAR, dateOffset );
        return formater.format( cal.getTime() );
    }

}
