/*
 * Converts plain text into tokens made of a scheme prefix followed by Base64 of AES/CBC
 * ciphertext, and converts those tokens back into char arrays. Each public overload either takes a
 * secret explicitly or falls back to the bytes loaded once, during class initialization, into
 * sSecretBytes. Every path goes through cryptAES128, which borrows a Cipher from the shared cache,
 * initializes it for the requested direction and gives it back. Buffers that hold plain text are
 * overwritten in finally blocks after the result has been copied out. The map helpers encrypt or
 * decrypt selected entries in place.
 */
package com.dalsaro.st.util;

import com.dalsaro.io.StreamUtil;
import com.dalsaro.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;


/**
 * This tool encrypts plain text values using a system secret.
 * 
 * <p> The secret is read from the secret file below the FILEDRIVEHOME directory.
 * 
 * <p> The same secret is used to encrypt/decrypt every string value. Namely database password, ldap
 * password, ssl file password etc.
 * 
 * <p> The encryption algorithm uses first 16 bytes of secret for algorithm and following 16 bytes for
 * Initialization Vector (IV). IV value does not have to be strong as much as Key but it SHOULD be
 * different for different message. In our tool, we use same value for IV, which is not desirable.
 * 
 * <p> Format of encrypted string look like {AES128}&lt;BASE64(encrypted_data)&gt;.
 * 
 * <p> Cipher instances are obtained from a CipherCache.
 *
 */
public class STSecretCrypt   
{
	// TODO Make these app consts
	private static final String AES_128 = "AES128";
	private static final String CURRENT_SCHEME = AES_128;
	/**
	 * The prefix is eight characters long. encryptNoHint strips it, decryptNoHint adds it back,
	 * and isEncrypted and the decrypt methods test for it.
	 */
	private static final String CURRENT_SCHEME_PREFIX = "{" + CURRENT_SCHEME + "}";
	private static final Charset CHAR_SET = Charset.forName("UTF-8");
	/**
	 * This value also serves as the key size in cryptAES128, so a usable secret needs at least 32
	 * bytes.
	 */
	private static final int AES_IV_SIZE_IN_BYTES = 16;

	/**
	 * With PKCS5 padding, n plain bytes encrypt to (n/16+1)*16 bytes: 5 bytes become 16, and 16
	 * bytes become 32.
	 */
	private static final String AES_CIPHER = "AES/CBC/PKCS5Padding";

	private static Logger logger = Logger.getLogger(STSecretCrypt.class);

	/** Contents of secret file */
	private static byte[] sSecretBytes = null;


	private static final String FILEDRIVEHOME_PROP = "FILEDRIVEHOME";
	/** Name of secret file */
	public static final String DEFAULT_SECRET_FILE_NAME = "bin/taeh";

	/**
	 * All encrypt and decrypt calls share this cache; cryptAES128 takes one Cipher from it per
	 * operation.
	 */
	private static CipherCache mCipherCache = null;
	static 
	{
		// If the property is unset, the File constructor with a null parent resolves the relative
		// name against the working directory.
		sSecretBytes = readSecret(new File(System.getProperty(FILEDRIVEHOME_PROP), DEFAULT_SECRET_FILE_NAME));
		if (sSecretBytes == null)
			logger.error("Secret file not available");
		mCipherCache = new CipherCache();		
	}
	

	/**
	 * All members are static, so this class is never instantiated.
	 */
	private STSecretCrypt()
	{

	}

	/**
	 * Encryption method that takes some plain text input and renders an
	 * encrypted token that can be safely embedded into scripts and stored on
	 * disk.
	 * 
	 * @param aPlainText
	 *            - a plain text value (e.g. password) that must be encrypted.
	 * @return an encrypted token string.
	 */
	public static String encrypt(String aPlainText, byte[] secret)
	{
		byte[] bytesToEncrypt = null;
		String token = null;

		try
		{
			// The encoded byte array is zeroed in the finally block below; the String argument
			// itself cannot be wiped.
			bytesToEncrypt = aPlainText.getBytes(CHAR_SET);
			byte[] encryptedBytes = encryptAES128(bytesToEncrypt, secret);
			token = makeToken(CURRENT_SCHEME, encryptedBytes);
		}
		finally
		{
			// Clean up secret values from memory.
			if (bytesToEncrypt != null)
				Arrays.fill(bytesToEncrypt, (byte) 0);
		}

		return token;
	}

