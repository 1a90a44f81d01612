package com.obverio.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.talsarix.poker.PokerAppLauncher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

// runs in target/test-run, where PokerAppLauncher opens the archive that each test packs
public class LauncherTest {
	
	private static final File ARCHIVE = new File("data/meerkat.xzf");
	
	@After
	public void reset() {
		PokerAppLauncher.key = null;
		System.getProperties().remove("made");
	}
	
	// x.Y, which makes an x.Z and leaves it in the system property "made", on no classpath
	private static Map<String, byte[]> compile(boolean keyed) throws Exception {
		Path dir = Files.createTempDirectory("src");
		Path y = Files.writeString(dir.resolve("Y.java"),
				"package x; public class Y { public Y() { System.getProperties().put(\"made\", new Z()); } }");
		Path z = Files.writeString(dir.resolve("Z.java"), "package x; public class Z {}");
		Path out = dir.resolve("out");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-d", out.toString(), y.toString(), z.toString()));
		return Packer.entries(out, keyed);
	}
	
	private static Object made() {
		return System.getProperties().get("made");
	}
	
	@Test
	public void launchLoadsClassesFromTheArchive() throws Exception {
		Packer.pack(ARCHIVE, Packer.key(), compile(true));
		new PokerAppLauncher("x.Y");
		assertSame(PokerAppLauncher.launcher, PokerAppLauncher.launcher.loadClass("x.Y").getClassLoader());
		assertSame(PokerAppLauncher.launcher, made().getClass().getClassLoader());
		System.getProperties().remove("made");
		new PokerAppLauncher("x.Missing");
		assertNull(made());
	}
	
	@Test(timeout = 10000)
	public void imagesComeFromTheArchive() throws Exception {
		Packer.pack(ARCHIVE, Packer.key(), Map.of("a.png", png(3, 2), "b.png", png(5, 4)));
		new PokerAppLauncher("java.lang.Object");
		ImageIcon a = PokerAppLauncher.loadImageIcon("a.png");
		ImageIcon b = PokerAppLauncher.loadImageIcon("b.png");
		assertEquals(3, a.getIconWidth());
		assertEquals(2, a.getIconHeight());
		assertEquals(5, b.getIconWidth());
		assertEquals(4, b.getIconHeight());
		assertNull(PokerAppLauncher.loadImageIcon("c.png"));
		// deflate data that is cut short or corrupt gives nothing, and does not hang
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
			out.write(png(3, 2));
		}
		assertNull(PokerAppLauncher.launcher.inflate(Arrays.copyOf(deflated.toByteArray(), deflated.size() - 1)));
		assertNull(PokerAppLauncher.launcher.inflate(new byte[] { 1, 2, 3 }));
	}
	
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
	
	@Test
	public void callersKeyIsAddedToTheKey() throws Exception {
		Map<String, byte[]> classes = compile(true);
		Packer.pack(ARCHIVE, Packer.key(), classes);
		// its sums wrap past 127
		PokerAppLauncher.key = "12345678";
		new PokerAppLauncher("x.Y");
		assertNull(made());
		Packer.pack(ARCHIVE, Packer.key(), classes);
		new PokerAppLauncher("x.Y");
		assertNotNull(made());
	}
	
	@Test
	public void unkeyedArchivesUsePathNames() throws Exception {
		File archive = File.createTempFile("unkeyed", ".xzf");
		Packer.pack(archive, null, compile(false));
		assertNotNull(new Launcher(archive).instantiate("x.Y"));
		assertNotNull(new Launcher().instantiate("java.lang.Object"));
		assertNull(new Launcher().instantiate("x.Y"));
	}
	
	@Test
	public void downloadCopiesBytesUnchanged() throws Exception {
		byte[] bytes = { 0, 'a', 0x7f, (byte) 0x80, (byte) 0xff };
		File source = File.createTempFile("source", ".bin");
		File destination = File.createTempFile("destination", ".bin");
		Files.write(source.toPath(), bytes);
		Launcher.downloadBinary(source.toURI().toURL(), destination);
		assertArrayEquals(bytes, Files.readAllBytes(destination.toPath()));
	}
	
	// stored names depend on this exact mapping, and the packer shares it
	@Test
	public void hashNameKeepsItsMapping() {
		assertEquals("208431991311409112716621335188221393m232", Launcher.hashName("table.png"));
	}
	
	@Test
	public void classpathClassesComeFirst() throws Exception {
		byte[] bytes = Launcher.class.getResourceAsStream("Packer.class").readAllBytes();
		Packer.pack(ARCHIVE, Packer.key(), Map.of("com.obverio.loader.Packer.class", bytes));
		new PokerAppLauncher("java.lang.Object");
		assertSame(Packer.class, PokerAppLauncher.launcher.loadClass("com.obverio.loader.Packer"));
	}
}
