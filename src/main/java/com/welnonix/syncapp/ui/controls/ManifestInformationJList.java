/*
 * Shows ManifestInformation items in a single-selection list with an icon per item kind, and runs
 * an item's click or double-click action when its row is pressed. Both mouse listeners turn a
 * point into a row through getItemForClickedLocation, which returns null when the point falls
 * outside that row's vertical bounds. The motion listener shows a hand cursor over rows that have
 * either action. The press listener keeps, per row, the time of the last single click to tell a
 * double click from a single one.
 */
package com.welnonix.syncapp.ui.controls;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.manifest.information.ManifestError;
import com.welnonix.syncapp.manifest.information.ManifestInformation;
import com.welnonix.syncapp.manifest.information.ManifestWarning;
import com.welnonix.syncapp.strings.Localizer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
* An extension of JList class to enable the use of ManifestInformation items
*
*/
public class ManifestInformationJList extends JList<ManifestInformation> {

	/**
	 * Serial ID ensures serialized objects don't blow up decoding if the file changes. 
	 */
	private static final long serialVersionUID = 2761262722479559628L;
	
	/**
	 * Class logger
	 */
	protected Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Initialize the JList extension
	 */
	public ManifestInformationJList() {
		super();
				
		// The renderer hands back one shared label that is reset for each row, so every property
		// it sets must be set again on every call.
		setCellRenderer(new InfoCellRenderer());
		
		addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent event) {
				updateCursor(event);
			}

			@Override
			public void mouseMoved(MouseEvent event) {
				updateCursor(event);
			}
			
			private void updateCursor(MouseEvent event) {
				Point clicked = event.getPoint();
				// locationToIndex gives the nearest row, or -1 for an empty list, so the bounds
				// check in getItemForClickedLocation decides whether the pointer is really on a
				// row.
				int item = ManifestInformationJList.this.locationToIndex(clicked);
				ManifestInformation info = getItemForClickedLocation(clicked, item);
				if (info == null) {
					ManifestInformationJList.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				} else if (info.hasClickAction() || info.hasDoubleClickAction()) {
					ManifestInformationJList.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					ManifestInformationJList.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
			
		});
		
		addMouseListener(new MouseAdapter() {
			
			// Maps a row index to the time of its last single click; a double click removes the
			// entry, so a third quick press counts as a single click again.
			HashMap<Integer, LocalDateTime> clicks = new HashMap<Integer, LocalDateTime>();
			
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					Point clicked = e.getPoint();
					int item = ManifestInformationJList.this.locationToIndex(clicked);
					ManifestInformation info = getItemForClickedLocation(clicked, item);
					if (info == null) { 
						// A press on empty space below the rows clears the selection and runs no
						// action.
						ManifestInformationJList.this.clearSelection();
						return;
					}
					LocalDateTime now = LocalDateTime.now();
					if (!clicks.containsKey(item)) { 
						clicks.put(item, now);
					}
					// The test passes when the stored time plus the threshold is not before now.
					// For example, with a 500 ms threshold, a press 300 ms after the stored one
					// gives -300 + 500 = 200 ms, a double click, while 700 ms gives -200 ms, a
					// single click.
					LocalDateTime last = clicks.get(item);
					// A first click on an item stores the same instance, so it is never taken as a double click
					if ((last != now) && (!Duration.between(LocalDateTime.now(), last).plusMillis(Globals.DOUBLE_CLICK_THRESHOLD).isNegative())) {
						logger.info(String.format("Manifest Information list, double click %d / %s", item, info));
						clicks.remove(item);
						if (info.hasDoubleClickAction()) info.doDoubleClickAction();
					} else {
						logger.info(String.format("Manifest Information list, single click %d / %s", item, info));
						// Each single click restarts the row's window, so only the gap since the
						// latest press counts.
						clicks.put(item, LocalDateTime.now());
						if (info.hasClickAction()) info.doClickAction();
					}
				}
			}
		});
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
	} // ManifestInformationJList constructor
	
	/**
	 * Test a point and index item to see that the index item close to the point. If so, return that item.
	 * 
	 * @param clicked
	 * @param item
	 * @return
	 */
	private ManifestInformation getItemForClickedLocation(Point clicked, int item) {
		// -1 from locationToIndex means the list is empty.
		if (item < 0) return null;
		Rectangle itemRect = this.getCellBounds(item, item);
		double itemYtop = itemRect.getY();
		double itemYbottom = itemYtop + itemRect.getHeight();
		double clickedY = clicked.getY();
		// Both edges are inclusive, so a point on the line between two rows stays with the row
		// locationToIndex chose.
		if ((clickedY < itemYtop) || (clickedY > itemYbottom)) return null;
		if (item > getModel().getSize()) return null;
		return getModel().getElementAt(item);
	}
	
	/**
	 * Renderer for information items assigned to the Manifest Information panel
	 * 
	 */
	protected class InfoCellRenderer extends JLabel implements ListCellRenderer<ManifestInformation> {
		
		/**
		 * Icons load once per renderer from resources beside Globals, and the constructor makes
		 * one renderer per list.
		 */
		private ImageIcon errorIcon = new ImageIcon(Globals.class.getResource("assets/icon_error_32.png"));
		private ImageIcon alertIcon = new ImageIcon(Globals.class.getResource("assets/icon_alert_32.png"));
		private ImageIcon infoIcon = new ImageIcon(Globals.class.getResource("assets/icon_info_32.png"));
		
		
		@Override
		public Component getListCellRendererComponent(JList<? extends ManifestInformation> list, ManifestInformation value, int index, boolean isSelected, boolean cellHasFocus) {
			setText(value.getMessage());
		    setEnabled(list.isEnabled());
		    setOpaque(true);
		    if (isSelected) {
				this.setBackground(list.getSelectionBackground());
				this.setForeground(list.getSelectionForeground());
		    } else {
		    	this.setBackground(list.getBackground());
		    	this.setForeground(list.getForeground());
		    }
			// A row without a help link clears the tooltip an earlier row left.
			this.setToolTipText(value.hasHelpUrl() ? String.format(Localizer.getString(Localizer.StringResourceId.ManifestInformationToolTip), value.getHelpUrl()) : null);
			// ManifestError is checked before ManifestWarning, and any other type gets the info
			// icon.
			if (value instanceof ManifestError) {
				this.setIcon(errorIcon);
			} else if (value instanceof ManifestWarning) {
				this.setIcon(alertIcon);
			} else {
				this.setIcon(infoIcon);
			}
		    return this;
		} // getListCellRendererComponent method
		
	} // InfoCellRenderer class
	
}