	public static String encrypt(char[] charsToEncrypt, byte[] secret)
	{
		byte[] bytesToEncrypt = null;
		ByteBuffer buffer = null;
		String token = null;

		try
		{
			buffer = CHAR_SET.encode(CharBuffer.wrap(charsToEncrypt));
			// The encoder's backing array can be longer than the encoded data, so only the bytes
			// from position to limit are copied. For example, "é" yields 2 bytes in a possibly
			// larger array.
			bytesToEncrypt = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
			byte[] encryptedBytes = encryptAES128(bytesToEncrypt, secret);
			token = makeToken(CURRENT_SCHEME, encryptedBytes);
		}
		finally
		{
			// Clean up secret values from memory.
			if (bytesToEncrypt != null)
				Arrays.fill(bytesToEncrypt, (byte) 0);
			// The whole backing array is zeroed, including any bytes after limit that still hold
			// encoded plain text.
			if (buffer != null)
				Arrays.fill(buffer.array(), (byte) 0);
		}

		return token;
	}

	public static String encryptNoHint(String plainText, byte[] secret)
	{
		// Removes the eight-character prefix, so "{AES128}abc" becomes "abc".
		return encrypt(plainText, secret).substring(CURRENT_SCHEME_PREFIX.length());
	}

	public static char[] decryptNoHint(String aEncryptedToken, byte[] secret)
	{
		// Puts the prefix back so the token passes the public decrypt's check.
		return decrypt(CURRENT_SCHEME_PREFIX.concat(aEncryptedToken), secret);
	}

	/**
	 * Decryption method takes an encrypted token and returns a decrypted string
	 * value. This requires access to the secret that was used to encrypt.
	 * 
	 * @param aEncryptedToken
	 *            - Token that begins with CURRENT_SCHEME_PREFIX.
	 */
	public static char[] decrypt(String aEncryptedToken, byte[] secret)
	{
		char[] decryptedChars = null;

		// The prefix is the only check made here; a malformed Base64 body fails later in decode.
		if (aEncryptedToken.startsWith(CURRENT_SCHEME_PREFIX))
		{
			int dataStart = CURRENT_SCHEME_PREFIX.length();
			decryptedChars = decrypt(aEncryptedToken, dataStart, secret);
		}
		else
		{
			String message = "Invalid encrypted token \"" + CommonUtils.sanitizeLogMessage(aEncryptedToken)
				+ "\". It does not start with " + CURRENT_SCHEME_PREFIX;
			logger.error(message);
			throw new IllegalArgumentException(message);
		}

		return decryptedChars;
	}
	
	/**
	 * Decryption method takes an encrypted token and returns a decrypted string
	 * value. This requires access to the secret that was used to encrypt. This is for the config converter where the pass phrase can be encrypted blank.
	 * 
	 * If aEncryptedToken is blank, then returns default passphrase
	 * 
	 * @param aEncryptedToken
	 *            - Token that begins with CURRENT_SCHEME_PREFIX.
	 * @return The default pass phrase if aEncryptedToken is null or blank otherwise the decrypted char[] is returned
	 */
	public static char[] decryptOrUseDefault(String aEncryptedToken, byte[] secret)
	{
		char[] decryptedChars = null;

		// A null or empty token yields a fixed built-in passphrase. A new array is built on each
		// call, so the caller can wipe it with cleanSensitiveData.
		if(StringUtil.isNullOrEmpty(aEncryptedToken))
		{
			return  new char[]{'t','u','m','b','l','e','w','e','e','d'};
		}
		else if (aEncryptedToken.startsWith(CURRENT_SCHEME_PREFIX))
		{
			int dataStart = CURRENT_SCHEME_PREFIX.length();
			decryptedChars = decrypt(aEncryptedToken, dataStart, secret);
		}
		else
		{
			String message = "Invalid encrypted token \"" + CommonUtils.sanitizeLogMessage(aEncryptedToken)
				+ "\". It does not start with " + CURRENT_SCHEME_PREFIX;
			logger.error(message);
			throw new IllegalArgumentException(message);
		}

		return decryptedChars;
	}

