/*
 * Shows a Swing window for running SPLGBatchGrouper over one Bereich, with the run happening on a
 * background thread whose output lands in a read-only text area. main turns command-line flags
 * into a Bereich, a language and a data directory, then builds the frame. The constructor stacks
 * the controls in one GridBagLayout column and wires the button to group. group copies the control
 * states and the resolved input, output and library directories into a Config, and keeps the
 * button disabled until the run ends. The last chosen data year is stored in user preferences so
 * the next session preselects it.
 */
package splg.batchgrouper;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import splg.data.fallzuteilung.Bereich;
import splg.util.TextareaOutput;
import splg.util.Texts;
import splg.util.version.Version;

public class SPLGBatchGrouperGUI extends JFrame {
	// the preference storage across sessions
	private Preferences prefs=Preferences.userNodeForPackage(SPLGBatchGrouperGUI.class);
	// the directory to use to read input files and write and read output files
	// can be different from the current directory
	private File dataDir;
	// null means use the language set up on the machine
	private String language;
	// holds the text strings for the GUI
	private Texts t;
	/**
	 * Filled from the data-year subdirectories of the library directory; read again by group when
	 * a run starts.
	 */
	private JComboBox<String> defversion;
	private JButton group;
	private JCheckBox includeSPLG;
	private JCheckBox includeMFZS;
	private JCheckBox includeMFZO;
	private JCheckBox includeGAF;
	private JCheckBox verboseGAF;
	private JComboBox<String> wohnkanton;

	//-------------------------------------------------------------------------
	public SPLGBatchGrouperGUI(Bereich bereich, String language) {
		// Without an explicit data directory, input and output resolve against the working
		// directory, as ./1_input and ./2_output.
		this(bereich, language, new File("."));
	}
	
