package gov.zenvirio.dart.jaguar.core.form;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * A text field whose drop-down is a table with columns. Callers fill getTable() with TableItems
 * (one text per column); the text shows the display column of the chosen row. Picking a row in
 * the drop-down sends widgetSelected, Enter in the text sends widgetDefaultSelected; select and
 * setText send nothing. With SWT.READ_ONLY the text cannot be typed in and a click opens the list.
 */
public class TableCombo extends Composite {

	Text text;
	Button arrow;
	Shell popup;
	Table table;
	Listener outsideClick;
	int visibleItemCount = 5;
	int displayColumnIndex = 0;

	public TableCombo(Composite parent, int style) {
		super(parent, style & (SWT.BORDER | SWT.FLAT));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		text = new Text(this, SWT.SINGLE | (style & SWT.READ_ONLY));
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		arrow = new Button(this, SWT.ARROW | SWT.DOWN | (style & SWT.FLAT));
		arrow.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));

		// The popup and its table exist from the start, since callers fill the table right away.
		popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new FillLayout());
		table = new Table(popup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);

		arrow.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				setTableVisible(!popup.isVisible());
			}
		});
		text.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
				if (isReadOnly())
					setTableVisible(!popup.isVisible());
			}
		});
		text.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e) {
				if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.F4) {
					e.doit = false;
					setTableVisible(true);
				}
			}
		});
		text.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				notifyListeners(SWT.DefaultSelection, new Event());
			}
		});

		// A click on a row, a double click or Enter picks it; Escape closes the list unchanged.
		table.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event e) {
				if (e.button == 1 && table.getItem(table.toControl(getDisplay().getCursorLocation())) != null)
					pick();
			}
		});
		table.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				pick();
			}
		});
		// Escape closes a child shell; keep the popup and only hide it.
		popup.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				e.doit = false;
				setTableVisible(false);
				text.setFocus();
			}
		});
		// Clicking outside closes the list; a click on the arrow (or the read-only text) toggles it
		// itself, so that case is left to their listeners.
		popup.addListener(SWT.Deactivate, new Listener() {
			public void handleEvent(Event e) {
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (isDisposed())
							return;
						Control c = getDisplay().getCursorControl();
						if (c == arrow || (c == text && isReadOnly()))
							return;
						setTableVisible(false);
					}
				});
			}
		});
		// Without a window manager no Deactivate comes, so a click elsewhere closes the list too.
		outsideClick = new Listener() {
			public void handleEvent(Event e) {
				if (e.widget instanceof Control) {
					Control c = (Control) e.widget;
					if (c.getShell() != popup && c != arrow && !(c == text && isReadOnly()))
						setTableVisible(false);
				}
			}
		};
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				getDisplay().removeFilter(SWT.MouseDown, outsideClick);
				if (!popup.isDisposed())
					popup.dispose();
			}
		});
	}

	boolean isReadOnly() {
		return (text.getStyle() & SWT.READ_ONLY) != 0;
	}

	private void pick() {
		int index = table.getSelectionIndex();
		setTableVisible(false);
		if (index < 0)
			return;
		select(index);
		text.setFocus();
		notifyListeners(SWT.Selection, new Event());
	}

	public void addSelectionListener(final SelectionListener listener) {
		Listener typedListener = new Listener() {
			public void handleEvent(Event e) {
				if (e.type == SWT.Selection)
					listener.widgetSelected(new SelectionEvent(e));
				else
					listener.widgetDefaultSelected(new SelectionEvent(e));
			}
		};
		addListener(SWT.Selection, typedListener);
		addListener(SWT.DefaultSelection, typedListener);
	}

	public void addKeyListener(KeyListener listener) {
		text.addKeyListener(listener);
	}

	public void addFocusListener(FocusListener listener) {
		text.addFocusListener(listener);
	}

	public void setToolTipText(String string) {
		super.setToolTipText(string);
		text.setToolTipText(string);
		arrow.setToolTipText(string);
	}

	public boolean setFocus() {
		return text.setFocus();
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		// Wide enough for the longest entry of the display column, not only the current text.
		if (wHint == SWT.DEFAULT) {
			GC gc = new GC(text);
			int width = 0;
			for (TableItem item : table.getItems())
				width = Math.max(width, gc.textExtent(item.getText(displayColumnIndex)).x);
			gc.dispose();
			int extra = size.x - text.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
			size.x = Math.max(size.x, text.computeSize(width, SWT.DEFAULT).x + extra);
		}
		return size;
	}

	/**
	 * One column per name; the header shows the names when setShowTableHeader(true).
	 */
	public void defineColumns(String[] columnNames) {
		for (TableColumn column : table.getColumns())
			column.dispose();
		for (String name : columnNames) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(name);
		}
	}

	public void setDisplayColumnIndex(int index) {
		displayColumnIndex = index;
	}

	public void setShowTableHeader(boolean show) {
		table.setHeaderVisible(show);
	}

	public void setVisibleItemCount(int count) {
		visibleItemCount = count;
	}

	public Table getTable() {
		return table;
	}

	public int getItemCount() {
		return table.getItemCount();
	}

	public int getSelectionIndex() {
		return table.getSelectionIndex();
	}

	/**
	 * Selects the row and shows its display column in the text; -1 clears both.
	 */
	public void select(int index) {
		if (index < 0 || index >= table.getItemCount()) {
			table.deselectAll();
			text.setText("");
			return;
		}
		table.setSelection(index);
		text.setText(table.getItem(index).getText(displayColumnIndex));
	}

	/**
	 * Index of the first row whose display column equals the string, else -1.
	 */
	public int indexOf(String string) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText(displayColumnIndex).equals(string))
				return i;
		}
		return -1;
	}

	public String getText() {
		return text.getText();
	}

	/**
	 * Sets the text; the row showing the same text becomes the selection (none if no row does).
	 */
	public void setText(String string) {
		text.setText(string);
		int index = indexOf(string);
		if (index >= 0)
			table.setSelection(index);
		else
			table.deselectAll();
	}

	/**
	 * Opens the list below the field (above it when there is no room) or closes it.
	 */
	public void setTableVisible(boolean visible) {
		if (isDisposed() || popup.isDisposed())
			return;
		getDisplay().removeFilter(SWT.MouseDown, outsideClick);
		if (!visible) {
			popup.setVisible(false);
			return;
		}
		if (!isVisible())
			return;
		for (TableColumn column : table.getColumns())
			column.pack();
		int rows = Math.max(1, Math.min(visibleItemCount, table.getItemCount()));
		Rectangle trim = table.computeTrim(0, 0, 0, rows * table.getItemHeight()
				+ (table.getHeaderVisible() ? table.getHeaderHeight() : 0));
		int width = table.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if (rows < table.getItemCount())
			width += table.getVerticalBar().getSize().x;
		width = Math.max(getSize().x, width);
		Rectangle bounds = getBounds();
		Point below = getParent().toDisplay(bounds.x, bounds.y + bounds.height);
		Rectangle screen = getMonitor().getClientArea();
		int y = below.y;
		if (y + trim.height > screen.y + screen.height)
			y = below.y - bounds.height - trim.height;
		int x = Math.max(screen.x, Math.min(below.x, screen.x + screen.width - width));
		popup.setBounds(x, y, width, trim.height);
		if (table.getSelectionIndex() >= 0)
			table.showSelection();
		popup.setVisible(true);
		table.setFocus();
		getDisplay().addFilter(SWT.MouseDown, outsideClick);
	}
}