	/**
	 * Test is the given string is encrypted.
	 * @param value	The string to test
	 * @return	true if the string is encrypted, otherwise false
	 */
	public static boolean isEncrypted(String value)
	{
		// This only tests the prefix. A value that starts with it but has a corrupt body still
		// counts as encrypted.
		return value.startsWith(CURRENT_SCHEME_PREFIX);
	}
	
	/**
	 * Encrypt the sensitive values in the given map, in place, using the given secret.
	 * @param map	Map of parameters to use for initialization.
	 * @param sensitiveNames	Set of param names that are considered sensitive, and therefore will be encrypted.
	 * @param secret	The secret key to use.
	 */
	public static void encryptSensitiveValues(Map<String, String> map, Set<String> sensitiveNames, byte[] secret)
	{
		// A null secret leaves the map unchanged.
		if(secret == null)
			return;

		for(String name : sensitiveNames)
		{
			String value = map.get(name);
			if(value == null)
				continue;
			
			// Don't encrypt it if it's already encrypted
			if(!isEncrypted(value))
				value = STSecretCrypt.encrypt(value, secret);
			// Values that are already encrypted are written back unchanged, so running this twice
			// never encrypts a value twice.
			map.put(name, value);
		}		
	}

	/**
	 * Decrypt the attributes in the specified <param>sensitiveNames</param> of the provided map's <param>map</param> by using the
	 * provided secret <param>secret</param>. 
	 * @param map  The map containing keys and attributes whose sensitive attributes needs to be decrypted.
	 * @param sensitiveNames The keys identifying tha attributes that are candidates for decryption. It can be null. When null all
	 * 	the attributes whose value start with the STsecrect Tag are decrypted.
	 * @param secret  The machine specific secret
	 * @return the keys whose values were decrypted
	 */
	public static Set<String> decryptSensitiveValues(Map<String, String> map, Set<String> sensitiveNames, byte[] secret)
	{
		// We can not do enything without a secret!
		if(secret == null)
			return Collections.emptySet();
		// The returned set lists the keys whose values were replaced, whichever branch runs.
		Set<String> decrypted = new HashSet<String>(map.size());
		if(sensitiveNames==null)
		{
			// This implies we need to find it all by ourselves!
			// All the sensitive one is identifiable by their
			// value starting with the STSecret Tag AES128 encryped
			Map<String,String> decryptedValues=new HashMap<String,String>(map.size());
			for(Map.Entry<String, String> entry:map.entrySet())
			{
				String value=entry.getValue();
				if(value!=null)
				{
					if(value.startsWith(CURRENT_SCHEME_PREFIX))
					{
						String key=entry.getKey();
						decryptedValues.put(key, new String(decrypt(value, secret)));
						decrypted.add(key);
					}
				}
			}
			map.putAll(decryptedValues);
		}
		else
		{
			// Here, unlike the null branch, the prefix is not checked. A listed value without it
			// makes decrypt throw IllegalArgumentException, and entries handled before that point
			// stay decrypted.
			for(String name : sensitiveNames)
			{
				String value = map.get(name);
				if(value == null)
					continue;
				
				map.put(name, new String(decrypt(value, secret)));
				decrypted.add(name);			
			}
		}
		
		return decrypted;
	}
	
	private static char[] decrypt(String aEncryptedToken, int dataOffset, byte[] secret)
	{
		// The offset skips the prefix. The MIME decoder ignores the line breaks that makeToken's
		// encoder may have inserted.
		byte[] encryptedData = decode(aEncryptedToken, dataOffset);

		byte[] decryptedData = decryptAES128(encryptedData, secret);

		CharBuffer buffer = null;
		char[] result = null;
		try
		{
			// Decoding uses UTF-8, the same charset the encrypt overloads used to produce the
			// bytes.
			buffer = CHAR_SET.decode(ByteBuffer.wrap(decryptedData));
			// Only the chars from position to limit are copied, because the decoder's backing
			// array may be longer than its content.
			result = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
		}
		finally
		{
			// Clean up sensitive information from memory
			Arrays.fill(decryptedData, (byte) 0);
			// The decoded chars are overwritten with spaces, and the raw plain bytes above are
			// zeroed.
			if (buffer != null)
				Arrays.fill(buffer.array(), ' ');
		}

		return result;
	}

