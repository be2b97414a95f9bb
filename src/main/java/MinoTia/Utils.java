package MinoTia;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility methods used by the Densify Ingestion API Client.
 * <p>
 * It provides checks of config file values, utilities to format date values, to create
 * timestamps and to encrypt and decrypt strings.
 */
public class Utils
{
  /** Version number of class */
  public static final String version = "IngestionUtils v1.2.9b";
  
  /** hardcoded location of the config file. */
  public static final String ConfigFileName = "config.cfg";
  
  /**
   * Returns the supplied string as provided.
   * If it is null, prints a message about the missing parameter.
   *
   * @param value_from_file - string value from config file
   * @param Parameter_name - name of the parameter, used in the message
   */
  public static String check_argument(String value_from_file, String Parameter_name)
  {
    if (value_from_file == null) {
      System.out.println("FATAL: missing parameter '"+Parameter_name+"' in " + ConfigFileName + " file.");
    } 
    
    return value_from_file;
  }
  
  /**
   * Checks if a input value of type Long is within range (both inclusive), if not, corrects
   * to maximum or minimum.
   */
  public static Long check_range_L(String value_from_file, Long minval, Long maxval)
  {
    Long tempVal = Long.parseLong(value_from_file);

    if (tempVal > maxval) {
      tempVal = maxval;
    }
    if (tempVal < minval) {
      tempVal = minval;
    }
    
    return tempVal;
  }
  
  /**
   * Checks if a input value of type Float is within range (both inclusive), if not, corrects
   * to maximum or minimum and prints a warning.
   */
  public static Float check_range_F(String value_from_file, Float minval, Float maxval)
  {
    Float tempVal = Float.parseFloat(value_from_file);

    if (tempVal > maxval) {
      tempVal = maxval;
      System.out.println("WARN: max value of " + value_from_file + " reset to maximum of " + maxval);
    }
    if (tempVal < minval) {
      tempVal = minval;
      System.out.println("WARN: min value of " + value_from_file + " reset to minimum of " + minval);
    }
    
    return tempVal;
  }
  /**
   * Returns a formatted date string from the date object passed in.
   */
  public static String getDate(Date date)
  {
    if (date == null) return null;
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    return df.format(date);
  }

  /***
   * Returns a timestamp string based on the current date and time.
   */
  public static String getStamp()
  {
    DateFormat df = new SimpleDateFormat("__yyyyMMdd_HHmmss__", Locale.ENGLISH);
    return df.format(new Date());
  }

  /**
   * Returns the difference in seconds between a start and end date as long
   */
  public static long secondsDifference(Date end, Date start)
  {
    return (end.getTime() - start.getTime()) / 1000;
  }

  /* Encryption related methods */
  private static SecretKeySpec secretKey;
  private static Cipher cipher;

  /** 
   * Sets up a secret password used to decrypt credentials of the config file.
   * Creates the AES class instance to be used for decryption.
   */
  public static void setEncryption() throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException
  {
    // First parameter is the shared secret; it is padded or truncated to 16 bytes.
    Password("<ENCRYPTION_SECRET>", 16, "AES");
  }

  /*
   * Sets up a secret password used to encrypt and decrypt with the given algorithm.
   * length of password determines the strength of the Cipher created.
   * Creates an instance of Cipher that can be used to encrypt and decrypt data.
   */
  private static void Password(String secret, int length, String algorithm) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException
  {
    byte[] key = fixSecret(secret, length);
    secretKey = new SecretKeySpec(key, algorithm);
    cipher = Cipher.getInstance(algorithm);
  }
  
  /**
   * Method for fixing secret for the length of desired key.
   * @param s - password used
   * @param length - length of the key/password used and returned
   * @return byte array containing the required password for encryption and decryption.
   * @throws UnsupportedEncodingException
   */
  private static byte[] fixSecret(String s, int length) throws UnsupportedEncodingException
  {
    if (s.length() < length) {
      int missingLength = length - s.length();
      for (int i = 0; i < missingLength; i++) {
        s += " ";
      }
    }
    
    return s.substring(0, length).getBytes("UTF-8");
  }

 /*
  * Encrypts a string using the cipher and secret set up by setEncryption.
  * Returns a Base64 string of the encrypted data.
  * PRE-REQ: encryption has been initialized and AES cipher already created
  */
  public static String encryptString(String s, boolean debug) throws InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException
  {
    if (debug) System.out.println("Encrypting string of length " + s.length());
    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
    byte[] output = cipher.doFinal(s.getBytes());
    return Base64.encodeBase64String(output);
  }

  /*
  * Decrypts a Base64 string using the cipher and secret set up by setEncryption.
  * Returns a string of the decrypted data.
  */
  public static String decryptString(String s, boolean debug) throws InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException
  {
    if (debug) System.out.println("Decrypting string: " + s);
    cipher.init(Cipher.DECRYPT_MODE, secretKey);
    byte[] output = cipher.doFinal(Base64.decodeBase64(s));
    return new String(output);
  }
}
