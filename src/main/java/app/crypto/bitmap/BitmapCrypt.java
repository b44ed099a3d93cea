/*
 * Decodes plain or encrypted image files into bitmaps sized toward a target, and writes a bitmap
 * as AES-encrypted JPEG. Both decode paths first run a bounds-only pass so SampleSizer can choose
 * a subsampling factor from the reported dimensions before the real decode. The encrypted path
 * reads the whole file into memory, decrypts it through CryptoHelper, decodes from the byte array
 * and may then rescale the result. The writer puts a random IV ahead of the ciphertext.
 */
package app.crypto.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.base.image.sampling.SampleSizer;

import com.galtevex.crypto.CryptoApiException;
import com.galtevex.crypto.CryptoHelper;
import com.galtevex.crypto.spi.CipherFactory;
import com.galtevex.media.crypto.CryptoMediaException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BitmapCrypt {

  public static Bitmap decodePlain(String path, int targetWidth, int targetHeight) {
    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // With inJustDecodeBounds set, BitmapFactory only fills options.outWidth and outHeight and
    // returns no pixels, so this result is replaced by the second decode.
    Bitmap bitmap = BitmapFactory.decodeFile(path, options);

    // Calculate inSampleSize
    options.inSampleSize = SampleSizer.calculateSampleSize(options, targetWidth, targetHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    try {
      bitmap = BitmapFactory.decodeFile(path, options);
    } catch (OutOfMemoryError e) {
      e.toString();
      bitmap = null;
    }
    return bitmap;
  }

  /**
   * Decrypts an encrypted image file and decodes it to fit the target size.
   */
  public static Bitmap decodeEncrypted(
      byte[] key, String path, final int targetWidth, final int targetHeight)
      throws CryptoMediaException {
    final File file = new File(path);

    // The length is narrowed to int and the whole file is buffered; readFully throws EOFException,
    // an IOException, if fewer bytes arrive.
    final int size = (int)file.length();

    byte[] bytes = null;
    byte[] encrypted;

    DataInputStream in = null;
    try {
      in = new DataInputStream(new FileInputStream(file));

      encrypted = new byte[size];

      in.readFully(encrypted);
    } catch (FileNotFoundException e) {
      throw new CryptoMediaException("File not found: " + path, e);
    } catch (IOException e) {
      throw new CryptoMediaException("IO error: " + path, e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }

    // Decryption and argument failures are both rewrapped as CryptoMediaException naming the path.
    try {
      bytes = CryptoHelper.crypt(false, key, encrypted);
    } catch (CryptoApiException e) {
      throw new CryptoMediaException("CryptoApiException: " + path, e);
    } catch (IllegalArgumentException e) {
      throw new CryptoMediaException("IllegalArgumentException: " + path, e);
    }

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    Bitmap boundsBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

    // Calculate inSampleSize
    options.inSampleSize = SampleSizer.calculateSampleSize(options, targetWidth, targetHeight);
    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

    if (boundsBitmap != null) {
      boundsBitmap.recycle();
    }

    if (bitmap != null) {
      // Integer division counts how many whole times the bitmap fits the target, upright and
      // turned, keeping the larger; it is 0 only when it fits neither way. Example: a 612x612
      // target and a 1224x918 bitmap give 0 both ways and are rescaled; a 306x306 bitmap gives 2
      // and is kept.
      int factor = Math.min(targetWidth / bitmap.getWidth(), targetHeight / bitmap.getHeight());
      factor = Math.max(
          factor, Math.min(targetHeight / bitmap.getWidth(), targetWidth / bitmap.getHeight()));
      if (factor < 1) {
        // The scaled copy is exactly targetWidth by targetHeight.
        Bitmap zoom =
            Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        // createScaledBitmap may hand back the same instance, so the original is recycled only
        // when a new bitmap replaced it.
        if (zoom != bitmap) {
          bitmap.recycle();
          bitmap = zoom;
        }
      }
    }
    return bitmap;
  }
  
  /**
   * Output is the raw IV, one cipher block and 16 bytes for AES, followed by the CBC ciphertext of
   * the JPEG. Key lengths that AES rejects surface as IllegalArgumentException.
   */
  public static void encryptBitmap(
      byte[] key, Bitmap bitmap,
      int quality,
      OutputStream out)
      throws CryptoApiException {
    CipherOutputStream cipherOut = null;
    try {
      final Cipher cipher = CipherFactory.getInstance("AES/CBC/PKCS5Padding");

      final SecretKeySpec kspec = new SecretKeySpec(key, "AES");

      // A fresh random IV per call makes repeated writes of the same bitmap and key differ; it is
      // written unencrypted because decryption needs it.
      final byte[] IV = new byte[cipher.getBlockSize()];
      CryptoHelper.getSecureRandom().nextBytes(IV);
      final IvParameterSpec ivSpec = new IvParameterSpec(IV);

      cipher.init(Cipher.ENCRYPT_MODE, kspec, ivSpec);

      out.write(IV);

      cipherOut = new CipherOutputStream(
          new BufferedOutputStream(out, 16 * 1024),
          cipher);

      if (bitmap.isRecycled()) {
        return;
      }

       if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, cipherOut))
       {
         throw new CryptoApiException("Compress to JPEG file failed", null);
       }

      // Closing the cipher stream runs the final cipher step and writes the last padded block; out
      // is closed too, so the caller's stream is finished here.
      cipherOut.close();
      out.close();
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoApiException("API support error", e);
    } catch (NoSuchPaddingException e) {
      throw new CryptoApiException("API support error", e);
    } catch (InvalidKeyException e) {
      throw new IllegalArgumentException(e.getLocalizedMessage());
    } catch (InvalidAlgorithmParameterException e) {
      throw new IllegalArgumentException(e.getLocalizedMessage());
    } catch (IOException e) {
      throw new CryptoApiException("IO error", e);
    }
  }
}
