/*
 * Builds the addon screen. It adds a check box for each addon that fits at least one of the
 * versions the user picked, and each box is tied to that addon's enabled flag. Back returns
 * control to ModInstaller's welcome screen. Install hands ModInstaller the picked versions and the
 * offered addons that are still enabled when it is pressed.
 */
package net.lanbevel.installer.gui.frames;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.lanbevel.application.addon.Addon;
import net.lanbevel.application.addon.OptiFineAddon;
import net.lanbevel.application.entity.Version;
import net.lanbevel.installer.ModInstaller;
import net.lanbevel.installer.gui.InstallerGui;

/**
 * Offers the addons of the chosen versions; Install starts the installation with the ticked ones.
 */
public class AddonsGui implements InstallerGui {

  private final ModInstaller modInstaller;
  private final Version[] availableVersions;
  private final Addon[] availableAddons;
  private final Set<String> selectedVersions;

  private final JPanel contentPane = new JPanel(new BorderLayout());

  public AddonsGui(
          ModInstaller modInstaller,
          Version[] availableVersions,
          Addon[] availableAddons,
          Set<String> selectedVersions
  ) {
    this.modInstaller = modInstaller;
    this.availableVersions = availableVersions;
    this.availableAddons = availableAddons;
    this.selectedVersions = selectedVersions;
  }

  /**
   * An OptiFineAddon is offered when isDownloadable accepts one of the chosen versions, and any
   * other addon when its versions() list holds one of them; with no chosen versions nothing is
   * offered.
   */
  private boolean isOffered(Addon addon) {
    return selectedVersions.stream().anyMatch(version -> addon instanceof OptiFineAddon
        ? ((OptiFineAddon) addon).isDownloadable(version)
        : addon.versions().contains(version));
  }

  @Override
  public void initGui() {
    List<Addon> offeredAddons = new ArrayList<>();
    JPanel addonsPanel = new JPanel();
    addonsPanel.setLayout(new BoxLayout(addonsPanel, BoxLayout.Y_AXIS));
    addonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
    addonsPanel.add(new JLabel("Select the addons that you want to install:"));
    for (Addon addon : availableAddons) {
      if (!isOffered(addon)) {
        continue;
      }
      offeredAddons.add(addon);
      // The box starts from the addon's current enabled flag and writes each click straight back
      // to the Addon, so the choice is kept in the shared Addon object, not in the screen.
      JCheckBox checkBox = new JCheckBox(addon.getName(), addon.isEnabled());
      checkBox.addActionListener(e -> addon.setEnabled(checkBox.isSelected()));
      addonsPanel.add(checkBox);
    }

    JButton backButton = new JButton("Back");
    backButton.addActionListener(e -> modInstaller.showWelcomeGui());
    JButton installButton = new JButton("Install");
    // Versions keep availableVersions order and are matched by getMinecraftVersion against the
    // chosen strings; offeredAddons holds only addons shown here, so an enabled addon that fits
    // none of the chosen versions is left out.
    installButton.addActionListener(e -> modInstaller.startInstallation(
        Arrays.stream(availableVersions)
            .filter(version -> selectedVersions.contains(version.getMinecraftVersion()))
            .toArray(Version[]::new),
        offeredAddons.stream().filter(Addon::isEnabled).toArray(Addon[]::new)));

    JPanel buttonsPanel = new JPanel();
    buttonsPanel.add(backButton);
    buttonsPanel.add(installButton);
    contentPane.add(addonsPanel, BorderLayout.CENTER);
    contentPane.add(buttonsPanel, BorderLayout.SOUTH);
  }

  @Override
  public JPanel getContentPane() {
    return contentPane;
  }

  @Override
  public String getWindowTitle() {
    return "Select Addons";
  }
}
