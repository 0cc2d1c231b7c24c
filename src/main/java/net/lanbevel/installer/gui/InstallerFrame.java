package net.lanbevel.installer.gui;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import lombok.Getter;

/**
 * The installer window; it shows one screen at a time, and closing it ends the program.
 */
public class InstallerFrame {

  @Getter
  private final JFrame frame = new JFrame();

  public InstallerFrame(InstallerGui firstGui) {
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    frame.setSize(560, 360);
    frame.setLocationRelativeTo(null);
    showGui(firstGui);
  }

  public void showGui(InstallerGui gui) {
    gui.initGui();
    frame.setContentPane(gui.getContentPane());
    frame.setTitle(gui.getWindowTitle());
    frame.revalidate();
    frame.repaint();
  }
}
