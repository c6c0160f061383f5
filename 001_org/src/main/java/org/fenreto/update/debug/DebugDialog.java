/*
 * Builds a debug form of four number spinners. Two hold the target revisions for the application
 * and the updater and start at -1. The other two hold the installed revisions and are prefilled
 * from what the two clients read. Callers show the dialog, then read the four getters. Each
 * spinner accepts -1 up to Integer.MAX_VALUE in steps of 1.
 */
package org.fenreto.update.debug;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.jalvirix.utils.swing.dialog.AbstractDialog;
import org.fenreto.update.JDUpdateClient;
import org.fenreto.update.SelfUpdateClient;
import org.fenreto.update.UpdateManager;

/**
 * Debug mode: asks for the revisions to update to (-1: the head) and the installed revisions to start from, for the
 * application and the updater.
 */
public class DebugDialog extends AbstractDialog<Integer> {

    private final JSpinner jdDest;
    private final JSpinner jduDest;
    private final JSpinner jdReset;
    private final JSpinner jduReset;

    public DebugDialog(UpdateManager manager, JDUpdateClient client, SelfUpdateClient selfUpdateClient) {
        super(0, "FenreTo Updater Debug", null, null, null);
        jdDest = new JSpinner(new SpinnerNumberModel(-1, -1, Integer.MAX_VALUE, 1));
        jduDest = new JSpinner(new SpinnerNumberModel(-1, -1, Integer.MAX_VALUE, 1));
        // Prefilled with the revision the client reads at construction, so a field left unchanged
        // returns that value.
        jdReset = new JSpinner(new SpinnerNumberModel(client.readSuperRevision(), -1, Integer.MAX_VALUE, 1));
        jduReset = new JSpinner(new SpinnerNumberModel(selfUpdateClient.superReadRevision(), -1, Integer.MAX_VALUE, 1));
    }

    @Override
    protected JComponent layoutDialogContent() {
        // Four rows of a label and its spinner, with 5-pixel gaps between cells.
        JPanel p = new JPanel(new GridLayout(4, 2, 5, 5));
        p.add(new JLabel("Application: update to revision"));
        p.add(jdDest);
        p.add(new JLabel("Updater: update to revision"));
        p.add(jduDest);
        p.add(new JLabel("Application: installed revision"));
        p.add(jdReset);
        p.add(new JLabel("Updater: installed revision"));
        p.add(jduReset);
        return p;
    }

    /**
     * The spinner models hold Integer values, so the cast holds. The result is whatever the field
     * shows when this is called.
     */
    public int getJDDestRevision() {
        return (Integer) jdDest.getValue();
    }

    public int getJDUDestRevision() {
        return (Integer) jduDest.getValue();
    }

    public int getJDResetRevision() {
        return (Integer) jdReset.getValue();
    }

    public int getJDUResetRevision() {
        return (Integer) jduReset.getValue();
    }
}
