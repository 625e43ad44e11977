package com.welnonix.syncapp.ui.controls;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * CheckBox List
 * 
 * An extension of JList class to enable the use of JCheckBoxAC items
 *
 */
public class CheckBoxList extends JList<JCheckBoxAC> {
	
	/**
	 * Serial ID ensures serialized objects don't blow up decoding if the file changes. 
	 */
	private static final long serialVersionUID = 2761262722479559629L;

	/** 
	 * A clear border for cell renderers.
	 */
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	
	/** 
	 * Constructor to handle setup 
	 */
	public CheckBoxList() {	
		super();
				
		setCellRenderer(new CellRenderer());

		// A press flips the checkbox itself, so the checked state lives in each JCheckBoxAC rather
		// than in the list's selection model.
		addMouseListener(new MouseAdapter() {
		      public void mousePressed(MouseEvent e) {
		        if (isEnabled()) {
	        	  int index = locationToIndex(e.getPoint());
		          // locationToIndex gives -1 only for an empty list, and the last index for a press
		          // below the last row, so the row's bounds must hold the point.
		          if (index != -1 && getCellBounds(index, index).contains(e.getPoint())) {
		        	JCheckBoxAC checkbox = (JCheckBoxAC) getModel().getElementAt(index);
		        	checkbox.setSelected(!checkbox.isSelected());
		            // The list paints a snapshot of each renderer component, so it must repaint to
		            // show the new checked state.
		            repaint();
		          }
		        }
		      }
		    });
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
	}
	
	/**
	 * Cell Renderer class, uses the JCheckBoxAC item itself to handle display
	 * 
	 */
	protected class CellRenderer implements ListCellRenderer {
		
		/**
		 * The item itself is returned as the renderer, so every element must be a JCheckBoxAC or
		 * the cast fails; the selection colors are never applied.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JCheckBoxAC checkbox = (JCheckBoxAC) value;		
		    checkbox.setBackground(getBackground());
		    checkbox.setForeground(getForeground());
		    checkbox.setEnabled(isEnabled());
		    checkbox.setFont(getFont());
		    checkbox.setFocusPainted(false);
		    checkbox.setBorderPainted(false);
		    checkbox.setBorder(noFocusBorder);
		    return checkbox;

		} // getListCellRendererComponent method
		
	} // CellRenderer class
	
}
