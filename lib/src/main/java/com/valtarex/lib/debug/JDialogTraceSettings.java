/*
 * Shows a Swing dialog for editing trace settings that are kept in one static Properties object
 * shared by every instance. The constructor builds the layout through initComponents, then fills
 * the check boxes, combo box and text fields from that Properties object, with a per-key default
 * for each value. OK writes the widget states back into the same Properties, passes them to
 * Trace.startLogging and disposes the dialog. Cancel only disposes it. Property keys, defaults and
 * resource keys are all looked up by position in the strings table, which decrypt fills when the
 * class is initialized.
 */
package com.valtarex.lib.debug;

import com.valtarex.lib.util.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Widgets are created in field initializers, so they exist before the constructor calls
 * initComponents. The four adapter classes at the end route their events back into this class's
 * package-private handlers.
 */
public class JDialogTraceSettings extends JDialog
{
	/**
	 * Computed once at class initialization by passing its literal through toCharBuffer and then
	 * decrypt, the same way every entry of strings is built.
	 */
	public final static String CNAME = decrypt(toCharBuffer(""));

	/**
	 * Supplies every label, button text, border title and combo item. The OK handler also uses it
	 * to recognise which filter item is selected.
	 */
	static ResourceManager res = ResourceManager.getManager(decrypt(toCharBuffer("")));

	/**
	 * Each panel needs its own layout object. gridBagLayout5 drives panel1 and gridBagLayout6
	 * drives the debug-level panel.
	 */
	GridBagLayout gridBagLayout5 = new GridBagLayout();
	GridBagLayout gridBagLayout4 = new GridBagLayout();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JPanel jPanelButtons = new JPanel();
	JPanel jPanelFilters = new JPanel();
	JPanel jPanelOutputFields = new JPanel();
	JPanel jPanelDestination = new JPanel();
	JButton jButtonCancel = new JButton();
	JButton jButtonOK = new JButton();
	JCheckBox jCheckBoxContext = new JCheckBox();
	JCheckBox jCheckBoxTime = new JCheckBox();
	JPanel panel1 = new JPanel();
	JCheckBox jCheckBoxDate = new JCheckBox();
	JCheckBox jCheckBoxAppendFile = new JCheckBox();
	JCheckBox jCheckBoxOutputFile = new JCheckBox();
	JCheckBox jCheckBoxOutputConsole = new JCheckBox();

	JTextField jTextFieldMessage = new JTextField();
	JTextField jTextFieldContext = new JTextField();
	JTextField jTextFieldContextWidth = new JTextField();
	JLabel jLabelMessage = new JLabel();
	JLabel jLabelContext = new JLabel();
	JLabel jLabelFilter = new JLabel();
	JLabel jLabelContextWidth = new JLabel();
	JComboBox<String> jComboBoxFilter = new JComboBox<String>();
	JPanel jPanelDebugLevel = new JPanel();

	GridBagLayout gridBagLayout6 = new GridBagLayout();
	/**
	 * Assigned in initComponents, not here. The first three wrap an etched border, and the fourth
	 * starts with an empty title that is set after it is attached to jPanelDebugLevel.
	 */
	TitledBorder titledBorder1;
	TitledBorder titledBorder2;
	TitledBorder titledBorder3;
	TitledBorder titledBorder4;
	JCheckBox jCheckBoxInfo = new JCheckBox();
	JCheckBox jCheckBoxError = new JCheckBox();
	JCheckBox jCheckBoxStack = new JCheckBox();

	/**
	 * Static, so every dialog instance reads and writes the same settings, and the values saved by
	 * OK are what the next constructor shows.
	 */
	static Properties m_propertiesTrace = new Properties();

