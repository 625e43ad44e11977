/*
 * Wraps a JDialog that is created hidden, modal, fixed-size and centred on the parent frame, and
 * whose close button does nothing, so here it is hidden only by dispose. Subclasses add their
 * components through addComponentToDialog from build, and show displays the dialog. Because the
 * dialog is modal, show blocks until the dialog is hidden. Each instance gets a random UUID, and
 * showOnAdd is only stored for callers to read.
 */
package com.welnonix.syncapp.support;

import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

public abstract class ADialog {

    private JDialog dialog;
    private boolean showOnAdd;
    private final UUID id = UUID.randomUUID();
    
    public ADialog(JFrame parent, int width, int height, boolean showOnAdd) {
        dialog = new JDialog(parent);
        // Keep dialog hidden until shown
        dialog.setVisible(false);
        dialog.setSize(width, height);
        // Set Dialog Modal
        dialog.setModal(true);
        // Set Dialog Resizable
        dialog.setResizable(false);
        // Set Default Close Operation
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Set Layout
        dialog.getContentPane().setLayout(null);
        // Center dialog over frame
        dialog.setLocationRelativeTo(parent);
        this.showOnAdd = showOnAdd;
    }
    
    public void dispose() {
        dialog.setVisible(false);
        dialog.removeAll();
        dialog.dispose();
    }
    
    public void show() {
        dialog.setVisible(true);
    }
    
    public boolean shouldShowOnAdd() {
        return showOnAdd;
    }
    
    /**
     * The content pane has a null layout, so a component must have its bounds set before it is
     * added, or it stays zero-sized and unseen.
     */
    public void addComponentToDialog(JComponent field) {
        dialog.getContentPane().add(field);
    }
    
    public UUID getId() {
        return id;
    }
    
    public abstract void build();
    
}
