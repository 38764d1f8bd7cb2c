/*
 * Message dialog whose message is rendered as Eclipse Forms markup, so hyperlinks in it can be
 * clicked and open in a browser. openDialog builds and opens it on the display thread from any
 * thread and blocks until it closes. createMessageArea replaces the plain label with a FormText,
 * and close disposes that widget and its toolkit.
 */
package org.welrano.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This sub class of MessageDialog allows to display text containing hyper links.
 */
public class FormMessageDialog extends MessageDialog implements IHyperlinkListener {
    
    /**
     * Opens the message dialog on the display thread and waits for it to close.
     * @return the result of the dialog.
     */
    public static int openDialog(final int kind, final String title, final String message, final String[] buttonLabels, final int defaultButton)
            throws InterruptedException, ExecutionException {
        
        // The dialog runs inside a FutureTask so that its button index, or any exception it
        // throws, reaches the calling thread.
        FutureTask<Integer> myTask = new FutureTask<Integer>(new Callable<Integer>() {
            public Integer call() throws Exception {
                int buttonPressed = new FormMessageDialog(SWTUtilities.getActiveShell(), title, null, message, kind, buttonLabels, defaultButton).open();
                return buttonPressed;
            }});
    
        // syncExec blocks until the task has run on the UI thread, so get returns at once with the
        // index or throws ExecutionException.
        Display.getDefault().syncExec(myTask);
        
        return myTask.get();
    }
    
    
    private FormToolkit toolkit;
    private FormText formText;

    public FormMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
            int defaultIndex) {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
    }

    @Override
    protected Control createMessageArea(Composite composite) {
        // Wrapping in a form element makes the message FormText markup, so it must be well-formed
        // for FormText to parse.
        String html = "<form>" + message + "</form>";
        message = null; // this prevents the super method from creating the original label
        
        super.createMessageArea(composite);

        toolkit = new FormToolkit(composite.getDisplay());
        formText = toolkit.createFormText(composite, true);
        formText.setBackground(composite.getBackground());
        // Tags in the text are parsed, but plain URLs are not turned into links automatically.
        formText.setText(html, true, false);
        formText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        formText.addHyperlinkListener(this);
        
        return composite;
    }
    
    @Override
    public boolean close() {
        boolean closed = super.close();
        // Both widgets were created by this dialog in createMessageArea, so they are disposed once
        // the shell has closed.
        formText.dispose();
        toolkit.dispose();
        return closed;
    }

    @Override
    public void linkEntered(HyperlinkEvent e) {
    }

    @Override
    public void linkExited(HyperlinkEvent e) {
    }

    @Override
    public void linkActivated(HyperlinkEvent e) {
        // A link without an href does nothing.
        if (e.getHref() != null) {
            WorkbenchUtilities.openBrowser(e.getHref().toString());
        }
    }
}
