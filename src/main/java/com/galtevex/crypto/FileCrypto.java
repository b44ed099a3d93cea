/*
 * Encrypts or decrypts data with AES in CBC mode with PKCS5 padding. Each encrypted output starts
 * with a fresh random IV of one cipher block, and decryption reads the IV back from that position.
 * The stream overloads copy an InputStream to an OutputStream in 16 KiB chunks through a cipher
 * stream. The file overloads instead memory-map the whole input, map an oversized output region,
 * run a single doFinal into it, and then truncate the output to the bytes actually produced. Every
 * overload that does the work is static synchronized, so those calls run one at a time on the
 * class lock.
 */
package com.galtevex.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.galtevex.crypto.spi.CipherFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class FileCrypto {
	
	/**
	 * Size in bytes (16 KiB) of both the read chunk and the BufferedOutputStream placed under the
	 * cipher stream.
	 */
	public static final int STREAM_BUFFER = 1024 * 16;
	/**
	 * Turns the password into key bytes with CryptoHelper.getKey, then hands off to the byte-key
	 * stream overload and returns its count.
	 */
	public static long crypt(String password, InputStream in, OutputStream out, boolean encrypt) throws CryptoApiException {
		return crypt(CryptoHelper.getKey(password), in, out, encrypt);
	}
	
	/**
	 * Returns the number of bytes read from in after any IV, not the number written. On encrypt
	 * that is the plaintext length; on decrypt it is the ciphertext length without the IV. Both
	 * streams end up closed whether the call succeeds or fails.
	 */
	public synchronized static long crypt(byte[] aes_key, InputStream in, OutputStream out, boolean encrypt) throws CryptoApiException {
		try {
			Cipher cipher = CipherFactory.getInstance("AES/CBC/PKCS5Padding");

			SecretKeySpec key = new SecretKeySpec(aes_key, "AES");

			// The IV length equals the cipher block size, which is 16 bytes for AES.
			byte[] iv = new byte[cipher.getBlockSize()];
			if (encrypt) {
				CryptoHelper.getSecureRandom().nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
				// The IV is written in the clear ahead of the ciphertext so that the decrypt
				// branch can read it back.
				out.write(iv);
			}
			else {
				// A single read may return fewer bytes than requested, so this keeps reading until
				// the IV is full or the stream ends. The ciphertext begins right after it.
				for (int n = 0, r; n < iv.length && (r = in.read(iv, n, iv.length - n)) > 0; n += r);
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			}

			CipherOutputStream cout = new CipherOutputStream(new BufferedOutputStream(out, STREAM_BUFFER), cipher);
			byte[] buf = new byte[STREAM_BUFFER];
			long len = 0;
			// Stops as soon as read returns zero or -1; len adds up the plaintext or ciphertext
			// bytes fed to the cipher.
			for (int r; (r = in.read(buf)) > 0; cout.write(buf, 0, r), len += r);
			// Closing the cipher stream runs the final cipher step and flushes the buffer. On
			// encrypt that writes the last padded block, and on decrypt it strips the padding.
			// Skipping it would lose the tail of the data.
			cout.close();
			out.close();
			in.close();
			return len;
		}
		
		catch (NoSuchAlgorithmException e) {
			throw new CryptoApiException("API support error", e);
		}
		catch (NoSuchPaddingException e) {
			throw new CryptoApiException("API support error", e);
		}
		catch (InvalidKeyException e) {
			// Key and IV problems are rethrown unchecked, carrying only the message.
			throw new IllegalArgumentException(e.getLocalizedMessage());
		}
		catch (InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException(e.getLocalizedMessage());
		}
		catch (IOException e) {
			throw new CryptoApiException("IO error", e);
		}
		finally {
			// These closes release the streams on error paths too. On success they repeat the
			// earlier closes, and any IOException is ignored.
			try {
				out.close();
			} catch(IOException e) {}
			try {
				in.close();
			} catch(IOException e) {}
		}
	}
	
	/**
	 * Returns -1 when inputFile is null or missing; otherwise it returns the output file length in
	 * bytes. The encrypted layout is the IV followed by the ciphertext, and decryption expects
	 * that same layout in inputFile. The context argument is not read.
	 */
	public synchronized static long crypt(Context context, byte[] aes_key, File inputFile, File outputFile, boolean encrypt) throws CryptoApiException {
		FileChannel iChannel = null;
		FileChannel oChannel = null;
		FileInputStream input = null;
		RandomAccessFile output = null;
		try {
			if (inputFile != null) {
				if (!inputFile.exists()) {
					return -1;
				}

				Cipher cipher = CipherFactory.getInstance("AES/CBC/PKCS5Padding");

				SecretKeySpec key = new SecretKeySpec(aes_key, "AES");

				long dataLen = 0;
				int headerLen = cipher.getBlockSize();
				long bedLen;

				input = new FileInputStream(inputFile);
				iChannel = input.getChannel();

				// The whole input is mapped at once, so doFinal reads it directly with no copy
				// loop.
				MappedByteBuffer imap = iChannel.map(FileChannel.MapMode.READ_ONLY, 0, iChannel.size());
				byte[] cipherIV = new byte[headerLen];
				if (encrypt) {
					CryptoHelper.getSecureRandom().nextBytes(cipherIV);
					cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(cipherIV));
				} else {
					// Reading the IV moves the buffer position forward one block, so doFinal below
					// sees only the ciphertext that follows.
					imap.get(cipherIV);
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipherIV));
				}

				// Reserve room for the IV and extra blocks; the file is truncated afterwards
				dataLen = inputFile.length();
				// This is an upper bound for the output mapping. For example, encrypting 1000
				// bytes gives 1008 from getOutputSize, plus two blocks makes 1040. For 640000
				// bytes, 640016 plus 32 is 640048. Because that input is over 320000, another
				// 640048/320000 = 2 blocks (32 bytes) are added, for 640080.
				bedLen = cipher.getOutputSize((int) dataLen);
				if (encrypt) {
					bedLen = bedLen + headerLen + headerLen;
					if (dataLen > 320000L) {
						bedLen = bedLen + ((bedLen / 320000L) * headerLen);
					}
				}

				output = new RandomAccessFile(outputFile, "rw");
				oChannel = output.getChannel();
				int postLen;

				//Map to the shifted output file
				MappedByteBuffer ibuf = oChannel.map(FileChannel.MapMode.READ_WRITE, 0, bedLen);
				// On encrypt, the plain IV goes at offset 0, leaving the mapping's position just
				// after it for doFinal.
				if (encrypt){
					ibuf.put(cipherIV);
				}

				// Processes all remaining input in one call and returns only the bytes written
				// into ibuf, which excludes the IV.
				postLen = cipher.doFinal(imap, ibuf);

				if (encrypt) {
					// Adds the IV block back so that postLen equals the real file length. In the
					// 1000-byte example that is 1008 + 16 = 1024.
					postLen += headerLen;
				}

				// When postLen differs from the mapped size, the mapping left unused bytes at the
				// end (1040 mapped versus 1024 used in the example), so the file is cut back to
				// postLen.
				if (postLen == bedLen) {
					return bedLen;
				}

				oChannel.truncate(postLen);
				return postLen;

			}
		}

		catch (NoSuchAlgorithmException e) {
			throw new CryptoApiException("API support error", e);
		}
		catch (NoSuchPaddingException e) {
			throw new CryptoApiException("API support error", e);
		}
		catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		catch (InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		catch (IOException e) {
			throw new CryptoApiException("IO error", e);
		}
		catch(ShortBufferException ex){
			// Cipher failures, such as bad padding from a wrong key on decrypt, are wrapped in
			// CryptoApiException with the cause kept.
			throw new CryptoApiException("Crypto error", ex);
		}
		catch(IllegalBlockSizeException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		catch(BadPaddingException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		catch(ArrayIndexOutOfBoundsException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		finally {
		    // Each resource is closed on its own with errors ignored, so one failed close does not
		    // leave the others open. The null checks cover early returns and failures that happen
		    // before a resource was opened.
		    if (iChannel != null) {
                try {
                    iChannel.close();
                } catch(IOException e) {}
            }
			if (oChannel != null) {
				try {
					oChannel.close();
				} catch(IOException e) {}
			}
			if(input != null){
				try {
					input.close();
				} catch(IOException e) {}
			}
			if(output != null){
				try {
					output.close();
				} catch(IOException e) {}
			}
		}

		// Reached only when inputFile is null.
		return -1;
	}

	/**
	 * Runs the same steps as the File-based crypt overload, with the same -1 results, output
	 * layout, size estimate, truncation and exception mapping. The context argument is not read.
	 */
	public synchronized static long Audio_crypt(Context context, byte[] aes_key, File inputFile, File outputFile, boolean encrypt) throws CryptoApiException {
		FileChannel iChannel = null;
		FileChannel oChannel = null;
		FileInputStream input = null;
		RandomAccessFile output = null;
		try {
			if (inputFile != null) {
				if (!inputFile.exists()) {
					return -1;
				}

				Cipher cipher = CipherFactory.getInstance("AES/CBC/PKCS5Padding");

				SecretKeySpec key = new SecretKeySpec(aes_key, "AES");

				long dataLen = 0;
				int headerLen = cipher.getBlockSize();
				long bedLen;

				input = new FileInputStream(inputFile);
				iChannel = input.getChannel();

				MappedByteBuffer imap = iChannel.map(FileChannel.MapMode.READ_ONLY, 0, iChannel.size());
				byte[] cipherIV = new byte[headerLen];
				if (encrypt) {
					CryptoHelper.getSecureRandom().nextBytes(cipherIV);
					cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(cipherIV));
				} else {
					imap.get(cipherIV);
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipherIV));
				}

				// Reserve room for the IV and extra blocks; the file is truncated afterwards
				dataLen = inputFile.length();
				bedLen = cipher.getOutputSize((int) dataLen);
				if (encrypt) {
					bedLen = bedLen + headerLen + headerLen;
					if (dataLen > 320000L) {
						bedLen = bedLen + ((bedLen / 320000L) * headerLen);
					}
				}

				output = new RandomAccessFile(outputFile, "rw");
				oChannel = output.getChannel();
				int postLen;

				//Map to the shifted output file
				MappedByteBuffer ibuf = oChannel.map(FileChannel.MapMode.READ_WRITE, 0, bedLen);
				if (encrypt){
					ibuf.put(cipherIV);
				}

				postLen = cipher.doFinal(imap, ibuf);

				if (encrypt) {
					postLen += headerLen;
				}

				if (postLen == bedLen) {
					return bedLen;
				}

				oChannel.truncate(postLen);
				return postLen;

			}
		}

		catch (NoSuchAlgorithmException e) {
			throw new CryptoApiException("API support error", e);
		}
		catch (NoSuchPaddingException e) {
			throw new CryptoApiException("API support error", e);
		}
		catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		catch (InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		catch (IOException e) {
			throw new CryptoApiException("IO error", e);
		}
		catch(ShortBufferException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		catch(IllegalBlockSizeException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		catch(BadPaddingException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		catch(ArrayIndexOutOfBoundsException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		finally {
		    if (iChannel != null) {
              try {
                iChannel.close();
            } catch(IOException e) {}
        }
			if (oChannel != null) {
				try {
					oChannel.close();
				} catch(IOException e) {}
			}
			if(input != null){
				try {
					input.close();
				} catch(IOException e) {}
			}
			if(output != null){
				try {
					output.close();
				} catch(IOException e) {}
			}
		}

		return -1;

	}

	/**
	 * With flag false, or below platform level Q, the Uri's path is opened as a plain file;
	 * otherwise the ContentResolver opens the Uri. Returns -1 only when inputFile is null. There
	 * is no existence check, so a missing input surfaces as an IO error CryptoApiException.
	 */
	public synchronized static long import_crypt(Context context, byte[] aes_key, Uri inputFile, File outputFile, boolean encrypt, boolean flag) throws CryptoApiException {
		FileChannel iChannel = null;
		FileChannel oChannel = null;
		FileInputStream input = null;
		RandomAccessFile output = null;
		try {
			if (inputFile != null) {
				Cipher cipher = CipherFactory.getInstance("AES/CBC/PKCS5Padding");

				SecretKeySpec key = new SecretKeySpec(aes_key, "AES");

				long dataLen = 0;
				int headerLen = cipher.getBlockSize();
				long bedLen;

				if (!flag) {
				    input = new FileInputStream(inputFile.getPath());
					iChannel = input.getChannel();
				}
				else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  {
						// The result is cast to FileInputStream so its FileChannel can be mapped;
						// a stream of any other type throws ClassCastException here, which no
						// handler below catches.
						input = (FileInputStream)context.getContentResolver().openInputStream(inputFile);
						iChannel = input.getChannel();
					} else {
		                input = new FileInputStream(inputFile.getPath());
						iChannel = input.getChannel();
					}
				}

				MappedByteBuffer imap = iChannel.map(FileChannel.MapMode.READ_ONLY, 0, iChannel.size());
				byte[] cipherIV = new byte[headerLen];
				if (encrypt) {
					CryptoHelper.getSecureRandom().nextBytes(cipherIV);
					cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(cipherIV));
				} else {
					imap.get(cipherIV);
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipherIV));
				}

				// Reserve room for the IV and extra blocks; the file is truncated afterwards
				dataLen = iChannel.size();
				bedLen = cipher.getOutputSize((int) dataLen);
				if (encrypt) {
					bedLen = bedLen + headerLen + headerLen;
					if (dataLen > 320000L) {
						bedLen = bedLen + ((bedLen / 320000L) * headerLen);
					}
				}

				output = new RandomAccessFile(outputFile, "rw");
				oChannel = output.getChannel();
				int postLen;

				//Map to the shifted output file
				MappedByteBuffer ibuf = oChannel.map(FileChannel.MapMode.READ_WRITE, 0, bedLen);
				if (encrypt){
					ibuf.put(cipherIV);
				}

				postLen = cipher.doFinal(imap, ibuf);

				if (encrypt) {
					postLen += headerLen;
				}

				if (postLen == bedLen) {
					return bedLen;
				}

				// Trims the unused reserved bytes exactly as in the File overload.
				oChannel.truncate(postLen);

				return postLen;

			}
		}

		catch (NoSuchAlgorithmException e) {
			throw new CryptoApiException("API support error", e);
		}
		catch (NoSuchPaddingException e) {
			throw new CryptoApiException("API support error", e);
		}
		catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		catch (InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		catch (IOException e) {
			throw new CryptoApiException("IO error", e);
		}
		catch(ShortBufferException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		catch(IllegalBlockSizeException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		catch(BadPaddingException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		catch(ArrayIndexOutOfBoundsException ex){
			throw new CryptoApiException("Crypto error", ex);
		}
		finally {
		    if (iChannel != null) {
             try {
                iChannel.close();
            } catch(IOException e) {}
        }
			if (oChannel != null) {
				try {
					oChannel.close();
				} catch(IOException e) {}
			}
			if(input != null){
				try {
					input.close();
				} catch(IOException e) {}
			}
			if(output != null){
				try {
					output.close();
				} catch(IOException e) {}
			}
		}

		// Reached only when inputFile is null.
		return -1;

	}

	
}