	//
	// constructor
	//
	public JDialogTraceSettings(Frame parent, String title, boolean modal)
	{
		super(parent, title, modal);

		boolean flag;

		try
		{
			flag = Assert.flag;
			// Any exception from here on skips every later step, including pack(), and is only
			// printed by the outer catch, so the dialog object is still constructed.
			initComponents();

			// obtain filter descriptions
			jComboBoxFilter.addItem(res.getString(strings[11]));
			// The order of these three addItem calls fixes the indexes used further down: the
			// previous line's item is index 0, this one is 1 and the next is 2.
			jComboBoxFilter.addItem(res.getString(strings[24]));
			jComboBoxFilter.addItem(res.getString(strings[0]));

			// obtain other properties
			// flag destination fields
			{
				// Boolean(String) is true only for the text true in any letter case, so every
				// other value, including a blank one, leaves the box unchecked. trim() lets a
				// padded value such as " true " still count as true.
				Boolean b = new Boolean(m_propertiesTrace.getProperty(strings[5], strings[16]).trim());
				jCheckBoxOutputConsole.setSelected(b.booleanValue());

				b = new Boolean(m_propertiesTrace.getProperty(strings[8], strings[9]).trim());
				jCheckBoxOutputFile.setSelected(b.booleanValue());

				b = new Boolean(m_propertiesTrace.getProperty(strings[26], strings[4]).trim());
				jCheckBoxAppendFile.setSelected(b.booleanValue());
			}

			// debug level
			{
				// The three level boxes follow the same parsing rule, each with its own key and
				// default.
				Boolean b = new Boolean(m_propertiesTrace.getProperty(strings[10], strings[2]).trim());
				jCheckBoxInfo.setSelected(b.booleanValue());

				b = new Boolean(m_propertiesTrace.getProperty(strings[18], strings[23]).trim());
				jCheckBoxError.setSelected(b.booleanValue());

				b = new Boolean(m_propertiesTrace.getProperty(strings[15], strings[19]).trim());
				jCheckBoxStack.setSelected(b.booleanValue());
			}

			String strValue;

			// flag output fields
			{
				// The width defaults to the empty string, and the value read here replaces the
				// text that initComponents put into the width field.
				strValue = m_propertiesTrace.getProperty(strings[3], "").trim();
				// All output-field flags live in one string, and a box is checked when its token
				// appears anywhere in it. For example, a flag string holding the date and context
				// tokens but not the time token checks Date and Context and unchecks Time.
				String strFlag = m_propertiesTrace.getProperty(strings[7], strings[25]).trim();

				// options
				try
				{
					jTextFieldContextWidth.setText(strValue);
					if (strFlag.indexOf(strings[20]) != -1)
					{
						jCheckBoxDate.setSelected(true);
					}
					else
					{
						jCheckBoxDate.setSelected(false);
					}
					if (strFlag.indexOf(strings[1]) != -1)
					{
						jCheckBoxTime.setSelected(true);
					}
					else
					{
						jCheckBoxTime.setSelected(false);
					}
					if (strFlag.indexOf(strings[22]) != -1)
					{
						jCheckBoxContext.setSelected(true);
					}
					else
					{
						jCheckBoxContext.setSelected(false);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			{
				// get current filter
				try
				{
					// The stored filter is compared, ignoring case, with two names. A match
					// selects item 1 or 2; any other value, including the default used when the
					// key is absent, selects item 0.
					strValue = m_propertiesTrace.getProperty(strings[12], strings[6]).trim();

					if (strValue.equalsIgnoreCase(strings[21]))
					{
						jComboBoxFilter.setSelectedIndex(1);
					}
					else if (strValue.equalsIgnoreCase(strings[17]))
					{
						jComboBoxFilter.setSelectedIndex(2);
					}
					else
					{
						jComboBoxFilter.setSelectedIndex(0);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			// get current context
			try
			{
				// Context and message default to empty and are shown trimmed.
				strValue = m_propertiesTrace.getProperty(strings[13], "").trim();
				jTextFieldContext.setText(strValue);
			}
			catch (Exception e)
			{
				throw e;
			}

			// get current message
			try
			{
				strValue = m_propertiesTrace.getProperty(strings[14], "").trim();
				jTextFieldMessage.setText(strValue);
			}
			catch (Exception e)
			{
				throw e;
			}
			// pack sizes the window from the preferred sizes of the laid-out panels. It runs only
			// if every step above succeeded.
			pack();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//
	// constructor
	//
	public JDialogTraceSettings()
	{
		this(null, "", false);
	}

	//
	// Component initialization
	//
	void initComponents() throws Exception
	{
		boolean flag = Assert.flag;
		try
		{
			// The three titled borders share one etched look, a white highlight with a grey shadow
			// of RGB 134,134,134, and take their titles from resources.
			titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), res.getString(strings[48]));
			titledBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), res.getString(strings[35]));
			titledBorder3 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), res.getString(strings[28]));
			titledBorder4 = new TitledBorder("");

			jPanelButtons.setLayout(gridBagLayout1);
			jPanelFilters.setLayout(gridBagLayout2);
			jPanelFilters.setBorder(titledBorder3);
			jPanelOutputFields.setBorder(titledBorder2);
			jPanelOutputFields.setLayout(gridBagLayout4);
			jPanelDestination.setBorder(titledBorder1);
			jPanelDestination.setLayout(gridBagLayout3);
			jButtonCancel.setText(res.getString(strings[40]));
			// Each listener is a small adapter object that forwards the event to the matching
			// handler method of this dialog.
			jButtonCancel.addActionListener(new JDialogTraceSettings_jButtonCancel_actionAdapter(this));
			jButtonOK.setText(res.getString(strings[38]));
			jButtonOK.addActionListener(new JDialogTraceSettings_jButtonOK_actionAdapter(this));
			jCheckBoxContext.setText(res.getString(strings[49]));
			jCheckBoxTime.setText(res.getString(strings[39]));
			jCheckBoxTime.addActionListener(new JDialogTraceSettings_jCheckBoxTime_actionAdapter(this));
			panel1.setLayout(gridBagLayout5);
			jCheckBoxDate.setText(res.getString(strings[44]));
			jCheckBoxAppendFile.setText(res.getString(strings[33]));
			jCheckBoxOutputFile.setText(res.getString(strings[43]));
			jCheckBoxOutputConsole.setText(res.getString(strings[42]));
			jLabelMessage.setText(res.getString(strings[41]));
			jLabelContext.setText(res.getString(strings[46]));
			jLabelFilter.setText(res.getString(strings[31]));
			jLabelContextWidth.setText(res.getString(strings[32]));
			jComboBoxFilter.addActionListener(new JDialogTraceSettings_jComboBoxFilter_actionAdapter(this));
			jPanelDebugLevel.setLayout(gridBagLayout6);
			// The dialog is not resizable, so its size is whatever pack computes from the
			// constraints below.
			setResizable(false);
			setTitle(res.getString(strings[29]));
			// A preferred size of 25 by 21 pixels keeps the width field narrow.
			jTextFieldContextWidth.setPreferredSize(new Dimension(25, 21));
			// The constructor overwrites this initial text with the stored width value.
			jTextFieldContextWidth.setText(strings[30]);
			jPanelDebugLevel.setBorder(titledBorder4);
			// Setting the title after attaching the border still takes effect, because the panel
			// holds this same TitledBorder object.
			titledBorder4.setTitle(res.getString(strings[36]));
			jCheckBoxInfo.setText(res.getString(strings[34]));
			jCheckBoxError.setText(res.getString(strings[45]));
			jCheckBoxStack.setText(res.getString(strings[37]));
			// jPanelFilters is a three-row, two-column grid, with labels in column 0 and the combo
			// and two text fields in column 1. Weightx .5 on the message field gives column 1 any
			// extra width.
			jPanelFilters.add(jTextFieldMessage, new GridBagConstraints(1, 2, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 7, 11), 0, 0));
			jPanelFilters.add(jLabelFilter, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 12, 0, 0), 0, 0));
			jPanelFilters.add(jComboBoxFilter, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(7, 12, 0, 11), 0, 0));
			jPanelFilters.add(jTextFieldContext, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 11), 0, 0));
			jPanelFilters.add(jLabelContext, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
			jPanelFilters.add(jLabelMessage, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 7, 0), 0, 0));
			// panel1 has four rows. Row 0 holds the destination and output-field panels side by
			// side; rows 1 to 3 hold debug level, filters and buttons, each spanning both columns.
			// The filters panel's weighty .5 gives it any extra height.
			panel1.add(jPanelDestination, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 0, 0), 0, 0));
			panel1.add(jPanelOutputFields, new GridBagConstraints(1, 0, 1, 1, .5, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 0, 11), 0, 0));
			panel1.add(jPanelDebugLevel, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(12, 12, 0, 11), 0, 0));
			// The debug-level boxes share one row, and weightx .5 on the last box pushes all three
			// to the left.
			jPanelDebugLevel.add(jCheckBoxInfo, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
			jPanelDebugLevel.add(jCheckBoxError, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
			jPanelDebugLevel.add(jCheckBoxStack, new GridBagConstraints(2, 0, 1, 1, .5, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
			// The date, time and context boxes fill rows 0 to 2. Row 3 holds the width label,
			// indented 24 pixels and padded 10 pixels wider, and the width field.
			jPanelOutputFields.add(jCheckBoxDate, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 0, 0), 0, 0));
			jPanelOutputFields.add(jCheckBoxTime, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
			jPanelOutputFields.add(jTextFieldContextWidth, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 11, 11), 0, 0));
			jPanelOutputFields.add(jLabelContextWidth, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 24, 11, 0), 10, 0));
			jPanelOutputFields.add(jCheckBoxContext, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
			// The console and file boxes come first, then the append box indented 24 pixels
			// beneath the file box.
			jPanelDestination.add(jCheckBoxOutputConsole, new GridBagConstraints(0, 0, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 0, 0), 0, 0));
			jPanelDestination.add(jCheckBoxOutputFile, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
			jPanelDestination.add(jCheckBoxAppendFile, new GridBagConstraints(0, 2, 1, 1, 0, .5, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 24, 7, 0), 0, 0));
			// Weightx .5 with an EAST anchor on OK pushes both buttons to the right end of their
			// row.
			jPanelButtons.add(jButtonOK, new GridBagConstraints(0, 0, 1, 1, .5, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			jPanelButtons.add(jButtonCancel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
			panel1.add(jPanelFilters, new GridBagConstraints(0, 2, 2, 1, 0, .5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 0, 11), 0, 0));
			panel1.add(jPanelButtons, new GridBagConstraints(0, 3, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 11, 11), 0, 0));
			// The constraint string comes from the table and is interpreted by the content pane's
			// layout.
			getContentPane().add(panel1, strings[47]);
			if (!flag)
			{
				return;
			}
			flag = Trace.verbose;
			Trace.verbose = !flag;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	//
	// main
	//
	public static void main(String[] args)
	{
		// The dialog is modal, so setVisible blocks until OK or Cancel disposes it. System.exit
		// then ends the process, including the event thread.
		new JDialogTraceSettings(null, strings[27], true).setVisible(true);
		System.exit(0);
	}

	//
	// on time (date, etc) changed
	//
	void jCheckBoxTime_actionPerformed(ActionEvent e)
	{
	}

	//
	// on filter changed
	//
	void jComboBoxFilter_actionPerformed(ActionEvent e)
	{
	}

	//
	// on ok
	//
	void jButtonOK_actionPerformed(ActionEvent e)
	{
		boolean flag = Assert.flag;

		// flag output
		{
			// Each box is saved as one of two stored strings under its key. These key indexes
			// differ from the ones the constructor reads, so both lists must be updated together
			// whenever the table changes.
			m_propertiesTrace.setProperty(strings[59], jCheckBoxOutputConsole.isSelected() ? strings[77] : strings[63]);
			m_propertiesTrace.setProperty(strings[54], jCheckBoxOutputFile.isSelected() ? strings[71] : strings[80]);
			m_propertiesTrace.setProperty(strings[53], jCheckBoxAppendFile.isSelected() ? strings[69] : strings[52]);
		}

		// debug level
		{
			m_propertiesTrace.setProperty(strings[68], jCheckBoxInfo.isSelected() ? strings[78] : strings[51]);
			m_propertiesTrace.setProperty(strings[72], jCheckBoxError.isSelected() ? strings[57] : strings[65]);
			m_propertiesTrace.setProperty(strings[64], jCheckBoxStack.isSelected() ? strings[50] : strings[55]);
		}

		// flag output fields
		{
			// Tokens are appended in the order time, date, context. Because the constructor only
			// tests for presence with indexOf, the order does not matter on reload. With only Time
			// and Context checked, the result is the time token followed by the context token.
			String strFlag = "";
			if (jCheckBoxTime.isSelected())
			{
				strFlag = strFlag + strings[81];
			}
			if (jCheckBoxDate.isSelected())
			{
				strFlag = strFlag + strings[67];
			}
			if (jCheckBoxContext.isSelected())
			{
				strFlag = strFlag + strings[73];
			}
			// trim removes any leading or trailing blanks the tokens contribute, and an empty
			// result is stored when no box is checked.
			m_propertiesTrace.setProperty(strings[82], strFlag.trim());
		}

		// width
		{
			// The width is stored as the raw field text; no numeric check is made here.
			m_propertiesTrace.setProperty(
				strings[79],
				jTextFieldContextWidth.getText());
		}

		// filter, context and message
		{
			// The combo holds the resource texts added by the constructor, so the selection is
			// recognised by comparing its text, ignoring case, with resource strings rather than
			// by index.
			String itemSelected = (String) jComboBoxFilter.getSelectedItem();

			if (itemSelected.equalsIgnoreCase(res.getString(strings[74])))
			{
				m_propertiesTrace.setProperty(
					strings[61],
					strings[66]
					);
			}
			else if (itemSelected.equalsIgnoreCase(res.getString(strings[62])))
			{
				// The matched item decides which keys are written. In this branch a second key is
				// also set when flag, read from Assert.flag on entry, is true.
				m_propertiesTrace.setProperty(
					strings[56],
					strings[75]
					);
				if (flag)
				{
					m_propertiesTrace.setProperty(
						strings[58],
						strings[70]
						);
				}
			}
			else
			{
				m_propertiesTrace.setProperty(
					strings[58],
					strings[70]
					);
			}
			// Context and message are stored untrimmed, while the constructor trims them when
			// loading.
			m_propertiesTrace.setProperty(strings[76], jTextFieldContext.getText());
			m_propertiesTrace.setProperty(strings[60], jTextFieldMessage.getText());
		}

		// start logging
		Trace.startLogging(m_propertiesTrace);

		// dispose runs after Trace.startLogging, so logging already uses the new settings before
		// the window closes. For a modal dialog, dispose also returns control to the caller
		// blocked in setVisible.
		dispose();
		if (Trace.verbose)
		{
			flag = !flag;

			Assert.flag = flag;
		}
	}

	//
	// on cancel
	//
	void jButtonCancel_actionPerformed(ActionEvent e)
	{
		// Nothing is written to the shared Properties, so the next dialog shows the previous
		// values.
		dispose();
	}

	/**
	 * Copies the characters into a new array. For a one-character string, that character is also
	 * XORed with 41 before decrypt sees it.
	 */
	private static char[] toCharBuffer(String str)
	{
		char[] elements = str.toCharArray();
		if (elements.length == 1)
		{
			elements[0] ^= 41;
		}
		return elements;
	}

	private static String decrypt(char[] elements)
	{
		int count = elements.length;
		for (int i = 0; (count = count) > i; i++)
		{
			// Each character is XORed with a key chosen by its position modulo 5: 91, 71, 45, 87
			// and 41 for positions 0 to 4, then repeating, so position 7 uses 45. For a
			// one-character string, this step and toCharBuffer's step combine into XOR with 41 ^
			// 91 = 114.
			elements[i] ^= (char) ((i % 5) == 0 ? 91 : (i % 5) == 1 ? 71 : (i % 5) == 2 ? 45 : (i % 5) == 3 ? 87 : 41);
		}
		String strObject = new String(elements);
		// intern returns the pooled instance, so equal results from separate calls are the same
		// String object.
		return strObject.intern();
	}

	/**
	 * Built at class initialization, after CNAME and res in textual order. All code reaches these
	 * entries only by position, so inserting or removing one shifts every later key, default and
	 * resource name.
	 */
	private final static String[] strings = new String[] {
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")), //$NON-NLS-1$
			decrypt(toCharBuffer("")) //$NON-NLS-1$
	};
}

