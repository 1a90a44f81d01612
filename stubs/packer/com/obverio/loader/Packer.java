/*
	Stand-in for the tool that packed data/meerkat.xzf, which can't be had.
	Stores each entry under Launcher.hashName(name), deflated and, when there is a key,
	DES-encrypted, as Launcher reads it back.
*/
package com.obverio.loader;

import com.talsarix.poker.PokerAppLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Packer {
	
	// args: the archive to write, then the folder whose files go into it
	public static void main(String[] args) throws Exception {
		String key = key();
		pack(new File(args[0]), key, entries(Paths.get(args[1]), key != null));
	}
	
	// the key that PokerAppLauncher hands its loader, read at run time and written nowhere;
	// on a clean build the launcher first prints that the archive is missing
	public static String key() throws ReflectiveOperationException {
		new PokerAppLauncher("java.lang.Object");
		Field f = Launcher.class.getDeclaredField("key");
		f.setAccessible(true);
		return (String) f.get(PokerAppLauncher.launcher);
	}
	
	// each file under dir by its relative path; with a key, class files by dotted class name
	public static Map<String, byte[]> entries(Path dir, boolean keyed) throws IOException {
		Map<String, byte[]> entries = new HashMap<>();
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String name = dir.relativize(p).toString().replace(File.separatorChar, '/');
				if (keyed && name.endsWith(".class")) {
					name = name.substring(0, name.length() - 6).replace('/', '.') + ".class";
				}
				entries.put(name, Files.readAllBytes(p));
			}
		}
		return entries;
	}
	
	public static void pack(File archive, String key, Map<String, byte[]> entries) throws Exception {
		// a new file, so that no loader still holding the old one reads it as its own
		archive.delete();
		archive.getAbsoluteFile().getParentFile().mkdirs();
		Cipher cipher = null;
		if (key != null) {
			cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), 0, DESKeySpec.DES_KEY_LEN, "DES"));
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
					out.write(e.getValue());
				}
				byte[] data = bos.toByteArray();
				if (cipher != null) {
					data = cipher.doFinal(data);
				}
				zip.putNextEntry(new ZipEntry(Launcher.hashName(e.getKey())));
				zip.write(data);
			}
		}
	}
}
