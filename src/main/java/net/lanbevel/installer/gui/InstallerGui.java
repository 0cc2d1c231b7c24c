package net.lanbevel.installer.gui;

import javax.swing.JPanel;

/**
 * One screen of the installer window.
 */
public interface InstallerGui {

  void initGui();

  JPanel getContentPane();

  String getWindowTitle();
}
