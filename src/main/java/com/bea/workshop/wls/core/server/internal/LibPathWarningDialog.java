/*
 * A MessageDialog with an extra check box; the box's state is copied into a public field as the
 * user toggles it, so the caller reads the field after the dialog closes to decide whether to warn
 * again.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The warning that a web module's libraries are missing from its build path, with a check box
 * that turns the warning off.
 */
public class LibPathWarningDialog extends MessageDialog
{
	/**
	 * Whether the user checked "Do not show this warning again".
	 */
	public boolean dontShowWarning;

	/**
	 * All arguments go to MessageDialog unchanged; the check box is added only when the dialog
	 * creates its custom area.
	 */
	public LibPathWarningDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
			String dialogMessage, int dialogImageType, String[] dialogButtonLabels, int defaultIndex)
	{
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels,
				defaultIndex);
	}

	@Override
	protected Control createCustomArea(Composite parent)
	{
		final Button check = new Button(parent, SWT.CHECK);
		check.setText(CorePlugin.getString("msgWarnDontShowAgain"));
		check.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Updated on every toggle, so after the dialog closes the field matches the box's
				// last state; it stays false if the box is never touched.
				dontShowWarning = check.getSelection();
			}
		});
		return check;
	}
}
