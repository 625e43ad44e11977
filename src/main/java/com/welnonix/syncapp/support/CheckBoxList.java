/*
 * A JList whose entries are JCheckBoxAC objects, drawn as check boxes and toggled by mouse
 * presses. The renderer returns each model element itself, restyled with the list's colours, font
 * and enabled state. Every element must therefore be a JCheckBoxAC, or the cast throws.
 */
package com.welnonix.syncapp.support;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class CheckBoxList extends JList {

	private static final long serialVersionUID = 2761262722479559629L;
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	public CheckBoxList() {
		setCellRenderer(new CellRenderer());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (isEnabled()) {
					// locationToIndex returns -1 for an empty list, so that case is skipped, and the
					// last index for a press below the last row, which the row's bounds exclude.
					int index = locationToIndex(e.getPoint());
					if (index != -1 && getCellBounds(index, index).contains(e.getPoint())) {
						JCheckBoxAC checkbox = (JCheckBoxAC) getModel().getElementAt(index);
						// Flipping the model's checkbox changes what the renderer returns, but the
						// list is not told of the change, so repaint redraws it.
						checkbox.setSelected(!checkbox.isSelected());
						repaint();
					}
				}
			}
		});
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	protected class CellRenderer implements ListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JCheckBoxAC checkbox = (JCheckBoxAC) value;
			// isSelected and cellHasFocus are ignored, so list selection never changes how a row
			// looks; only the checkbox state does.
			checkbox.setBackground(getBackground());
			checkbox.setForeground(getForeground());
			checkbox.setEnabled(isEnabled());
			checkbox.setFont(getFont());
			checkbox.setFocusPainted(false);
			checkbox.setBorderPainted(false);
			checkbox.setBorder(noFocusBorder);
			return checkbox;
		}
	}
}
