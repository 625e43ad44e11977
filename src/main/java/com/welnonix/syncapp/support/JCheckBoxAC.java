/*
 * A Swing check box that can carry an AiTunesPlaylist alongside its usual state, so each ticked
 * box can be mapped back to its playlist. The constructors mirror JCheckBox's. Each variant that
 * takes a playlist stores it and then sets the label to the playlist's toString(), replacing any
 * text given to it or supplied by an Action.
 */
package com.welnonix.syncapp.support;

import com.welnonix.syncapp.syncables.AiTunesPlaylist;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

public class JCheckBoxAC extends JCheckBox {
	private static final long serialVersionUID = 6861870041976440660L;
	
	/**
	 * Stays null unless a playlist constructor or setPlaylist assigns it; getPlaylist returns
	 * whatever was stored.
	 */
	private AiTunesPlaylist playlist;

	public JCheckBoxAC() {
	}

	/**
	 * The playlist must not be null: its toString() call would throw a NullPointerException, and
	 * the same holds for every playlist constructor below.
	 */
	public JCheckBoxAC(AiTunesPlaylist playlist) {
		setPlaylist(playlist);
		setText( playlist.toString() );
	}

	public JCheckBoxAC(Icon icon) {
		super(icon);
	}

	public JCheckBoxAC(Icon icon, AiTunesPlaylist playlist) {
		super(icon);
		setPlaylist(playlist);
		
		setText( playlist.toString() );
	}

	public JCheckBoxAC(String text) {
		super(text);
	}

	public JCheckBoxAC(String text, AiTunesPlaylist playlist) {
		super(playlist.toString());
		setPlaylist(playlist);
		
		setText( playlist.toString() );
	}

	public JCheckBoxAC(Action a) {
		super(a);
	}
	
	/**
	 * setText runs after super(a), so the playlist name replaces the label the Action supplied.
	 */
	public JCheckBoxAC(Action a, AiTunesPlaylist playlist) {
		super(a);
		setPlaylist(playlist);
		
		setText( playlist.toString() );
	}

	public JCheckBoxAC(Icon icon, boolean selected) {
		super(icon, selected);
	}
	
	public JCheckBoxAC(Icon icon, boolean selected, AiTunesPlaylist playlist) {
		super(icon, selected);
		setPlaylist(playlist);
		
		setText( playlist.toString() );
	}

	public JCheckBoxAC(String text, boolean selected) {
		super(text, selected);
	}
	
	public JCheckBoxAC(String text, boolean selected, AiTunesPlaylist playlist) {
		super(text, selected);
		setPlaylist(playlist);
		
		setText( playlist.toString() );
	}

	public JCheckBoxAC(String text, Icon icon) {
		super(text,icon);
	}
	
	public JCheckBoxAC(String text, Icon icon, AiTunesPlaylist playlist) {
		super(text, icon);
		setPlaylist(playlist);
		
		setText( playlist.toString() );
	}

	public JCheckBoxAC(String text, Icon icon, boolean selected) {
		super(text, icon, selected);
	}
	
	public JCheckBoxAC(String text, Icon icon, boolean selected, AiTunesPlaylist playlist) {
		super(text, icon, selected);
		setPlaylist(playlist);
		
		setText( playlist.toString() );
	}

	public AiTunesPlaylist getPlaylist() {
		return playlist;
	}

	/**
	 * Changes only the stored playlist; the visible label keeps whatever text it already had.
	 */
	public void setPlaylist(AiTunesPlaylist playlist) {
		this.playlist = playlist;
	}

}
