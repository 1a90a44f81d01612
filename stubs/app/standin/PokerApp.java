/*
	Stand-in for the packed poker application, which can't be had: a window showing an
	image that it loads from the archive. The build packs it into data/meerkat.xzf.
*/
package standin;

import com.talsarix.poker.PokerAppLauncher;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class PokerApp {
	public PokerApp() {
		JFrame frame = new JFrame("Poker");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(new JLabel(PokerAppLauncher.loadImageIcon("table.png")));
		frame.pack();
		frame.setVisible(true);
	}
}
