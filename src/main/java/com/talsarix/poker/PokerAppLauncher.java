package com.talsarix.poker;

import com.obverio.loader.Launcher;

import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

public final class PokerAppLauncher {
	public static Launcher launcher;
	public static String key;
	
	public PokerAppLauncher(String className) {
		launch(className);
	}
	private void launch(String className) {
		try {
			File f = new File("data/meerkat.xzf");
			launcher = new Launcher(f);
			byte[] keybytes = new byte[8];
			keybytes[1]='H';
			keybytes[3]='N';
			keybytes[6]='M';
			keybytes[4]='G';
			keybytes[2]='A';
			keybytes[0]='C';
			keybytes[7]='E';
			keybytes[5]='E';
			if (key != null) {
				for (int i=0; i<keybytes.length; i++) {
					// A non-null key must have at least eight characters, or charAt throws and the
					// catch below leaves nothing launched. Each key byte is added with byte
					// wraparound.
					keybytes[i] = (byte)(keybytes[i] + ((byte)key.charAt(i)));
				}
			}
			// The key string is decoded here and re-encoded by the loader, both with the default
			// charset.
			launcher.setKey(new String(keybytes));
			launcher.instantiate(className);		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static ImageIcon loadImageIcon(String id) {
		if (launcher == null)
			return null;
		return launcher.loadImage(id);
	}

	public static void main(String[] args) {
		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
		}
		// A class name is required as the first argument.
		new PokerAppLauncher(args[0]);
	}
}
