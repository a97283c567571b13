/*
 * Shows a fixed-size Swing window that fills a text area with a system report and then saves that
 * text to a .txt file chosen by the user before the program ends. The constructor builds the
 * widgets first, because analyse appends to the text area and centring needs the size that pack
 * gives. analyse collects processor and memory figures, the space on each file-system root, OS
 * properties, and a listing of the working directory one level deep. The OK button's handler
 * writes whatever the text area holds at that moment and then exits the JVM.
 */
package valvania;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class esi extends JFrame {

    public esi() {
        initComponents();
        // Runs after pack so the window's final size is known and the frame can be centred on
        // screen.
        setLocationRelativeTo(null);
        // Runs inside the constructor, so the report is complete before main makes the window
        // visible.
        analyse();
    }

    private void initComponents() {
        Footer = new JLabel();
        Logo = new JLabel();
        InfoScrollpane = new JScrollPane();
        InfoTextArea = new JTextArea();
        OkButton = new JButton();

        // Closing the window ends the JVM without saving; only the OK button writes a report.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);

        Footer.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12)); // NOI18N
        Footer.setHorizontalAlignment(SwingConstants.RIGHT);
        Footer.setText("ESI, easytranscript, © Example Software 2014.");
        Footer.setVerticalAlignment(SwingConstants.BOTTOM);
        Footer.setBorder(BorderFactory.createEtchedBorder());
        Footer.setHorizontalTextPosition(SwingConstants.CENTER);

        // The logo is loaded from the classpath next to this class rather than from the file
        // system.
        Logo.setIcon(new ImageIcon(getClass().getResource("/valvania/et_systeminsp.png")));

        InfoTextArea.setColumns(20);
        InfoTextArea.setRows(5);
        InfoScrollpane.setViewportView(InfoTextArea);

        OkButton.setText("OK");
        OkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                OkButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The flexible 0–159 gap before the logo and the fixed 165 gap after it keep the logo
        // roughly centred above the full-width text area and button.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(Footer, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 159, Short.MAX_VALUE)
                .addComponent(Logo)
                .addGap(165, 165, 165))
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(OkButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(InfoScrollpane))
                .addContainerGap()))));
        // The text area is fixed at 124 pixels and the button at 37, so the window's height does
        // not depend on how long the report is.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(Logo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(InfoScrollpane, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(OkButton, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 27, Short.MAX_VALUE)
                .addComponent(Footer)));

        // Sizes the frame from the layout, which fixes the window size because it cannot be
        // resized.
        pack();
    }

    private void OkButtonActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The filter only limits what the dialog lists; the extension is enforced separately
        // below.
        fileChooser.setFileFilter(new FileNameExtensionFilter("Text file (.txt)", "txt"));
        int ruckgabe = fileChooser.showSaveDialog(null);
        fileChooser.getSelectedFile();
        // Any other return value goes on to read the selected file.
        if (ruckgabe == JFileChooser.CANCEL_OPTION) {
            return;
        }
        String path = fileChooser.getSelectedFile().getAbsolutePath();
        // The check is case-sensitive, so "report" becomes "report.txt", "report.txt" stays as it
        // is, and "report.TXT" becomes "report.TXT.txt".
        if (!(path.endsWith(".txt"))) {
            path = path + ".txt";
        }
        FileWriter fw;
        try {
            // The true flag opens the file in append mode, so saving to an existing file adds this
            // report after its current contents.
            fw = new FileWriter(new File(path), true);
            // Writes the text area's current contents, so any edits the user typed into the report
            // are saved as well.
            InfoTextArea.write(fw);
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(esi.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Report not saved", JOptionPane.ERROR_MESSAGE);
        }
        // The program ends here whether the write succeeded or the error dialog was shown.
        System.exit(0);
    }

    public static void main(String args[]) {
        try {
            // If Nimbus is not installed, the loop finds no match and the default look and feel
            // stays in place.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Look-and-feel failures are only logged; the window is still created with whatever
            // look and feel is active.
            Logger.getLogger(esi.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(esi.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(esi.class.getName()).log(Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(esi.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Builds and shows the frame on the event dispatch thread, where Swing components are
        // meant to be created.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new esi().setVisible(true);
            }
        });
    }

    private JLabel Footer;
    private JScrollPane InfoScrollpane;
    private JTextArea InfoTextArea;
    private JLabel Logo;
    private JButton OkButton;

    // Collects runtime, disk, OS and working-directory (one level deep) information
    private void analyse() {
        InfoTextArea.append("Available processors (cores): " + Runtime.getRuntime().availableProcessors() + "\n");
        InfoTextArea.append("Free memory (bytes): " + Runtime.getRuntime().freeMemory() + "\n");
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Runtime reports Long.MAX_VALUE when the JVM has no heap limit, so that value is shown as
        // text instead of a number.
        InfoTextArea.append("Maximum memory (bytes): " + (maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory) + "\n");
        InfoTextArea.append("Total memory available to JVM (bytes): " + Runtime.getRuntime().totalMemory() + "\n");
        File[] roots = File.listRoots();

        for (File root : roots) {
            InfoTextArea.append("File system root: " + root.getAbsolutePath() + "\n");
            InfoTextArea.append("Total space (bytes): " + root.getTotalSpace() + "\n");
            InfoTextArea.append("Free space (bytes): " + root.getFreeSpace() + "\n");
            InfoTextArea.append("Usable space (bytes): " + root.getUsableSpace() + "\n");
        }

        InfoTextArea.append("\nName of the OS: " + System.getProperty("os.name") + "\n");
        InfoTextArea.append("Version of the OS: " + System.getProperty("os.version") + "\n");
        InfoTextArea.append("Architecture of The OS: " + System.getProperty("os.arch") + "\n");
        InfoTextArea.append("Current Directory: " + (new File("").getAbsolutePath()) + "\n");

        // The empty path resolves to the working directory, the same one printed as Current
        // Directory above.
        File folder = (new File("")).getAbsoluteFile();

        File[] listOfFiles = folder.listFiles();
        // Holds only the bare names of the subdirectories, which are listed in the second pass
        // below.
        ArrayList<String> dir = new ArrayList<>();
        for (File listOfFile : listOfFiles) {
            if (listOfFile.isFile()) {
                InfoTextArea.append("File " + listOfFile.getName() + "\n");
            } else if (listOfFile.isDirectory()) {
                dir.add(listOfFile.getName());
                InfoTextArea.append("Directory " + listOfFile.getName() + "\n");
            }
        }

        File[] listOfFiles2;
        for (String s : dir) {
            InfoTextArea.append("In Directory " + s + ":\n");
            // The bare name resolves against the working directory, which is the folder listed
            // above, so it reaches the same subdirectory.
            listOfFiles2 = (new File(s)).listFiles();
            // A subdirectory that cannot be read gives no listing, and its contents are skipped.
            if (listOfFiles2 == null) {
                continue;
            }
            for (File listOfFile : listOfFiles2) {
                if (listOfFile.isFile()) {
                    InfoTextArea.append("File " + listOfFile.getName() + "\n");
                } else if (listOfFile.isDirectory()) {
                    // Nested directories are named but not entered, so the listing stops one level
                    // below the working directory.
                    InfoTextArea.append("Directory " + listOfFile.getName() + "\n");
                }
            }
        }

        // No newline follows End, so the report's text finishes on that word.
        InfoTextArea.append("End");
    }
}