/**
 * Forwards OK clicks to jButtonOK_actionPerformed on the dialog passed to its constructor.
 */
class JDialogTraceSettings_jButtonOK_actionAdapter implements ActionListener
{
	private JDialogTraceSettings adaptee;

	JDialogTraceSettings_jButtonOK_actionAdapter(JDialogTraceSettings adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.jButtonOK_actionPerformed(e);
	}
}

/**
 * Forwards Cancel clicks to jButtonCancel_actionPerformed, which only disposes the dialog.
 */
class JDialogTraceSettings_jButtonCancel_actionAdapter implements ActionListener
{
	private JDialogTraceSettings adaptee;

	JDialogTraceSettings_jButtonCancel_actionAdapter(JDialogTraceSettings adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.jButtonCancel_actionPerformed(e);
	}
}

/**
 * Forwards Time check-box events to a handler whose body is empty.
 */
class JDialogTraceSettings_jCheckBoxTime_actionAdapter implements ActionListener
{
	private JDialogTraceSettings adaptee;

	JDialogTraceSettings_jCheckBoxTime_actionAdapter(JDialogTraceSettings adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.jCheckBoxTime_actionPerformed(e);
	}
}

/**
 * Forwards combo-box selection events to a handler whose body is empty.
 */
class JDialogTraceSettings_jComboBoxFilter_actionAdapter implements ActionListener
{
	private JDialogTraceSettings adaptee;

	JDialogTraceSettings_jComboBoxFilter_actionAdapter(JDialogTraceSettings adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.jComboBoxFilter_actionPerformed(e);
	}
}
