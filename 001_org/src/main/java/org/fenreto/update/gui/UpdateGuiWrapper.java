/*
 * Bridges the update manager's UIInterface calls to an UpdateGui window that is created only when
 * needed. setIcon, setText and setProgress pass each value to the manager's optional callback
 * handler and also store it in a field, while setCancelText only stores it. A window built later
 * by getGui therefore starts with the latest progress, text, cancel label and icon. Creating the
 * window, showing or hiding it and changing its z-order run on the Swing event thread through
 * EDTHelper and EDTRunner. Hiding disposes the window and drops the reference, so the next show
 * builds a new one. startPoll and stopPoll drive a one-second Swing timer that calls the supplied
 * callback.
 */
package org.fenreto.update.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.Timer;

import org.jalvirix.swing.action.BasicAction;
import org.jalvirix.utils.swing.EDTHelper;
import org.jalvirix.utils.swing.EDTRunner;
import org.jalvirix.utils.swing.dialog.AbstractDialog;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.windowmanager.WindowManager;
import org.fenreto.update.UIInterface;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.UpdateCallbackInterface;

public class UpdateGuiWrapper implements UIInterface {
    private UpdateManager              manager;
    private Timer                      pollTimer;
    private double                     progress;
    private String                     text;
    private ImageIcon		          icon;

    public UpdateGuiWrapper(final UpdateManager updateManager) {
        this.manager = updateManager;

    }

    @Override
    public void startPoll(final PollCallback pollCallback) {
    	// A javax.swing.Timer fires on the event thread, so the callback runs there every 1000 ms
    	// until stopPoll is called.
    	pollTimer = new Timer(1000, new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				pollCallback.run();
			}
		});
    	pollTimer.setRepeats(true);
    	pollTimer.start();
    }

    @Override
    public void stopPoll() {
        if (pollTimer != null) {
        	pollTimer.stop();
        }
        // Clearing the reference makes stopPoll harmless when called again or before any
        // startPoll.
        pollTimer = null;

    }

    @Override
    public void setIcon(ImageIcon icon) {
        // The handler is told about the icon even when no window exists; getGui applies the stored
        // icon to a window it builds later.
        if (manager.getHandler() != null) {
            manager.getHandler().updateGuiIcon(icon);
        }
        this.icon = icon;
        if (this.gui == null) {
            return;
        }
        getGui().setIcon(icon);

    }

    @Override
    public void setText(String text) {
        UpdateCallbackInterface handler = this.manager.getHandler();
        if (handler != null) {
            handler.updateGuiText(text);
        }
        this.text = text;
        // The method checks the field instead of calling getGui, so a text update never creates
        // the window as a side effect.
        if (this.gui == null) {
            return;
        }
        getGui().setText(text);
    }

    @Override
    public void setProgress(double value) {

        if (this.manager.getHandler() != null) {
            this.manager.getHandler().updateGuiProgress(value);
        }

        this.progress = value;
        if (this.gui == null) {
            return;
        }
        this.getGui().setProgress(value);

    }

    @Override
    public void onHead() {
        // At the end of the update the cancel button becomes a close button and the bar is set to
        // 100; setProgress also passes that value on to the handler.
        setCancelText(T.T.literally_close());
        setProgress(100);

    }

    @Override
    public boolean isVisible() {
        // Blocks until the event thread answers; a missing window counts as hidden and is not
        // created.
        return new EDTHelper<Boolean>() {

            @Override
            public Boolean edtRun() {
                if (UpdateGuiWrapper.this.gui == null) {
                    return false;
                }

                return getGui().isVisible();
            }
        }.getReturnValue();
    }

    /**
     * Guards the one-time look-and-feel setup in getGui.
     */
    private boolean   init = false;
    private UpdateGui gui;
    /**
     * Stored so that a newly built window gets the current label.
     */
    private String    cancelText;
    /**
     * Time in milliseconds of the last change from hidden to shown.
     */
    protected long    visibleTime;

    @Override
    public void setVisible(final boolean visible) {
        new EDTRunner() {

            @Override
            protected void runInEDT() {

                // Hiding with no window does nothing, so getGui below never builds a window only
                // to hide it.
                if (!visible && gui == null) {
                    return;
                }
                // On the first show, getGui creates the window here; the timestamp is taken only
                // when the window goes from hidden to shown.
                if (visible && !UpdateGuiWrapper.this.getGui().isVisible()) {
                    visibleTime = System.currentTimeMillis();
                }
                if (!visible) {
                    // Progress is reset before hiding, so the next window, built from the stored
                    // value, starts at 0.
                    setProgress(0);
                }
                // The update window becomes the default parent for other dialogs only when none is
                // set. On hide it gives up that role, but only if it still holds it.
                if (AbstractDialog.getDefaultRoot() == null) {
                    AbstractDialog.setDefaultRoot(getGui());
                }
                WindowManager.getInstance().setVisible(getGui(), visible, WindowManager.FrameState.TO_FRONT_FOCUSED);

                if (!visible) {
                    if (AbstractDialog.getDefaultRoot() == gui) {
                        AbstractDialog.setDefaultRoot(null);
                    }
                    // Disposing the window and nulling the field means every show after a hide
                    // builds a new UpdateGui.
                    gui.dispose();
                    gui = null;
                }
            }
        }.getReturnValue();
    }

    private UpdateGui getGui() {
        if (gui != null) {
            return gui;
        } else {
            // The look and feel is set up once, before the first window is constructed.
            if (!this.init) {
                Dialog.getInstance().initLaf();
                this.init = true;
            }
            final EDTHelper<UpdateGui> helper = new EDTHelper<UpdateGui>() {
                @Override
                public UpdateGui edtRun() {
                    // Checked again inside the event-thread task, because another call may have
                    // built the window while this one was waiting.
                    if (gui != null) {
                        return gui;
                    } else {

                        // The cancel action hands control back to the manager. The new window is
                        // filled from the stored fields before it is assigned to gui.
                        final UpdateGui newGui = new UpdateGui(manager, new BasicAction() {

                            @Override
                            public void actionPerformed(final ActionEvent e) {
                                manager.onCanceledByUser();
                            }
                        });
                        newGui.setAlwaysOnTop(manager.getSettings().isUpdateGuiAlwaysOnTop());
                        newGui.setProgress(progress);
                        newGui.setText(text);
                        newGui.setCancelText(cancelText);
                        newGui.setIcon(icon);
                        UpdateGuiWrapper.this.gui = newGui;

                        return gui;
                    }
                }
            };
            return helper.getReturnValue();
        }
    }

    @Override
    public void setCancelText(final String label) {
        // The label is stored even with no window, so getGui can apply it later; unlike the other
        // setters, it is not sent to the handler.
        cancelText = label;
        if (gui != null) {
            gui.setCancelText(cancelText);
        }
    }

	@Override
	public void toFront() {
		new EDTRunner() {

            @Override
            protected void runInEDT() {

               // Only raises an existing window; none is created.
               if (gui != null) {
            	   WindowManager.getInstance().setZState(gui, WindowManager.FrameState.TO_FRONT);
               }
            }};
	}

	@Override
	public void setExtendedState(final int state) {
		new EDTRunner() {

            @Override
            protected void runInEDT() {

               // The int state is converted through WindowExtendedState.get before it reaches the
               // window manager; without a window nothing happens.
               if (gui != null) {
            	   WindowManager.getInstance().setExtendedState(gui, WindowManager.WindowExtendedState.get(state));
               }
            }};
	}

	@Override
	public Window getWindow() {
		// Returns null while no window exists, without creating one.
		if(gui==null){
			return null;
		}
		return gui;
	}

}
