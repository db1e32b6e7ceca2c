/*
 * Computes MD5, SHA, SHA-256 and PBKDF2 digests of strings and renders the raw bytes as lowercase
 * hex or Base64 text. Each digest method encodes its input and optional salt as UTF-8 and passes
 * the resulting bytes to one of the two shared encoders, hex or base64. The main method repeats
 * the hex PBKDF2 derivation on a command-line word and prints progress.
 */
package de.welreren.util;

import de.rtner.security.auth.spi.PBKDF2Engine;
import de.rtner.security.auth.spi.PBKDF2Parameters;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

/**
 * Helper class containing method to calculate the following hashes: MD5, SHA, SHA-256, PBKDF2<br>
 * Results are available as base64 and/or hex strings
 * 
 *
 */
public class HashUtil {

   /**
    * Shared by both PBKDF2 methods; changing the iteration count or the output length changes
    * every derived value.
    */
   private static final int PBKDF2_ITERATIONS = 1000; 
   private static final int PBKDF2_KEY_LENGT_IN_BYTES = 64;
   private static final int PBKDF2_KEY_LENGTH = 512;
   /**
    * Salt the PBKDF2 methods use when the caller passes null, so unsalted calls stay repeatable.
    */
   private static final byte[] PBKDF2_DEFAULT_SALT = { 0 };

   /**
    * Emits two lowercase hex digits per byte and keeps the leading zero. Adding 0x100 forces three
    * hex digits, and the last two are taken: byte 0x0A gives "10a" and then "0a", and byte -1
    * masks to 255, giving "1ff" and then "ff".
    */
   public static String hex ( byte []aArray )
   {
      StringBuffer sb = new StringBuffer ();
      for ( int i = 0 ; i < aArray.length ; i++ )
      {
         sb.append ( Integer.toHexString ( 0x0100 + (aArray[i] & 0x00FF)).substring ( 1 , 3 ).toLowerCase ());
      }
      return sb.toString ();
   }
   
   public static String base64 ( byte [] aArray )
         throws Exception
   {
      return new String ( Base64.encodeBase64 ( aArray ) , "UTF-8" );
   }
   
   public static String md5 ( 
         String aString ,
         String aSalt )
      throws Exception
   {
      MessageDigest md = MessageDigest.getInstance ( "MD5" );
      md.update ( aString.getBytes ( "UTF-8" ));
      // A null salt is skipped; otherwise the salt is hashed directly after the input, so
      // md5("ab", "c") equals md5("abc", null).
      if ( aSalt != null )
         md.update ( aSalt.getBytes ( "UTF-8" ));
      return base64 ( md.digest ());
   }
   
   public static String md5Hex ( 
         String aString ,
         String aSalt )
      throws Exception
   {
      MessageDigest md = MessageDigest.getInstance ( "MD5" );
      md.update ( aString.getBytes ( "UTF-8" ));
      if ( aSalt != null )
         md.update ( aSalt.getBytes ( "UTF-8" ));
      return hex ( md.digest ());
   }
   
   public static String sha ( 
         String aString ,
         String aSalt )
      throws Exception
   {
      MessageDigest md = MessageDigest.getInstance ( "SHA" );
      md.update ( aString.getBytes ( "UTF-8" ));
      if ( aSalt != null )
         md.update ( aSalt.getBytes ( "UTF-8" ));
      return base64 ( md.digest ());
   }
   
   public static String shaHex ( 
         String aString ,
         String aSalt )
      throws NoSuchAlgorithmException ,
             UnsupportedEncodingException
   {
      MessageDigest md = MessageDigest.getInstance ( "SHA" );
      md.update ( aString.getBytes ( "UTF-8" ));
      if ( aSalt != null )
         md.update ( aSalt.getBytes ( "UTF-8" ));
      return hex ( md.digest ());
   }
   
   /**
    * Takes no salt; the 32-byte digest becomes 64 hex characters.
    */
   public static String sha256Hex (
         String aString )
      throws NoSuchAlgorithmException,
             UnsupportedEncodingException
   {
      MessageDigest md = MessageDigest.getInstance ( "SHA-256" );
      md.update ( aString.getBytes ( "UTF-8" ));
      return hex ( md.digest ());
   }

   public static String pbkdf2 ( 
         String aString ,
         String aSalt )
      throws Exception
   {
      // The salt is aSalt's UTF-8 bytes, or the default salt when aSalt is null.
      PBKDF2Parameters p = new PBKDF2Parameters ( "HmacSHA1" , "UTF-8" , aSalt != null ? aSalt.getBytes ( "UTF-8" ):PBKDF2_DEFAULT_SALT , PBKDF2_ITERATIONS );
      PBKDF2Engine e = new PBKDF2Engine ( p );
      // The 64 derived bytes render as 88 Base64 characters.
      return base64 ( e.deriveKey ( aString , PBKDF2_KEY_LENGT_IN_BYTES ));
   }

   public static String pbkdf2Hex ( 
         String aString ,
         String aSalt )
      throws Exception
   {
      PBKDF2Parameters p = new PBKDF2Parameters ( "HmacSHA1" , "UTF-8" , aSalt != null ? aSalt.getBytes ( "UTF-8" ):PBKDF2_DEFAULT_SALT , PBKDF2_ITERATIONS );
      PBKDF2Engine e = new PBKDF2Engine ( p );
      return hex ( e.deriveKey ( aString , PBKDF2_KEY_LENGT_IN_BYTES ));
   }

   public static void main (
      String [] args ) throws Exception
   {
      if ( args.length < 2 )
      {
         System.out.println ( "use: de.welreren.util.HashUtil <string> <amount>" );
         System.exit ( 0 );
      }
      String word = args[0];
      int amount = Integer.parseInt ( args[1] );

      String result = "";
      for ( int i = 0 ; i < amount ; i++ )
      {
         // Prints progress every 100 iterations and results only for the first 100, which keeps
         // output bounded for large counts.
         if ( i % 100 == 0 ) System.out.println ( "cnt: " + i );
         result = pbkdf2Hex ( word , null );
         if ( i < 100 ) System.out.println ( " PBKDF2HEX   : " + result );
      }
   }
}