	private static byte[] decode(String aEncryptedToken, int dataOffset)
	{
		byte[] encryptedData = null;
		try
		{
			// Any decoding failure is rethrown as IllegalArgumentException with the original
			// exception as its cause.
			encryptedData = Base64.getMimeDecoder().decode(aEncryptedToken.substring(dataOffset));
		}
		catch (Exception e)
		{
			String message = "Failed to decode the encrypted token \"" + CommonUtils.sanitizeLogMessage(aEncryptedToken)
				+ "\". It may be corrupted.";
			logger.error(message, e);
			RuntimeException newException = new IllegalArgumentException(message);
			newException.initCause(e);
			throw newException;
		}

		return encryptedData;
	}

	/**
	 * Generate a token based on an {encryption scheme value} + base64 encoded
	 * bytes.
	 */
	private static String makeToken(String scheme, byte[] encryptedData)
	{
		// The MIME encoder breaks its output into lines of 76 characters, so long tokens contain
		// line breaks. A 5-byte plain text gives 16 cipher bytes, 24 Base64 characters and a
		// 32-character token.
		String encodedData = Base64.getMimeEncoder().encodeToString(encryptedData).trim();

		// The 2 accounts for the braces around the scheme name.
		int tokenLength = 2 + scheme.length() + encodedData.length();
		StringBuilder buffer = new StringBuilder(tokenLength);
		buffer.append('{').append(scheme).append('}').append(encodedData);

		return buffer.toString();
	}

	/**
	 * Encrypt or decrypt bytes using an AES128 scheme.
	 * 
	 * @param value
	 *            - bytes to encrypt or decrypt
	 * @param secret
	 *            - we will use first 16 bytes for AES key and the following 16 bytes
	 *            for IV.
	 * @param encrypt
	 *            - true to encrypt, false to decrypt
	 */