	//-------------------------------------------------------------------------
	public SPLGBatchGrouperGUI(Bereich bereich, String language, File dataDir) {
		this.dataDir=dataDir;
		// With no language the field stays null, which later makes group build its Config without
		// a language argument.
		if (language==null) t=Texts.get();
		else {
			t=Texts.get(language);
			this.language=language;
		}
		
		setTitle(t.text("gui_title")+" "+Version.get());
		
		// EXIT_ON_CLOSE calls System.exit, so closing the window also ends a grouping run still in
		// progress.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
        JPanel mainPanel=new JPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5,7,5,7));
			
		mainPanel.setLayout(new BorderLayout());
		
		JPanel leftPanel=new JPanel();
		leftPanel.setLayout(new BorderLayout());
		
		JPanel chPanel=new JPanel();
        chPanel.setLayout(new GridBagLayout());
		
		// allgemeine Optionen
		int i=0;
        GridBagConstraints cons;
        
		// bereich
        cons=new GridBagConstraints();
        cons.gridx=0;
        cons.gridy=i++;
        cons.anchor=GridBagConstraints.WEST;
        cons.insets=new Insets(2,0,2,10);
		chPanel.add(new JLabel(t.text("gui_bereich")+": "+bereich), cons);
		
		// input data directory
		cons=new GridBagConstraints();
        cons.gridx=0;
        cons.gridy=i++;
        cons.anchor=GridBagConstraints.WEST;
        cons.insets=new Insets(2,0,2,10);
        // getName yields only the last path element, so the label always reads "1_input" whatever
        // the data directory is.
        chPanel.add(new JLabel(t.text("gui_dateien")+": "+getInputDir().getName()), cons);
		
		// data year
		cons=new GridBagConstraints();
        cons.gridx=0;
        cons.gridy=i++;
        cons.anchor=GridBagConstraints.WEST;
        cons.insets=new Insets(2,0,2,10);
		chPanel.add(new JLabel(t.text("gui_datenjahr")), cons);
		
		cons=new GridBagConstraints();
        cons.gridx=0;
        cons.gridy=i++;
        cons.anchor=GridBagConstraints.WEST;
        cons.fill=GridBagConstraints.HORIZONTAL;
        cons.insets=new Insets(2,0,2,10);
		defversion=new JComboBox<>();
		// listFiles returns null when the directory is missing or unreadable, which leaves the
		// list empty. Only subdirectories named like "2021" are offered; a file "2020.txt" or a
		// folder "Archiv" is skipped.
		File[] files=getLibDir(bereich).listFiles();
		if (files!=null) {
			for (File file:files) {
				if (file.isDirectory() && file.getName().startsWith("20")) defversion.addItem(file.getName());
			}
		}
		// A non-editable JComboBox ignores setSelectedItem for a value not in its list, so a
		// stored year whose folder is gone leaves the default selection in place.
		defversion.setSelectedItem(prefs.get("gui_datenjahr","2020"));
		chPanel.add(defversion,cons);
		
		// soll SPLG enthalten sein
		cons=new GridBagConstraints();
        cons.gridx=0;
        cons.gridy=i++;
        cons.anchor=GridBagConstraints.WEST;
        cons.insets=new Insets(2,0,2,10);
        
		includeSPLG=new JCheckBox(t.text("gui_mit_splg"));
		// SPLG and both MFZ variants start selected. GAF also starts on, while extended GAF output
		// starts off.
		includeSPLG.setSelected(true);
		chPanel.add(includeSPLG,cons);
		
		cons=new GridBagConstraints();
        cons.gridx=0;
        cons.gridy=i++;
        cons.anchor=GridBagConstraints.WEST;
        cons.insets=new Insets(2,0,2,10);
		includeMFZS=new JCheckBox(t.text("gui_mit_mfzs"));
		includeMFZS.setSelected(true);
		chPanel.add(includeMFZS,cons);

		cons=new GridBagConstraints();
        cons.gridx=0;
        cons.gridy=i++;
        cons.anchor=GridBagConstraints.WEST;
        cons.insets=new Insets(2,0,2,10);
		includeMFZO=new JCheckBox(t.text("gui_mit_mfzo"));
		includeMFZO.setSelected(true);
		chPanel.add(includeMFZO,cons);
		
		// soll GAF enthalten sein
		cons=new GridBagConstraints();
		cons.gridx=0;
		cons.gridy=i++;
		cons.anchor=GridBagConstraints.WEST;
		cons.insets=new Insets(2,0,2,10);
		includeGAF=new JCheckBox(t.text("gui_mit_gaf"));
		includeGAF.setSelected(true);
		chPanel.add(includeGAF,cons);
		
		cons=new GridBagConstraints();
		cons.gridx=0;
		cons.gridy=i++;
		cons.anchor=GridBagConstraints.WEST;
		cons.insets=new Insets(2,0,2,10);
		verboseGAF=new JCheckBox(t.text("gui_gaf_erweitert"));
		verboseGAF.setSelected(false);
		chPanel.add(verboseGAF,cons);
		
		cons=new GridBagConstraints();
        cons.gridx=0;
        cons.gridy=i++;
        cons.anchor=GridBagConstraints.WEST;
        cons.insets=new Insets(2,0,2,10);
		chPanel.add(new JLabel(t.text("gui_wohnkanton")), cons);
		
		cons=new GridBagConstraints();
        cons.gridx=0;
        cons.gridy=i++;
        cons.anchor=GridBagConstraints.WEST;
        cons.fill=GridBagConstraints.HORIZONTAL;
        cons.insets=new Insets(2,0,2,10);
		wohnkanton=new JComboBox<>();
		// The empty entry is first and therefore selected by default; group passes it on as an
		// empty string.
		wohnkanton.addItem("");
		wohnkanton.addItem("ZH");
		wohnkanton.addItem("BE");
		wohnkanton.addItem("LU");
		wohnkanton.addItem("UR");
		wohnkanton.addItem("SZ");
		wohnkanton.addItem("OW");
		wohnkanton.addItem("NW");
		wohnkanton.addItem("GL");
		wohnkanton.addItem("ZG");
		wohnkanton.addItem("FR");
		wohnkanton.addItem("SO");
		wohnkanton.addItem("BS");
		wohnkanton.addItem("BL");
		wohnkanton.addItem("SH");
		wohnkanton.addItem("AR");
		wohnkanton.addItem("AI");
		wohnkanton.addItem("SG");
		wohnkanton.addItem("GR");
		wohnkanton.addItem("AG");
		wohnkanton.addItem("TG");
		wohnkanton.addItem("TI");
		wohnkanton.addItem("VD");
		wohnkanton.addItem("VS");
		wohnkanton.addItem("NE");
		wohnkanton.addItem("GE");
		wohnkanton.addItem("JU");
		chPanel.add(wohnkanton,cons);
		
		// button to start the grouping
		cons=new GridBagConstraints();
        cons.gridx=0;
        cons.gridy=i++;
        cons.anchor=GridBagConstraints.WEST;
        cons.fill=GridBagConstraints.HORIZONTAL;
        cons.insets=new Insets(2,0,2,10);
		group=new JButton(t.text("gui_gruppieren"));
		chPanel.add(group,cons);
	
		leftPanel.add(chPanel,BorderLayout.NORTH);
		
		mainPanel.add(leftPanel,BorderLayout.WEST);
		
		JPanel rightPanel=new JPanel();
		rightPanel.setLayout(new BorderLayout());
		
		JTextArea textarea = new JTextArea();
		textarea.setEditable(false);
		// Courier New is fixed-width, which keeps column-aligned grouper output lined up.
		textarea.setFont(new Font("Courier New", Font.PLAIN, 12));
		JScrollPane textareapanel = new JScrollPane(textarea);
		textareapanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
		rightPanel.add(textareapanel, BorderLayout.CENTER);
		
		mainPanel.add(rightPanel,BorderLayout.CENTER);
		
		// The listener runs on the Event Dispatch Thread; group hands the actual work to its own
		// thread.
		group.addActionListener(e-> {
			group(textarea,bereich);
		} );
		
		setContentPane(mainPanel);
		
		setSize(800,700);
		
		setLocationRelativeTo(null);
	}
	
	//-------------------------------------------------------------------------
	private void group(JTextArea textarea, Bereich bereich) {
		// remember selected default version
		prefs.put("gui_datenjahr", (String)defversion.getSelectedItem());
		
		// disable button, spawn worker thread
		group.setEnabled(false);
		// Running off the Event Dispatch Thread keeps the window responsive. The button was
		// disabled just before, and the finally block re-enables it through invokeLater on every
		// exit path, so two runs cannot overlap.
		new Thread(() -> {
			try {
				// clear text area
				textarea.setText("");
				
				// create output listener for grouper
				TextareaOutput output = new TextareaOutput(textarea);
				
				// define configuration (command line options)
				Config c=language==null ? new Config(bereich) : new Config(bereich, language);
				c.includeSPLG=includeSPLG.isSelected();
				c.includeMFZSpital=includeMFZS.isSelected();
				c.includeMFZOp=includeMFZO.isSelected();
				c.includeGAF=includeGAF.isSelected();
				// Passed unchanged, so the empty first entry reaches the grouper as "".
				c.wohnkanton=(String)wohnkanton.getSelectedItem();
				c.indir=getInputDir();
				c.outdir=getOutputDir();
				// The library directory is looked up again at click time, using the same fallback
				// order as the constructor.
				c.libdir=getLibDir(bereich);
				c.defversion=(String)defversion.getSelectedItem();
				
				// create grouper using configuration
				SPLGBatchGrouper grouper=new SPLGBatchGrouper(c);
				// attach output listener
				grouper.setOutput(output);
				
				// Verbose GAF output has to be switched on after construction and before run.
				if (verboseGAF.isSelected()) grouper.setVerboseGAF();

				// Blocks this worker thread until the whole batch has been processed.
				grouper.run();
			} catch (Exception e) {
				// we are in the worker thread so delegate to GUI thread
				// through invokeLater
				SwingUtilities.invokeLater(()-> {
						// The stack trace is rendered to a string and appended after the existing
						// output, on the Event Dispatch Thread.
						StringWriter w=new StringWriter();
						e.printStackTrace(new PrintWriter(w));
						textarea.setText(textarea.getText()+"\r\nFehler: "+w.toString()+"\r\n");
				});
			} finally {
				// ensure button gets reenabled even in case of exceptions 
				SwingUtilities.invokeLater(()-> {	group.setEnabled(true);	} );
			}
		}).start();
	}
	
	//-------------------------------------------------------------------------
	private File getInputDir() {
		// Resolved against dataDir, unlike the library directory, which is resolved against the
		// working directory.
		return new File(dataDir,"1_input");
	}
	
	//-------------------------------------------------------------------------
	private File getOutputDir() {
		return new File(dataDir,"2_output");
	}
	
	//-------------------------------------------------------------------------
	private File getLibDir(Bereich bereich) {
		// Lookup order is 4_lib/<Akut|Reha|Psy>, then plain 4_lib, then
		// 07_Definitions/Release/<Akut|Reha|Psy>. Any Bereich other than Akutsomatik or
		// Rehabilitation maps to "Psy".
		File f=new File("4_lib/"+(bereich==Bereich.Akutsomatik ? "Akut" : (bereich==Bereich.Rehabilitation ? "Reha" : "Psy") ));
		if (f.exists() && f.isDirectory()) return f;
		
		f=new File("4_lib");
		if (f.exists() && f.isDirectory()) return f;
		
		f=new File("07_Definitions/Release/"+(bereich==Bereich.Akutsomatik ? "Akut" : (bereich==Bereich.Rehabilitation ? "Reha" : "Psy") ));
        if (f.exists() && f.isDirectory()) return f;
		
		// When none of the candidates exists, 4_lib is still returned, so the data-year list ends
		// up empty.
		return new File("4_lib");
	}
	
	//-------------------------------------------------------------------------
	private static Bereich getBereich(String[] args) {
		// Akutsomatik is the default, and the last matching flag wins: "--reha --psy" gives
		// Psychiatrie.
		Bereich r=Bereich.Akutsomatik;
		for (int i=0;i<args.length;i++) {
			if (args[i].equals("--akut")) r=Bereich.Akutsomatik;
			else if (args[i].equals("--reha")) r=Bereich.Rehabilitation;
			else if (args[i].equals("--psy")) r=Bereich.Psychiatrie;
		}
		return r;
	}
	
	//-------------------------------------------------------------------------
	private static File getDataDir(String[] args) {
		for (int i=0;i<args.length;i++) {
			// The first "--data-dir" takes the next argument as the path. Given as the last
			// argument, it throws ArrayIndexOutOfBoundsException out of main.
			if (args[i].equals("--data-dir")) return new File(args[i+1]);
		}
		return new File(".");
	}
	
	//-------------------------------------------------------------------------
	private static String getLanguage(String[] args) {
		// Stays null when no flag matches, which selects the machine's language. As with Bereich,
		// the last flag wins.
		String language=null;
		for (int i=0;i<args.length;i++) {
			if (args[i].equals("--de")) language="de";
			else if (args[i].equals("--fr")) language="fr";
			else if (args[i].equals("--en")) language="en";
		}
		return language;
	}
	
	//-------------------------------------------------------------------------
	public static void main(String[] args) throws Exception {
		// use the look and feel of the system
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		
		// Each parser scans the whole argument array independently, so flags may come in any order
		// and unknown arguments are ignored.
		new SPLGBatchGrouperGUI(getBereich(args), getLanguage(args), getDataDir(args)).setVisible(true);
	}

}
