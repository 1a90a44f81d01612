package com.obverio.loader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;

/*
	Loads classes and resources from a zip file.
	Entries are stored under MD5-derived names and are deflate-compressed;
	when a key is set they are also DES-encrypted.
*/

public final class Launcher extends ClassLoader {
	
	private String key;
	private ZipFile zipFile;
	
	public Launcher() {
	}
	
	public void setKey(String s) {
		key = s;
	}
	
	public Launcher(File file) {
		try {
			zipFile = new ZipFile(file);
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	private boolean hasKey() {
		if (key != null) return true;
		return false;
	}

	public Object instantiate(
			String className
	) {
		try {
			Class loadedClass = loadClass(className, true);
			// The class needs an accessible no-argument constructor. Any failure is printed and
			// gives null.
			return loadedClass.newInstance();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// maps a resource name to the entry name stored in the archive
	protected static String hashName(String name) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			// This uses the default charset, so non-ASCII names may hash differently across
			// platforms.
			m.update(name.getBytes());
			byte[] digestBytes = m.digest();
			StringBuffer buf = new StringBuffer();
			for (int i=0; i<digestBytes.length; i++) {
				// Digest bytes range from -128 to 127 and are shifted to 0..255. For example, -56
				// becomes 72 and is appended as 'H', while 0 becomes 128 and is appended as "128".
				// Stored entry names depend on this exact mapping.
				int c = digestBytes[i] + 128;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
					buf.append((char)c);
				}
				else {
					buf.append(c);
				}
			}
			return buf.toString();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return name;
		}
	}
	public byte[] inflate(byte[] input) {
		Inflater inflater = new Inflater();
		inflater.setInput(input);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!inflater.finished()) {
			try {
				int count = inflater.inflate(buf);
				// inflate gives nothing short of the end only when it needs more input or a dictionary
				if (count == 0 && !inflater.finished()) {
					throw new DataFormatException("incomplete deflate data");
				}
				bos.write(buf, 0, count);
			}
			catch (DataFormatException e) {   
				e.printStackTrace();
				inflater.end();
				return null;
			}
		}
		inflater.end();
		return bos.toByteArray();
	}
	
	public static void downloadBinary(URL source, File destination) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(source.openStream()));
		try {
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(destination)));
			try {
				int b = dis.read();
				while (b >= 0) {
					dos.write(b);
					b = dis.read();
				}
			}
			finally {
				dos.close();
			}
		}
		finally {
			dis.close();
		}
	}
	
	protected Class loadClass(String className, boolean resolveIt)
			throws ClassNotFoundException {
		Class result = findLoadedClass(className);
		if (result == null) {
			try { 
					// Classpath classes take precedence over archive entries with the same name.
					result = findSystemClass(className);
			}
			catch (Exception e) {				
			}
		}
		if (result == null) {
			try {
				byte[] classBytes = readClassBytes(className);
				if (classBytes != null) {
					result = defineClass(className, classBytes, 0, classBytes.length);
				}
				if (result == null) {
					throw new ClassNotFoundException(className);
				}
			}
			catch (IOException e) {
				throw new ClassNotFoundException(
						"Error reading class: " + className);
			}
		}
		if (resolveIt) {
			resolveClass(result);
		}
		return result;
	}

	private byte[] readClassBytes(String className) throws IOException {
		if (zipFile == null) return null;
		// unkeyed archives use path-style class names
		if (!hasKey()) {
			// Keyed lookups hash the dotted name plus ".class". Unkeyed lookups hash a path, so
			// "a.B" becomes "a/B.class".
			className = className.replaceAll("\\.","/");
		}
		className += ".class";
		return readEntryBytes(className);
	}
	private byte[] readEntryBytes(String entryName) {
		try {
			ZipEntry entry = zipFile.getEntry(hashName(entryName));
			if (entry == null) return null;
			InputStream entryInputStream = zipFile.getInputStream(entry);
			// The buffer is sized from the entry's recorded size, and the decrypted stream must
			// fit in it.
			byte[] entryBytes = new byte[(int) entry.getSize()];
			BufferedInputStream bis = new BufferedInputStream(entryInputStream);
			DataInputStream dis;
			if (hasKey()) {
				byte[] keyBytes = key.getBytes();
				Cipher decryptCipher = Cipher.getInstance("DES");
				// DES needs at least eight key bytes, and only the first eight are used.
				SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, 0, DESKeySpec.DES_KEY_LEN, "DES");		
				decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec);
				dis = new DataInputStream(new CipherInputStream(bis, decryptCipher));
			}
			else {
				dis = new DataInputStream(bis);
			}
			int offset = 0;
			try {
				while (true) {
					entryBytes[offset++] = dis.readByte();
				}
			}
			catch (EOFException e) {
				// The failing readByte had already advanced offset, so step back to the count
				// actually read.
				offset--;
			}
			finally {
				dis.close();
			}
			byte[] buf = new byte[offset];
			System.arraycopy(entryBytes, 0, buf, 0, offset);
			// Entries are deflated before encryption, so they are decrypted first and then
			// inflated.
			return inflate(buf);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ImageIcon loadImage(String name) {
		// Image names are hashed unchanged. A missing or unreadable entry gives null.
		byte[] imageBytes = readEntryBytes(name);
		if (imageBytes != null) {
			return new ImageIcon(imageBytes);
		}
		return null;
	}
	
	public static void main(String[] args) {
	}
}
