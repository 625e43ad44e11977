package com.welnonix.syncapp.ui.controls;

import com.welnonix.syncapp.syncables.AiTunesPlaylist;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * JCheckBox extension to add an AiTunes Playlist object for tracking what Playlist the check box
 * represents. 
 * 
 *
 */
public class JCheckBoxAC extends JCheckBox {
	
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 6861870041976440660L;
	
	/**
	 * Object member items
	 */
	private AiTunesPlaylist playlist;
	
	// ------------------------------------------------------------------------

	// Extend all the constructors

	/**
	 * Default Constructor
	 */
	public JCheckBoxAC() {
		super();
	}

	/**
	 * Extended Constructor
	 * @param playlist
	 */
	public JCheckBoxAC(AiTunesPlaylist playlist) {
		// The playlist constructors call toString on it, so a null playlist throws; the
		// non-playlist forms leave the playlist null.
		super();
		setPlaylist(playlist);
		this.setText(playlist.toString());
	}

	/**
	 * Extended Constructor
	 * @param icon
	 */
	public JCheckBoxAC(Icon icon) {
		super(icon);
	}
	
	/**
	 * Extended Constructor
	 * @param icon
	 * @param playlist
	 */
	public JCheckBoxAC(Icon icon, AiTunesPlaylist playlist) {
		super(icon);
		setPlaylist(playlist);
		this.setText(playlist.toString());
	}

	/**
	 * Extended Constructor
	 * @param text
	 */
	public JCheckBoxAC(String text) {
		super(text);
	}
	
	/**
	 * Extended Constructor
	 * @param text
	 * @param playlist
	 */
	public JCheckBoxAC(String text, AiTunesPlaylist playlist) {
		// The text argument is ignored; the label always comes from the playlist.
		super(playlist.toString());
		setPlaylist(playlist);
		this.setText(playlist.toString());
	}

	/**
	 * Extended Constructor
	 * @param a
	 */
	public JCheckBoxAC(Action a) {
		super(a);
	}
	
	/**
	 * Extended Constructor
	 * @param a
	 * @param playlist
	 */
	public JCheckBoxAC(Action a, AiTunesPlaylist playlist) {
		// An Action may set its own text, but setText below overwrites it with the playlist name.
		super(a);
		setPlaylist(playlist);
		this.setText(playlist.toString());
	}

	/**
	 * Extended Constructor
	 * @param icon
	 * @param selected
	 */
	public JCheckBoxAC(Icon icon, boolean selected) {
		super(icon, selected);
	}
	
	/**
	 * Extended Constructor
	 * @param icon
	 * @param selected
	 * @param playlist
	 */
	public JCheckBoxAC(Icon icon, boolean selected, AiTunesPlaylist playlist) {
		super(icon, selected);
		setPlaylist(playlist);
		this.setText(playlist.toString());
	}

	/**
	 * Extended Constructor
	 * @param text
	 * @param selected
	 */
	public JCheckBoxAC(String text, boolean selected) {
		super(text, selected);
	}
	

	/**
	 * Extended Constructor
	 * @param text
	 * @param selected
	 * @param playlist
	 */
	public JCheckBoxAC(String text, boolean selected, AiTunesPlaylist playlist) {
		// The given text is replaced right after by the playlist name.
		super(text, selected);
		setPlaylist(playlist);
		this.setText(playlist.toString());
	}
	
	/**
	 * Extended Constructor
	 * @param text
	 * @param icon
	 */
	public JCheckBoxAC(String text, Icon icon) {
		super(text, icon);
	}
	
	/**
	 * Extended Constructor
	 * @param text
	 * @param icon
	 * @param playlist
	 */
	public JCheckBoxAC(String text, Icon icon, AiTunesPlaylist playlist) {
		super(text, icon);
		setPlaylist(playlist);
		this.setText(playlist.toString());
	}

	/**
	 * Extended Constructor
	 * @param text
	 * @param icon
	 * @param selected
	 */
	public JCheckBoxAC(String text, Icon icon, boolean selected) {
		super(text, icon, selected);
	}
	
	/**
	 * Extended Constructor
	 * @param text
	 * @param icon
	 * @param selected
	 * @param playlist
	 */
	public JCheckBoxAC(String text, Icon icon, boolean selected, AiTunesPlaylist playlist) {
		super(text, icon, selected);
		setPlaylist(playlist);
		this.setText(playlist.toString());
	}

	// ------------------------------------------------------------------------
	
	/**
	 * Getter
	 * @return the playlist
	 */
	public AiTunesPlaylist getPlaylist() {
		return playlist;
	}

	/**
	 * Setter
	 * @param playlist the playlist to set
	 */
	public void setPlaylist(AiTunesPlaylist playlist) {
		// Setting a playlist here does not refresh the label set at construction.
		this.playlist = playlist;
	}
	
}
