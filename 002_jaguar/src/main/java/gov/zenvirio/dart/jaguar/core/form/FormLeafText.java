/*
 * Builds one form row for a single model element and keeps related table values trimmed to their
 * length elements. The constructor fills shared base-class state such as toolkit, viewer, element
 * and level, then run() adds widgets left to right into the parent composite. Those widgets are a
 * marker or icon with an enable check box, the name as a label or hyperlink, the value text with a
 * browse button or entry counter, and the help button. It then adds a nested section for the
 * element's children when the active editor allows it. linkWithTable() hooks listeners onto the
 * value text that run() created.
 */
package gov.zenvirio.dart.jaguar.core.form;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.HelpButton;
import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.JaguarFormPage;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class FormLeafText extends FormTextBaseClass
{
	/**
	 * Composite that receives every widget of the row, in creation order, so the order of the
	 * calls in run() decides the cell order.
	 */
	private final Composite parent;
	/**
	 * Owner of the file dialog; when it is null, "_file" elements get a plain value text with no
	 * browse button.
	 */
	private final Shell shell;
	/**
	 * When true, the row shows a star marker instead of the icon and check box, and its name is a
	 * plain label rather than a hyperlink.
	 */
	private final boolean linkedWithTable;

	public FormLeafText(final ToolkitWrapper _toolkitWrapper, final Composite _body, Shell _shell, final ModelElement _element, TreeViewer _viewer,
			final boolean _linkedWithTable, int _level, int maxLevel, final IManagedForm form, ActionListener _elementAction)
	{
		super(_body);
		
		// The flag is set around run() so base-class handlers can tell widget setup apart from
		// user edits made after construction.
		stillInitializing = true;
		setToolkitWrapper(_toolkitWrapper).setViewer(_viewer).setMaxLevel(maxLevel).setMform(form);
		parent = _body;
		element = _element;
		elementAction = _elementAction;
		shell = _shell;
		linkedWithTable = _linkedWithTable;
		level = _level;
		run();
		
		stillInitializing = false;
	}

	/**
	 * Locks an existing optional check box so the element can no longer be switched off; rows
	 * without one are left as they are.
	 */
	public void customizeDisable()
	{
		isEventDispatchThread();
		
		if (enabledCheckBox != null)
		{
			enabledCheckBox.setEnabled(false);
			enabledCheckBox.setToolTipText("This is a required field and can not be disabled");
		}
	}

	public ModelElement getElement()
	{
		return element;
	}

	public Text getValueText()
	{
		return valueText;
	}

	/**
	 * Ties this value text to table rows: losing focus, pressing Enter, and the call itself each
	 * trim every element in varList to its length element, then refresh tableViewer.
	 */
	public void linkWithTable(final TableViewer tableViewer, final ArrayList<ModelElement> varList)
	{
		// The check box is locked first because the table rows depend on this element staying
		// enabled.
		customizeDisable();
		valueText.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				triggerUpdateTable(tableViewer, varList);
			}
		});
		valueText.addKeyListener(new KeyListener()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Enter is ignored for elements whose name contains "matrix", so in those rows
				// only focus loss triggers the trim.
				if(e.character == '\r' && !(element.getName().contains("matrix")))
				{
					triggerUpdateTable(tableViewer, varList);
				}
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
			}
		});
		// Runs once at link time so the table matches the current values before any edit.
		triggerUpdateTable(tableViewer, varList);

	}

	/**
	 * Each branch below fills the same number of cells: the star marker spans two cells in place
	 * of icon plus check box, and the value area spans three cells or two plus a browse button or
	 * counter.
	 */
	private void run()
	{
		isEventDispatchThread();

		final String tooltip = element.getAdvanedToolTip(false);

		if (linkedWithTable)
		{
			final Label linkedWithTableLabel = toolkitWrapper.createLabel(parent, " ");
			linkedWithTableLabel.setImage(JaguarPlugin.IMAGEREG.imageStar.getImage());
			linkedWithTableLabel.setToolTipText("\'" + element.getSmartDisplayName() + "' has been pulled down from a higher level for your convenience");
			TableWrapData td = new TableWrapData(TableWrapData.RIGHT);
			td.colspan = 2;
			setRowHeight(td);
			linkedWithTableLabel.setLayoutData(td);
		}
		else
		{
			if (element.getPointer() != null)
			{
				// Icon
				Label iconLabel = toolkitWrapper.createLabel(parent, " ");
				iconLabel.setImage(JaguarPlugin.IMAGEREG.imageLevel3_subSection.getImage());
				final TableWrapData td = new TableWrapData();
				setRowHeight(td);
				iconLabel.setLayoutData(td);
				iconLabel.setToolTipText("\'" + element.getSmartDisplayName() + "' contains additional settings.");
			}
			else
			{
				// Empty label for spacing
				Label emptyLabel = toolkitWrapper.createLabel(parent, " ");
				emptyLabel.setImage(null);
				final TableWrapData td = new TableWrapData();
				setRowHeight(td);
				emptyLabel.setLayoutData(td);
				emptyLabel.setToolTipText(tooltip);
			}

			if (element.isOptional())
			{
				// Only optional elements get a live check box; enabledCheckBox stays unset
				// otherwise, which the null checks in the listeners rely on.
				enabledCheckBox = toolkitWrapper.createButton(parent, "", SWT.CHECK);
				enabledCheckBox.setToolTipText("This is an optional field - select to enable/disable " + "\'" + element.getSmartDisplayName() + "'");

				enabledCheckBox.addSelectionListener(new SelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent event)
					{
						checkCalled();
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent event)
					{
					}
				});
				enabledCheckBox.setSelection(element.isInstance_enabled());
				// checkCalled also runs once here with the box set from the stored state, not only
				// on user clicks.
				checkCalled();
				TableWrapData td = new TableWrapData();
				setRowHeight(td);
				
				enabledCheckBox.setLayoutData(td);
				enabledCheckBox.setToolTipText("This is an optional field - select to enable/disable " + "\'" + element.getSmartDisplayName() + "'");
			}
			else
			{
				// This is a required field - set to always checked and disabled
				Button fakeCheckBox = toolkitWrapper.createButton(parent, "", SWT.CHECK);
				fakeCheckBox.setSelection(true);
				fakeCheckBox.setEnabled(false);
				fakeCheckBox.setToolTipText("This is a required element, and must be enabled");
				final TableWrapData td = new TableWrapData();
				setRowHeight(td);
				
				fakeCheckBox.setLayoutData(td);
				fakeCheckBox.setToolTipText(tooltip);
				// A required element is forced enabled in the model, and the tree is refreshed so
				// it shows the change; a null viewer just skips the refresh.
				if(!element.isInstance_enabled())
				{
					element.setInstance_enabled(true);
					if (viewer != null)
					{
						viewer.refresh();
					}
				}
			}
		}

		Label label = null;
		// Elements with a pointer get a linked name, except parent-variable elements below level
		// zero, which fall through to the plain clickable label.
		if (element.getPointer() != null && (!element.isParentVariables() || (level == 0)))
		{
			if (linkedWithTable)
			{
				final Label linkedWithTableLabel = toolkitWrapper.createLabel(parent, element.getSmartDisplayName(), SWT.NONE);
				final TableWrapData td = new TableWrapData();
				td.indent = 5;
				setRowHeight(td);
				linkedWithTableLabel.setLayoutData(td);
				linkedWithTableLabel.setToolTipText(tooltip);

				addNestedErrorDecoration(linkedWithTableLabel);
				// A linked row at level zero gets the decoration but no error-detection update.
				if(level != 0)
				{
					updateNestedErrorDetection(element);
				}
			}
			else
			{
				final Hyperlink link = toolkitWrapper.createHyperlink(parent, element.getSmartDisplayName(), SWT.NONE);

				addNestedErrorDecoration(link);
				updateNestedErrorDetection(element);
				
				link.setToolTipText("Click to view internal settings");
				final TableWrapData td = new TableWrapData();
				td.indent = 5;
				setRowHeight(td);
				link.setLayoutData(td);
				link.addHyperlinkListener(new HyperlinkAdapter()
				{
					@Override
					public void linkActivated(HyperlinkEvent event)
					{
						// An enabled element opens its settings: the last item of the tree
						// selection is expanded one level and revealed, then the element is
						// selected, so the viewer must hold a non-empty TreeSelection. A disabled
						// one is switched on instead.
						if(element.isInstance_enabled())
						{
							TreeSelection t = (TreeSelection)viewer.getSelection();
							viewer.expandToLevel(t.toArray()[t.size()-1], 1);
							viewer.reveal(t.toArray()[t.size()-1]);
							viewer.setSelection(new StructuredSelection(element),true);
							isEventDispatchThread();
						}
						else
						{
							isEventDispatchThread();
							enabledCheckBox.setSelection(true);
							checkCalled();
						}
					}
				});

			}
		}
		else
		{
			label = toolkitWrapper.createLabel(parent, element.getSmartDisplayName());
			label.setToolTipText(tooltip);
			final TableWrapData td = new TableWrapData();
			td.indent = 5;
			setRowHeight(td);
			label.setLayoutData(td);
			label.addMouseListener(new MouseListener()
			{
				@Override
				public void mouseDoubleClick(MouseEvent e)
				{
				}

				@Override
				public void mouseDown(MouseEvent e)
				{
				}

				// Clicking the name toggles the check box like a click on the box itself; rows
				// without the optional check box ignore the click.
				@Override
				public void mouseUp(MouseEvent e)
				{
					if (enabledCheckBox != null)
					{
						isEventDispatchThread();
						enabledCheckBox.setSelection(!enabledCheckBox.getSelection());
						checkCalled();
					}

				}

			});
		}

		// When an element action is present, elements that have an array-length element get an
		// empty three-cell spacer instead of a value text.
		if (element.isKindIntOrRealString() && (elementAction == null || element.getArrayLengthElement() == null))
		{
			setElement(element);
			createValueText();
			if (element.getName().endsWith("_file") && shell != null)
			{
				TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
				td.colspan = 2;
				setRowHeight(td);
				td.indent = 5;
				
				valueText.setLayoutData(td);

				browseButton = toolkitWrapper.createButton(parent, "Browse...", SWT.PUSH);
				browseButton.setToolTipText("Open a file browser to select file");
				// A disabled optional file element starts with its browse button off.
				if (element.isOptional() && !element.isInstance_enabled())
				{
					browseButton.setEnabled(false);
					isEventDispatchThread();
				}
				td = new TableWrapData(TableWrapData.LEFT);
				setRowHeight(td);
				browseButton.setLayoutData(td);
				browseButton.addSelectionListener(new SelectionListener()
				{
					@Override
					public void widgetSelected(SelectionEvent event)
					{
						FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
						fileDialog.setText("Open");
						fileDialog.setFilterPath("/");
						String selected = fileDialog.open();
						// null when the dialog was cancelled
						if (selected != null)
						{
							// Text.setText fires the text's modify listeners, so a picked path
							// goes through the same path as typing.
							valueText.setText(selected);
						}
						isEventDispatchThread();
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent event)
					{
					}
				});
			}
			else
			{
				TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
				td.indent = 5;
				setRowHeight(td);
				
				// Arrays take one cell less so the counter label fits in the same row.
				if(element.isKindArray())
				{
					td.colspan = 2;
				}
				else
				{
					td.colspan = 3;
				}
				// hacks to get a tall box... these should be min/max lines for
				// width/height
				if (element.getName().contains("matrix"))
				{
					td.heightHint = 100;
				}
				valueText.setLayoutData(td);
				if (element.isKindArray())
				{
					int size = 0;
					
					if(element.getInstance_value() != null)
					{
						// An empty stored value shows zero without counting; otherwise the count
						// comes from the text widget, as in sizeOfArray.
						size = element.getInstance_value().length() == 0 ? 0 : sizeOfArray();
					}

					final Label lengthTextDisplay = toolkitWrapper.createLabel(parent, "Counter: " + size);
					isEventDispatchThread();
					lengthTextDisplay.setEnabled(false);
					lengthTextDisplay.setForeground(lengthTextDisplay.getDisplay().getSystemColor(SWT.COLOR_GRAY));
					lengthTextDisplay.pack();
					valueText.addModifyListener(new ModifyListener()
					{
						@Override
						public void modifyText(ModifyEvent e)
						{
							isEventDispatchThread();
							// A disabled element always shows zero, matching what sizeOfArray
							// returns for it.
							if(!element.isInstance_enabled())
							{
								lengthTextDisplay.setText("Counter: " + 0);
							}
							else
							{
								lengthTextDisplay.setText("Counter: " + sizeOfArray());
							}
						}
					});
					TableWrapData td2 = new TableWrapData(TableWrapData.LEFT);
					setRowHeight(td2);
					lengthTextDisplay.setLayoutData(td2);
				}
			}
		}
		else
		{
			Label emptyLabel = toolkitWrapper.createLabel(parent, " ");
			final TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
			td.colspan = 3;
			setRowHeight(td);
			emptyLabel.setLayoutData(td);
		}

		Button helpButton = new HelpButton(element, toolkitWrapper, parent);
		TableWrapData td = (TableWrapData) helpButton.getLayoutData();
		setRowHeight(td);
		td.align = TableWrapData.RIGHT;
		helpButton.setLayoutData(td);
		
		// Any null in the active window, page or editor chain (as in the wizards, with no editor)
		// lands in the catch below, and the nested section is simply not rendered. A null met
		// later, while the nested section is built, is logged.
		IWorkbenchPart jagEditor = null;
		try
		{
			// Each link of this chain can be null, which lands in the catch below.
			jagEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getSite().getPart();
			
			if (canPushUpNextLevel(level) && jagEditor instanceof JaguarEditor)
			{
				IFormPage formPage = ((JaguarEditor) jagEditor).getActivePageInstance();
				
				if (formPage != null && formPage instanceof JaguarFormPage)
				{
					JaguarFormPage jagFormPage = (JaguarFormPage) formPage;
					
					// The nested section is built for non-parent-variable elements when the page
					// shows push-ups and the row is not linked, or for parent-variable elements at
					// level one or deeper, and only when the pointer has children.
					if (((!element.isParentVariables() && jagFormPage.getMasterDetailsPage().isDisplayPushUp() && !linkedWithTable) || (element.isParentVariables() && level >= 1)) && element.getPointer()  != null
							&& element.getPointer().getAllChildren().size() > 0)
					{
						initStackComposite(element, level);
						setInstance(((JaguarEditor) jagEditor).getInputDeckInstance());
						
						if(element.isInstance_enabled())
						{
							// Children are rendered one level deeper, and only for enabled
							// elements; a disabled element gets the container with nothing inside.
							contentRender(element, getExpandComposite(), level + 1, elementAction, false);
						}
						
						// Once the children are shown inline, nested errors no longer need to be
						// flagged on this row's name.
						removeNestedErrorDetection();
						setExpandVisible(element.isInstance_enabled(), !element.isInstance_enabled());
					}
				}
			}
		}
		catch(NullPointerException ex)
		{
			if (jagEditor != null)
			{
				JaguarPlugin.logError("Could not build the nested section of " + element.getSmartDisplayName(), ex);
			}
		}
	}
	
	/**
	 * Touches only rowspan, and only for elements whose name contains "matrix"; other cells keep
	 * what the caller set.
	 */
	private void setRowHeight(TableWrapData td)
	{
		if(element.getName().contains("matrix"))
		{
			td.rowspan = 1;
		}
	}

	/**
	 * Counts entries in the value text, returning zero for a disabled element or empty text.
	 * String kinds count numbers, words and quoted strings as StreamTokenizer reads them, so "'a'
	 * b 3" gives 3 and lone punctuation counts nothing. Other kinds count whitespace-separated
	 * items, so "1  2\n3" becomes "1 2 3" and gives 3.
	 */
	private int sizeOfArray()
	{
		int wordCounter = 0;
		if(element.isInstance_enabled())
		{
			if (element.isKindString())
			{
				StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(valueText.getText().trim()));
				try
				{
					while (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
					{
						if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
						{
							wordCounter++;
						}
						else if (tokenizer.ttype == StreamTokenizer.TT_WORD)
						{
							wordCounter++;
						}
						else if (tokenizer.ttype == StreamTokenizer.TT_EOL)
						{
							continue;
						}
						else if (tokenizer.ttype == '\'' || tokenizer.ttype == '\"')
						{
							wordCounter++;
						}
					}
					return wordCounter;
				}
				catch (IOException ex)
				{
					// On a read error the count reached so far is returned by the final statement.
					ex.printStackTrace();
				}
			}
			else
			{
				String tem = valueText.getText().trim();
				tem = tem.replaceAll("[\\s]+", " ");
				if (tem.length() > 0)
				{
					wordCounter = tem.split("\\s").length; 
				}
			}
		}
		return wordCounter;
	}

	/**
	 * Reloads the text from the model; setText fires modify listeners, so an array counter updates
	 * too.
	 */
	public void triggerUpdate()
	{
		isEventDispatchThread();

		valueText.setText(element.getInstance_value(true));
	}

	/**
	 * Rewrites each listed element that has a length element and a non-empty value so that it
	 * keeps at most that many entries, then refreshes the table even when the list is empty.
	 */
	private void triggerUpdateTable(TableViewer tableViewer, ArrayList<ModelElement> varList)
	{
		for (ModelElement e : varList)
		{
			StringBuilder sb = new StringBuilder();
			ModelElement alen = e.getArrayLengthElement();
			if (alen != null && e.getInstance_value() != null && e.getInstance_value().length() != 0)
			{
				int maxRows = Integer.MAX_VALUE;
				try
				{
					String val = alen.getInstance_value();
					// A length element with no value leaves the entry untouched.
					if (val == null)
					{
						continue;
					}
					maxRows = Integer.parseInt(val);
				}
				catch (NumberFormatException nfe)
				{
					// An unparsable length is logged, and continue skips the write below, so the
					// stored value stays as it was.
					JaguarPlugin.logError("Could not parse alen value correctly for " + e.getSmartDisplayName(), nfe);
					sb.append(e.getInstance_value());
					continue;
				}
				if (!e.isKindString())
				{
					// Entries are split on any run of whitespace, as the counter counts them. For
					// "1 2\n3 4" with length 2 this gives "1 2"; a length above the count keeps
					// everything, and zero or a negative length empties the value.
					String[] instanceValueSplit = e.getInstance_value().trim().split("\\s+");
					int setLength = maxRows > instanceValueSplit.length ? instanceValueSplit.length : maxRows;
					for (int k = 0; k < setLength; k++)
					{
						if (k > 0)
						{
							sb.append(" ");
						}
						sb.append(instanceValueSplit[k]);
					}
				}
				else
				{
					StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(e.getInstance_value()));
					// An unquoted number is kept as it was typed.
					ModelElement.readNumbersAsWords(tokenizer);
					try
					{
						int counter = 0;
						// The token read when the limit is reached is consumed and dropped. Every
						// token counts toward maxRows and is kept, followed by a space, any other
						// character as itself. "'a' 'b' 'c'" with length 2 gives "'a' 'b' ".
						while (tokenizer.nextToken() != StreamTokenizer.TT_EOF && counter++ < maxRows)
						{
							if (tokenizer.ttype == StreamTokenizer.TT_WORD)
							{
								sb.append(tokenizer.sval);
							}
							else if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
							{
							}
							else if (tokenizer.ttype == StreamTokenizer.TT_EOL)
							{
							}
							else if (tokenizer.ttype == '\'')
							{
								sb.append("'" + tokenizer.sval + "'");
							}
							else if (tokenizer.ttype == '\"')
							{
								sb.append("\"" + tokenizer.sval + "\"");
							}
							else if (tokenizer.ttype == '?')
							{
								sb.append("?");
							}
							else
							{
								sb.append((char) tokenizer.ttype);
							}
							sb.append(" ");
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				// The trimmed text replaces the stored value even when it ends up empty.
				e.setInstance_value(sb.toString());
			}
		}
		tableViewer.refresh();
	}
}
