package com.brarotro.scrittura.util;

import org.apache.log4j.Category;
import org.apache.xerces.utils.Base64;

public final class EncryptDecrypt {

  private static final Category log = Category.getInstance(EncryptDecrypt.class.getName());

  public EncryptDecrypt() {
    super();
  }

  /**
   * Double Base64 of the default-charset bytes, with spaces appended until the result has no '='.
   * For example, "abc" grows to 7 bytes and yields 16 characters.
   */
  public static String encrypt(String encryptMe) {
    String encrypted = null;
    /**
     *  @todo Should we make this real encryption?  Or just call getBytes().
     */
    encrypted = new String(Base64.encode(Base64.encode(encryptMe.getBytes())));
    // pad with spaces until the encoding contains no '=' padding
    while (encrypted.indexOf("=") != -1) {
      encryptMe = encryptMe.concat(" ");
      encrypted = new String(Base64.encode(Base64.encode(encryptMe.getBytes())));
    }
    return encrypted;
  }

  public static String decrypt(String decryptMe) {
    log.debug("decrypting");
    String decrypted = new String(Base64.decode(Base64.decode(decryptMe.getBytes())));
    // Trimming drops encrypt's padding, along with any leading or trailing whitespace of the
    // original.
    return decrypted.trim();
  }

}