	private static byte[] cryptAES128(byte[] value, byte[] secret, boolean encrypt)
	{
		int keySizeInBytes = AES_IV_SIZE_IN_BYTES;
		int bytesRequired = keySizeInBytes + AES_IV_SIZE_IN_BYTES;
		// A secret of 24 bytes fails here with a required length of 32. Bytes after the 32nd are
		// ignored.
		if (secret.length < bytesRequired)
		{
			throw new RuntimeException("Secret is too short. Secret size is " + secret.length +
				" required length for " + AES_128 + " scheme is " + bytesRequired);
		}
		// The key comes from bytes 0 to 15 and the IV from bytes 16 to 31 of the same array.
		SecretKeySpec key = new SecretKeySpec(secret, 0, keySizeInBytes, "AES");
		IvParameterSpec iv = new IvParameterSpec(secret, keySizeInBytes, AES_IV_SIZE_IN_BYTES);

		try
		{
			Cipher cipher = mCipherCache.getCipher(AES_CIPHER);
			// The Cipher is initialized on every call, because a cached instance keeps the mode,
			// key and IV from its previous use.
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, iv);
			byte[] processedData = cipher.doFinal(value);
			// The Cipher goes back to the cache only after doFinal has succeeded.
			mCipherCache.returnCipher(cipher, AES_CIPHER);

			return processedData;
		}
		catch (Exception e)
		{
			// Every failure, including a bad padding caused by a wrong secret, surfaces as a
			// RuntimeException that keeps the original exception as its cause.
			String message = encrypt ? "Unexpected Exception during encryption." :
				"Unexpected Exception during decryption. Secret or the encrypted value may have been corrupted.";
			logger.error(message, e);
			RuntimeException newException = new RuntimeException(message);
			newException.initCause(e);
			throw newException;
		}
	}

	private static byte[] encryptAES128(byte[] valueToEncrypt, byte[] secret)
	{
		return cryptAES128(valueToEncrypt, secret, true);
	}

	private static byte[] decryptAES128(byte[] valueToDecrypt, byte[] secret)
	{
		return cryptAES128(valueToDecrypt, secret, false);
	}

	/**
	 * Read a secret file from disk and return the data as a byte array. The value returned from
	 * this method CANNOT be converted to a string and must be treated as binary data.
	 */
	public static byte[] readSecret(File secretFile)
	{
		InputStream iStream = null;
		byte[] secret = null;
		try
		{
			// Reading one byte at a time is cheap because the stream is buffered. The content is
			// kept as raw bytes and never decoded as text.
			iStream = new BufferedInputStream(new FileInputStream(secretFile), 1024);
	        ByteArrayOutputStream baos= new ByteArrayOutputStream(1024);
			int c=iStream.read();
			while (c != -1) {
			    baos.write(c);
			    c = iStream.read();
		}
		// An empty file gives an empty array, which cryptAES128 later rejects as too short.
		secret= baos.toByteArray();
		}
		catch (IOException ex)
		{
			logger.error("Unable to retrieve secret file", ex);
			// A missing or unreadable file is logged and reported to the caller as null.
			secret = null;
		}
		finally
		{
			// The stream is closed on success and on failure.
			StreamUtil.closeStream(iStream);
		}

		return secret;
	}
	
    public static String readAsciiSecret(String secreFile)
    {
        // The file name is resolved against the FILEDRIVEHOME property, the same directory the
        // static initializer reads from.
        String filedrivehome=System.getProperty(FILEDRIVEHOME_PROP); 
        File secretFile = new File(filedrivehome,secreFile);
        byte [] secret=STSecretCrypt.readSecret(secretFile);
        // Base64 makes the binary secret printable, and removing the line breaks below keeps it on
        // a single line.
        String value = Base64.getMimeEncoder().encodeToString(secret);
        //
        // The encoded secret may contain \n or \r\n line breaks
        //
        return value.replaceAll("\r?\n", "");
    }
    
    /**
	 * Decryption method takes an encrypted token and returns a decrypted string
	 * value using default secret.
	 * 
	 * @param aEncryptedToken
	 *            - Token that begins with CURRENT_SCHEME_PREFIX.
	 */
	public static char[] decrypt(String aEncryptedToken)
	{
		// The no-secret overloads all delegate to the secret-taking versions with the secret
		// loaded at class initialization.
		return decrypt(aEncryptedToken, sSecretBytes);
	}

	/**
	 * Decryption method takes an encrypted token and returns a decrypted string
	 * value using default secret.
	 * 
	 * @param aEncryptedToken
	 *            - Token that begins with CURRENT_SCHEME_PREFIX.
	 * @return The default pass phrase if aEncryptedToken is null or blank otherwise the decrypted char[] is returned
	 */
	public static char[] decryptOrUseDefault(String aEncryptedToken)
	{
		return decryptOrUseDefault(aEncryptedToken, sSecretBytes);
	}

	/**
	 * Encryption method that takes some plain text input and renders an
	 * encrypted token that can be safely embedded into scripts and stored on
	 * disk using default secret.
	 * 
	 * @param aPlainText
	 *            - a plain text value (e.g. password) that must be encrypted.
	 * @return an encrypted token string.
	 */
	public static String encrypt(String aPlainText)
	{
		return encrypt(aPlainText, sSecretBytes);
	}

	
	/**
	 * Encryption method that takes some plain text input and renders an
	 * encrypted token that can be safely embedded into scripts and stored on
	 * disk using default secret.
	 * 
	 * @param charsToEncrypt
	 *            - a plain text value (e.g. password) that must be encrypted.
	 * @return an encrypted token string.
	 */
	public static String encrypt(char[] charsToEncrypt)
	{
		return encrypt(charsToEncrypt, sSecretBytes);
	}

	public static String getSchemePrefix()
	{
		return CURRENT_SCHEME_PREFIX;
	}
	/**
	 * Overwrites a decrypted result with '\0'; a null or empty array is left alone.
	 */
	public static void cleanSensitiveData(char[] charArray) 
	{
		if (charArray != null && charArray.length > 0) 
		{
			Arrays.fill(charArray, '\0');
		}
	}

	public static boolean isEncryptValueNullOrEmpty(char[] charsToEncrypt)
	{
		// An array length is never negative, so the comparison amounts to a test for length zero.
		return (charsToEncrypt == null || charsToEncrypt.length <= 0);
	}
}
