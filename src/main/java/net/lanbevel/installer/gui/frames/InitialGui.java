/*
 * Shows one centred loading message under a fixed title; initGui fills the panel that
 * InstallerFrame.showGui then puts into the window.
 */
package net.lanbevel.installer.gui.frames;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.lanbevel.installer.gui.InstallerGui;

/**
 * The first screen, shown while the versions and addons load.
 */
public class InitialGui implements InstallerGui {

  private final JPanel contentPane = new JPanel(new BorderLayout());

  @Override
  public void initGui() {
    contentPane.add(new JLabel("Loading the versions and addons...", SwingConstants.CENTER), BorderLayout.CENTER);
  }

  @Override
  public JPanel getContentPane() {
    return contentPane;
  }

  @Override
  public String getWindowTitle() {
    return "LanbeVel Installer";
  }
}
