/*
 * Shows a group of model elements as an editable SWT table. Each element is a column, and row n
 * holds the n-th token of that element's space-separated value. The row count is the value of an
 * array length element, which is shown as a text field above the table. The constructor renders
 * that field and any elements without an array keyword length, then calls run, which builds the
 * columns, listeners, cell editors and row buttons. TableContentProvider splits each column value
 * into per-row TransposeModelElement objects, and TableEditingSupport.setValue joins one column
 * back into a single value after a cell edit. The add, delete and duplicate buttons change every
 * column's list and then the length element; a check-box listener keeps the checked-row state that
 * enables those buttons.
 */
package gov.zenvirio.dart.jaguar.core.form;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.ErrorArrayMessage;
import gov.zenvirio.dart.jaguar.core.ErrorList;
import gov.zenvirio.dart.jaguar.core.ErrorMessage;
import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.core.model.ModelContainer;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.core.model.ModelGrouping;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.JaguarFormPage;
import gov.zenvirio.dart.jaguar.editors.MergeImage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class FormTable extends FormRenderBaseClass
{

	/**
	 * Static colours shared by every table: gray marks checked rows and cells with no error for
	 * their row, pink marks cells with an error.
	 */
	private final static Color test_pink = new Color(Display.getCurrent(), 255, 0,0);
	private final static Color color_pink = new Color(Display.getCurrent(), 255, 204, 218);
	private final static Color color_gray = new Color(Display.getCurrent(), 242, 242, 242);	

	/**
	 * Elements that have an array keyword length, with descriptors moved first; these become the
	 * leading columns.
	 */
	private final ModelGrouping varList;
	/**
	 * Elements whose columns are shown or hidden by updateTable, depending on which element each
	 * grouping currently has selected.
	 */
	private final ModelGrouping dynamicVarList;
	/**
	 * Every column, in table order: varList, then the primary elements of dynamicVarList depth
	 * first. Column index i of the table, of TableEditingSupport and of each TransposeModelElement
	 * store all refer to element i here.
	 */
	private final ModelGrouping combineList = new ModelGrouping();
	/**
	 * Header columns built from the dynamic elements (index at or beyond varList.size()); hiding
	 * one sets its width to zero.
	 */
	ArrayList<TableColumn> dynamicColumnArray = new ArrayList<TableColumn>();
	/**
	 * Row offsets of the rows whose check box is ticked. Add and delete read them, and getElements
	 * empties them whenever the rows are rebuilt.
	 */
	ArrayList<Integer> listSelectedRows = new ArrayList<Integer>();
	/**
	 * Row count parsed during the last getElements call; setValue sizes its arrays with it, so it
	 * must match the rows on screen.
	 */
	private int maxNumRows = 0;

	private TableViewer tableViewer;
	TableViewer tableViewer2;
	private FormLeafText leafText;
	private Button addButton;
	private Button dupButton;
	private Button deleteButton;
	Text addRowText;
	/**
	 * Count of ticked rows, kept in step with listSelectedRows. The button enablement reads it:
	 * delete needs at least one ticked row, add and duplicate need exactly one.
	 */
	int selectedRows = 0;
	private Combo addCombo;

	public FormTable(ToolkitWrapper _toolkit, Composite body, IManagedForm mform, ArrayList<ModelElement> _varList, ArrayList<ModelElement> _dynamicVarList, TreeViewer _treeViewer)
	{
	  // Delegates with inGUI true, so the length field stays enabled as usual.
	  this(_toolkit, body, mform, _varList, _dynamicVarList, _treeViewer, true);
	}

	public FormTable(ToolkitWrapper _toolkit, Composite body, IManagedForm mform, ArrayList<ModelElement> _varList, ArrayList<ModelElement> _dynamicVarList, TreeViewer _treeViewer,
	  boolean inGUI)
	{
		super(body);
		// Stays true for the whole construction and is cleared only after run has built the table.
		stillInitializing = true;
		setToolkitWrapper(_toolkit)
			.setViewer(_treeViewer);

		this.setMaxLevel(Integer.MAX_VALUE);
		this.setMform(mform);
		this.setViewer(_treeViewer);

		// Only the first element that has an array length element gets a length text field; the
		// break below ends the loop there. Elements before it that lack one are logged and
		// skipped.
		for(ModelElement ele: _varList){
			ModelElement arrayLengthEle = ele.getArrayLengthElement();
			if(arrayLengthEle == null){
				JaguarPlugin.logInfo("Element " + ele.getIdentification() + " does not have array keyword length value");
				continue;
			}
			// With inGUI false, the length element is marked as not in the GUI but enabled, and
			// its field is disabled below, so the row count can only change through the row
			// buttons.
			if(!inGUI)
			{
			  arrayLengthEle.setInGUI(false);
			  arrayLengthEle.setInstance_enabled(true);
			}
			leafText = new FormLeafText(_toolkit, parent, null, arrayLengthEle, viewer, true, 0, 1, mform, null);
			if(!inGUI) {
			  leafText.customizeDisable();
			}
			leafText.setMform(mform);

			// Thin separator, 2 pixels high, spanning all 7 layout columns, the same width as the
			// table and each button row.
			Composite c = _toolkit.createCompositeSeparator(parent);
			TableWrapData td = new TableWrapData(TableWrapData.FILL);
			td.colspan = 7;
			td.heightHint = 2;
			c.setLayoutData(td);

			break;
		}


		// Elements without an array keyword length are rendered once, through their container, as
		// ordinary fields. They are then taken out of _varList so they never become columns. The
		// loop runs over a copy, since descriptors is moved to the front of _varList.
		ArrayList<ModelElement> noArrayLengthArray = new ArrayList<ModelElement>();
		for(ModelElement ele: new ArrayList<ModelElement>(_varList))  {

			if(ele.getArrayKeywordLengthString() == null){
				noArrayLengthArray.add(ele);
				continue;
			}

			if(ele.getName().equals("descriptors"))
			{
				_varList.remove(ele);
				_varList.add(0,ele);
			}
		}

		// The fields are rendered through the container that holds the first such element. The
		// first element's grouping chain stands for all of them, so they are assumed to share that
		// container.
		ModelGrouping noArrayLengthList  = new ModelGrouping(noArrayLengthArray);
		if(noArrayLengthList.size() > 0){
			contentRender(noArrayLengthList.get(0).getParentGroupingReference().getParentReference().getParentElement(), parent, 2, null, true);
		}
		for(ModelElement e: noArrayLengthArray){
			_varList.remove(e);
		}


		// Built only after the removals above, so the grouping holds just the column elements.
		this.varList = new ModelGrouping(_varList);
		this.dynamicVarList = new ModelGrouping(_dynamicVarList);
		// run needs varList and dynamicVarList, so it has to come after both are assigned.
		run();
		stillInitializing = false;
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	public FormLeafText getLeafText() {
		return leafText;
	}

	/**
	 * Returns the array length element of the first column in combineList that has one, or null.
	 * getElements reads the row count from its value.
	 */
	private ModelElement getArrayEle(){

		for(ModelElement ele: combineList){
			ModelElement arrayLengthEle = ele.getArrayLengthElement();
			if(arrayLengthEle == null){
				continue;
			}else{
				return arrayLengthEle;
			}
		}
		return null;
	}

	private int convertViewToModelColumnIndex(int col)
	{
	  return 0;
	}

	private void run()
	{
		// With no column elements nothing is built, and getTableViewer then returns null.
		if(varList.size() == 0){
			return;
		}

		// A name containing uncertain_correlation_matrix is shown as one text field instead of a
		// table, and run stops here.
		if(varList.get(0).getName().contains("uncertain_correlation_matrix")){
			//make the correlation table
			Composite c = toolkitWrapper.createCompositeSeparator(parent);
			TableWrapData td = new TableWrapData(TableWrapData.FILL);
			td.colspan = 7;
			td.heightHint = 2;
			c.setLayoutData(td);
			new FormLeafText(toolkitWrapper, parent, null, varList.get(0), viewer,false,0,1,mform,null);
			return;
		}


		// The container of the dynamic elements is rendered with updateTable as its action, so
		// changing a selection there re-hides and re-shows the dynamic columns.
		if( dynamicVarList.size() > 0 && dynamicVarList.get(0) != null){
			this.setMform(mform);
			ActionListener elementAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateTable();
				}
			};
			contentRender(dynamicVarList.get(0).getParentGroupingReference().getParentReference().getParentElement(), parent, 1, elementAction, false);

		}

		// SWT.CHECK gives each row the check box read by the selection listener below; SWT.MULTI
		// lets several rows be selected at once.
		tableViewer = new TableViewer(parent, SWT.CHECK | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		TableWrapData td = new TableWrapData(TableWrapData.FILL);
		td.colspan = 7;


		td.heightHint = 200;

		// varList goes first, so the dynamic columns are exactly those at index varList.size() and
		// above, which the column loop uses to fill dynamicColumnArray.
		combineList.addAll(varList);
		nestedAddAll(dynamicVarList);


		boolean displayhelp = false;
		try
		{
		  // Any link of this chain can be null when no window, page or editor is active. The catch
		  // then leaves displayhelp false, so headers get no help icon.
		  IWorkbenchPart jagEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getSite().getPart();
		  if(jagEditor instanceof JaguarEditor){
		    IFormPage formPage = ((JaguarEditor)jagEditor).getActivePageInstance();
		    if(formPage != null && formPage instanceof JaguarFormPage){
		      JaguarFormPage jagFormPage = (JaguarFormPage)formPage;
		      displayhelp = jagFormPage.getMasterDetailsPage().isDisplayHelp();
		    }
		  }
		}
		catch(NullPointerException npe)
		{
		}

		for(int i = 0; i < combineList.size(); i++){
			ModelElement e = combineList.get(i);
			TableViewerColumn tc1 = new TableViewerColumn(tableViewer, SWT.LEFT);
			TableColumn col = tc1.getColumn();
			col.setToolTipText(e.getTooltip());

			// A trailing asterisk marks a required column. displayEnableElements matches headers
			// with startsWith, so the asterisk does not stop a match.
			col.setText(e.getSmartDisplayName() + (e.isOptional()? "" : "*") );

			// Add Icon before column names
			if(e.isKindIntOrRealString()){
				Image img = null;
			  if(e.isKindInt())
				{
					img = JaguarPlugin.IMAGEREG.imageTypeInteger.getImage();
				}
				else if(e.isKindReal())
				{
					img = JaguarPlugin.IMAGEREG.imageTypeReal.getImage();
				}
				else if(e.isKindString())
				{
					img = JaguarPlugin.IMAGEREG.imageTypeString.getImage();
				}
				// When help is shown and the element has a description, the type icon is merged
				// with a help icon. Clicking the header then opens the description as a URL in the
				// external browser, and a malformed URL only prints a stack trace.
				if(displayhelp){
				  if(e.getDescription() != null){
				    img = new MergeImage(img,JaguarPlugin.IMAGEREG.imageHelp.getImage()).createImage();
				  col.addSelectionListener(new SelectionListener(){

				    @Override
				    public void widgetDefaultSelected(SelectionEvent event) {
				    }

				    @Override
				    public void widgetSelected(SelectionEvent event) {
				      try {
				        PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(e.getDescription()));
				      } catch (PartInitException e1) {
				        e1.printStackTrace();
				      } catch (MalformedURLException e1) {
				        e1.printStackTrace();
				      }


				    }

				  });
				  }
				  else{
				    // Elements without a description still get a merged image, so every column
				    // with help on owns an image that the dispose listener below can release.
				    img = new MergeImage(img,null).createImage();
				  }
				  // the merged image is this column's own: it goes with the column
				  final Image merged = img;
				  col.addListener(SWT.Dispose, new Listener() {
				    public void handleEvent(Event event) {
				      merged.dispose();
				    }
				  });
				}
				col.setImage(img);
			}
			// pack fits the header text and icon, and the extra 20 pixels match the width
			// displayEnableElements gives a column when it shows it again.
			col.pack();
			col.setWidth(col.getWidth() + 20);
			col.setResizable(true);
			if(i >= varList.size()){
				dynamicColumnArray.add(col);
			}
			// Each column gets its own editing support, fixed to index i, so edits reach
			// combineList.get(i).
			tc1.setEditingSupport(new TableEditingSupport(tableViewer, i));
		}

		// Runs before the content provider is set, so dynamic columns whose element is not
		// selected start at width zero.
		updateTable();

		final Table table = tableViewer.getTable();
		table.setLayoutData(td);
		addActionCompositePanel(parent, table);
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Only clicks on a row's check box change the checked state; ordinary row
				// selection is ignored here.
				if (event.detail != SWT.CHECK)
				  return;

				Widget w = event.item;
				if (w instanceof TableItem)
				{
					TableItem item = (TableItem)w;
					Object o = item.getData();
					if (o instanceof TransposeModelElement)
					{
						TransposeModelElement element = (TransposeModelElement) o;
						// The row is identified by its offset rather than the TableItem, because
						// the items are replaced whenever the rows are rebuilt.
						int row = element.referenceOffset;
						if (item.getChecked())
						{
							item.setBackground(color_gray);
							listSelectedRows.add(new Integer(row));
							selectedRows++;
						}
						else
						{
							item.setBackground(null);
							// Passing an Integer selects remove(Object), which removes the first
							// entry equal to the offset; an int would remove by position instead.
							listSelectedRows.remove(new Integer(row));
							selectedRows--;
						}
					}
				}

				// Delete works on any number of ticked rows, while add and duplicate need exactly
				// one; for example, two ticked rows enable delete only.
				if (deleteButton != null) deleteButton.setEnabled(selectedRows > 0);
				if (addButton != null) addButton.setEnabled(selectedRows == 1);
				if (dupButton != null) dupButton.setEnabled(selectedRows == 1);
			}
		});

		// Tool tips here
		final Listener labelListener = new Listener () {
			// The tip's label gets the MouseDown and MouseExit events. A click selects the row
			// under the tip and notifies the table, then falls through to close the tip, as moving
			// the pointer off it does.
			public void handleEvent(Event event) {
				Label label = (Label) event.widget;
				Shell shell = label.getShell();
				switch (event.type) {
      				case SWT.MouseDown:
      					//display the cell editor....
      					Event e = new Event();
      					e.item = (TableItem) label.getData("_TABLEITEM");
      					table.setSelection(new TableItem[] {(TableItem) e.item});
      					table.notifyListeners(SWT.Selection, e);
					//fall thru...
      				case SWT.MouseExit:
      					shell.dispose();
      					break;
				}
			}
		};
		Listener tableListener = new Listener () {
			// The open tip and its label live in the listener, so there is at most one tip per
			// table at a time.
			Shell tip = null;
			Label label = null;
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.KeyDown:
				case SWT.MouseMove:
				case SWT.Dispose:
					// A key press, any pointer motion or the table's disposal closes the open tip,
					// if there is one.
					if (tip == null) break;
					tip.dispose ();
					tip = null;
					label = null;
					break;
				case SWT.MouseHover: {
					TableItem rowItem = table.getItem(new Point(event.x, event.y));
					// no tip outside every column, as over the row's check box
					if (rowItem != null && getColumn(new Point(event.x, event.y), rowItem) >= 0) {
						if (tip != null && !tip.isDisposed ()) tip.dispose ();

						tip = new Shell (table.getShell (), SWT.ON_TOP | SWT.TOOL);
						tip.setLayout(new FillLayout());
						label = new Label (tip, SWT.NONE);
						label.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
						label.setBackground(table.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						label.setData ("_TABLEITEM", rowItem);


						if (rowItem.getData() instanceof TransposeModelElement)
						{
						  int column = getColumn(new Point(event.x, event.y), rowItem);
							TransposeModelElement row = (TransposeModelElement)rowItem.getData();
														// Table column indexes match combineList indexes, so
														// the hovered column maps straight to its model
														// element. The tip shows the element's errors if it
														// has any, otherwise its tooltip.
														ModelElement ele = row.getElementReference().get(column);
														ErrorList errs = ele.getModelElementErrorsOnly(ele.getInstance_value());
														String display="";
														if (errs.size() == 0)
														{
							  display = ele.getTooltip();
														}
														else
														{
							  display = errs.toString();
														}
							label.setText(display);
						}
						label.addListener(SWT.MouseExit, labelListener);
						label.addListener (SWT.MouseDown, labelListener);
						Point size = tip.computeSize (SWT.DEFAULT, SWT.DEFAULT);
						rowItem.getBounds(0);
						Point pt = table.toDisplay(0, 0);
						// table.toDisplay(0, 0) turns the table-relative pointer into screen
						// coordinates, and the tip is placed 20 pixels above the pointer.
						tip.setBounds(event.x + pt.x, event.y + pt.y - 20, size.x, size.y);
						tip.setVisible (true);
					}

			    }
			}
		}
		};
		table.addListener(SWT.Dispose, tableListener);
		table.addListener(SWT.KeyDown, tableListener);
		table.addListener(SWT.MouseMove, tableListener);
		table.addListener(SWT.MouseHover, tableListener);


		toolkitWrapper.adapt(table);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		tableViewer.setContentProvider(new TableContentProvider());
		tableViewer.setLabelProvider(new TableLabelProvider());
		// combineList is both the input and the column list, so each refresh rebuilds all rows
		// from the current element values.
		tableViewer.setInput(combineList);

		// The actual table model that is backing the viewer
		if(leafText != null){
			leafText.linkWithTable(tableViewer, this.combineList);
		}

		TableViewerFocusCellManager focusCellMgr = new TableViewerFocusCellManager(tableViewer, new FocusCellOwnerDrawHighlighter(tableViewer));

		ColumnViewerEditorActivationStrategy actStrategy = new ColumnViewerEditorActivationStrategy(tableViewer) {

			// A cell editor opens on tab traversal, a single click, Enter or space, or a call from
			// code; any other event, such as a double click, does not open one.
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				if (event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL) {
					return true;
				}
				if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) {
					return true;
				}
				else if (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && (event.keyCode == SWT.CR || event.character == ' ')) {
					return true;
				}
				else if (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) {
					return true;
				}
				return false;
			}
		};

		// Tab moves across a row and on to the neighbouring row at its end, and the arrow-key
		// flags allow vertical and horizontal moves between cells.
		TableViewerEditor.create(tableViewer, focusCellMgr, actStrategy, ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
				| ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.TABBING_HORIZONTAL
				| ColumnViewerEditor.KEYBOARD_ACTIVATION | ColumnViewerEditor.KEEP_EDITOR_ON_DOUBLE_CLICK);

		if(this.varList.get(0).getName().contains("uncertain_correlation_matrix")){
			//make the correlation table
			ModelElement element = this.varList.get(0);
			ArrayList<String> columnNames = new ArrayList<String>();
			Iterator iterator = this.varList.get(0).getParentGroupingReference().getParentReference().iterator();
			while(iterator.hasNext()){
				ModelGrouping g = (ModelGrouping)iterator.next();
				if(g.getSelected() != null) {
					ModelElement e = g.getElementWithNameRecursive("descriptors");
					if(e != null){
						columnNames.addAll(removeQuotesFromList(e.getInstance_value()));
					}
				}
			}


			ScrolledComposite sc = new ScrolledComposite(parent, SWT.NONE);
			td = new TableWrapData(TableWrapData.FILL_GRAB);
			td.colspan = 7;
			sc.setLayoutData(td);
			final Composite tableWrapper = new Composite(sc, SWT.NONE);
			Color back = tableWrapper.getBackground();
			GridLayout g = new GridLayout(2, false);
			g.marginHeight = 0;
			g.marginWidth = 0;
			g.horizontalSpacing=0;
			g.verticalSpacing=0;
			tableWrapper.setLayout(g);
			sc.setContent(tableWrapper);
			// The row headers are a separate table in the first grid column, drawn in the
			// wrapper's background so they look like labels beside the values.
			final Table rowHeaderTable = new Table(tableWrapper, SWT.NONE);
			rowHeaderTable.setBackground(back);
			rowHeaderTable.setHeaderVisible(true);
			rowHeaderTable.setLinesVisible(false);
			TableColumn rowColumn = new TableColumn(rowHeaderTable, SWT.NONE);

			for (String name : columnNames) {
				TableItem item = new TableItem (rowHeaderTable, SWT.NONE);
				item.setText(name);
				item.setBackground(back);
			}

			rowColumn.setResizable(false);
			rowColumn.pack();

			Table table2 = new Table (tableWrapper,  SWT.MULTI | SWT.FULL_SELECTION);
			table2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

			table2.setHeaderVisible(true);

			TableLayout tableLayout = new TableLayout();
			table2.setLayout(tableLayout);

			for (String name : columnNames) {
				// Every column gets weight 10 and a minimum of 100 pixels, so the columns share
				// the width equally.
				tableLayout.addColumnData(new ColumnWeightData(10, 100, true));
				TableColumn column = new TableColumn(table2, SWT.NONE);
				column.setText(name);
				column.setAlignment(SWT.LEFT);
			}

			tableViewer2 = new TableViewer(table2);
			tableViewer2.setColumnProperties(columnNames.toArray(new String[0]));
			tableViewer2.setContentProvider(new TableContentProvider2(columnNames.size()));
			tableViewer2.setLabelProvider(new TableLabelProvider2());

			CellEditor[] editors = new CellEditor[columnNames.size()];

			for(int i = 0; i < columnNames.size(); i++ ){
				editors[i] = new TextCellEditor(table2);
			}

			tableViewer2.setCellEditors(editors);
			// Cells are edited through the cell modifier, which writes the whole matrix back into
			// element. Column properties are the names, so the modifier finds the column by name.
			tableViewer2.setCellModifier(new TableCellModifier2(columnNames,element));
			tableViewer2.setInput(element);

			TableViewerFocusCellManager focusCellMgr2 = new TableViewerFocusCellManager(tableViewer2, new FocusCellOwnerDrawHighlighter(tableViewer2));

			ColumnViewerEditorActivationStrategy actStrategy2 = new ColumnViewerEditorActivationStrategy(tableViewer2) {

				protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
					if (event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL) {
						return true;
					}
					if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) {
						return true;
					}
					else if (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && (event.keyCode == SWT.CR || event.character == ' ')) {
						return true;
					}
					else if (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) {
						return true;
					}
					return false;
				}
			};

			TableViewerEditor.create(tableViewer2, focusCellMgr2, actStrategy2, ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
					| ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.TABBING_HORIZONTAL
					| ColumnViewerEditor.KEYBOARD_ACTIVATION | ColumnViewerEditor.KEEP_EDITOR_ON_DOUBLE_CLICK);


			sc.setExpandHorizontal(true);
			sc.setExpandVertical(true);
			// On each resize, the scrolled area's minimum size is set to the main table's
			// preferred size at the current client width.
			sc.addControlListener(new ControlAdapter() {
				public void controlResized(ControlEvent e) {
					Rectangle r = sc.getClientArea();
					sc.setMinSize(table.computeSize(r.width, SWT.DEFAULT));

				}
			});

		}
	}

	/**
	 * Returns the index of the column whose horizontal range holds pt.x, or -1. A range is half
	 * open: with a column at x 0 and width 50, x 49 is column 0 and x 50 is the next column.
	 */
	private static int getColumn(Point pt, TableItem item) {
		int columns = item.getParent().getColumnCount();
		for (int i=0; i<columns; i++) {
			Rectangle rect = item.getBounds(i);
			if (pt.x >= rect.x && pt.x < rect.x + rect.width) return i;
		}
		return -1;
	}


	/**
	 * Splits on single quotes and keeps the pieces that are not blank. For example "'a' 'b'"
	 * splits into "", "a", " ", "b" and gives [a, b], while "'a b'" gives the one name "a b",
	 * untrimmed.
	 */
	private ArrayList<String> removeQuotesFromList(String s) {
		ArrayList<String> ret = new ArrayList<String>();

		String[] split = s.split("'");
		for(String s2: split){
			if(s2.trim().length() > 0){
				ret.add(s2);
			}
		}

		return ret;

	}

	/**
	 * Adds primary elements only. Right after each one come the primaries of its pointer
	 * groupings, so child columns follow their parent; a non-primary element is skipped together
	 * with everything under it.
	 */
	private void nestedAddAll(ModelGrouping list){
		for(ModelElement e: list){
			if(e.isKindPrimary()){
				combineList.add(e);
				if(e.getPointer() != null){
					for(ModelGrouping g: e.getPointer()){
						nestedAddAll(g);
					}
				}
			}
		}
	}

	/**
	 * Hides every dynamic column first, then shows again those reached through the current
	 * selections, so a column whose element was deselected stays hidden.
	 */
	protected void updateTable() {
		if(dynamicVarList.size() == 0){
			return;
		}
		hideAllDynamicColumns();
		displayEnableElements(dynamicVarList.get(0).getParentGroupingReference().getParentReference());
	}

	private void hideAllDynamicColumns() {
		for(TableColumn col: dynamicColumnArray){
			col.setWidth(0);
		}
	}

	/**
	 * Walks the selected element of each grouping, skipping any that have no array length element.
	 * It shows the first dynamic column, in creation order, whose header starts with that
	 * element's display name, then recurses into the element's pointer container.
	 */
	private void displayEnableElements(ModelContainer parent){
		for(ModelGrouping g: parent){
			ModelElement e = g.getSelected();
			if(e == null || e.getArrayLengthElement() == null){
				continue;
			}
			for(TableColumn col: dynamicColumnArray){
				if(col.getText().startsWith(e.getSmartDisplayName())){
					col.pack();
					col.setWidth(col.getWidth() + 20);
					break;
				}
			}
			if(e.getPointer() != null)
			  displayEnableElements(e.getPointer());
		}
	}

	@Deprecated
	protected void disableDynamicElements() {
		dynamicVarList.setSelected((ModelElement) null);
	}


	/**
	 * Builds the add, delete and duplicate row controls for the table.
	 */
	private void addActionCompositePanel(Composite expandableBody, final Table table) {

		// Add button
		addButton = toolkitWrapper.createButton(expandableBody, null, SWT.NONE);
		// Starts disabled; the check-box listener enables it once exactly one row is ticked.
		addButton.setImage(JaguarPlugin.IMAGEREG.imageAdd.getImage());
		addButton.setEnabled(false);
		TableWrapData td = new TableWrapData(TableWrapData.FILL);
		td.colspan = 1;
		// The add row spans 7 layout columns: button 1, label 1, count field 1, label 1 and mode
		// combo 3.
		addButton.setLayoutData(td);
		addButton.setToolTipText("Add row to table");
		addButton.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {


				// The button is enabled only with one ticked row, so selectionList holds exactly
				// that row's offset.
				int size = listSelectedRows.size();
				int[] selectionList = new int[size];
				for (int i = 0; i <size; i++)
					selectionList[i] = listSelectedRows.get(i).intValue();

				assert(selectionList.length <= 1);

				int selectionIndex = selectionList[0];
				ModelElement.INSERTION_MODE mode = ModelElement.INSERTION_MODE.getEnum(addCombo.getText());

				// Add #Rows of items to each grouping, stop if one of them fails
				Iterator iterator = combineList.iterator();
				// Each column adds the same number of entries at the same place, keeping all
				// columns the same length. The first column that reports false ends the action
				// before the length element is changed.
				while (iterator.hasNext())
				{
					ModelElement ele = (ModelElement)iterator.next();
					if (!ele.addListElements(Integer.parseInt(addRowText.getText()), selectionIndex, mode))
						return;
				}

				// Use new row number to update ArrayLengthElement

				ModelElement m = leafText.getElement();
				// The length grows by the count typed, for example 3 plus 2 gives "5". A length
				// that is not a number is set to "1".
				try {
					m.setInstance_value(new Integer(Integer.parseInt(m.getInstance_value()) +
							Integer.parseInt(addRowText.getText())).toString());
				} catch(NumberFormatException nfe) {
					m.setInstance_value("1");
				}
				leafText.triggerUpdate();
				tableViewer.refresh();
			}
		});

		Label l1 = toolkitWrapper.createLabel(expandableBody, "Add");
		td = new TableWrapData();
		td.colspan = 1;
		td.valign = TableWrapData.MIDDLE;

		l1.setLayoutData(td);

		addRowText = toolkitWrapper.createText(expandableBody, "1");
		td = new TableWrapData(TableWrapData.FILL);
		td.colspan = 1;
		td.valign = TableWrapData.MIDDLE;
		addRowText.setLayoutData(td);

		Label l = toolkitWrapper.createLabel(expandableBody, "row(s) to");
		td = new TableWrapData();
		td.colspan = 1;
		td.valign = TableWrapData.MIDDLE;
		l.setLayoutData(td);

		addCombo = new Combo(expandableBody, SWT.FLAT
				| SWT.READ_ONLY);

		// FIRST and LAST are left out, so each choice places the new rows relative to the ticked
		// row. select(0) picks the first mode left.
		for(ModelElement.INSERTION_MODE d: ModelElement.INSERTION_MODE.values()){
			if(d != ModelElement.INSERTION_MODE.FIRST && d != ModelElement.INSERTION_MODE.LAST)
			addCombo.add(d.toString());
		}
		addCombo.select(0);
		td = new TableWrapData(TableWrapData.FILL);
		td.colspan = 3;
		td.valign = TableWrapData.MIDDLE;
		addCombo.setLayoutData(td);

		// Delete Button
		deleteButton = toolkitWrapper.createButton(expandableBody, null, SWT.NONE);
		deleteButton.setImage(JaguarPlugin.IMAGEREG.imageDelete.getImage());
		deleteButton.setToolTipText("Delete checked row(s) from table");
		td = new TableWrapData();
		td.colspan = 1;
		deleteButton.setLayoutData(td);


		deleteButton.setEnabled(false);
		deleteButton.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Get selected entries from check boxes
				int size = listSelectedRows.size();
				int[] selectionList = new int[size];
				for (int i = 0; i <size; i++)
					selectionList[i] = listSelectedRows.get(i).intValue();

				// Remove selected elements (just the check box ones) from combined list
				for(ModelElement m: combineList){
					m.removeListElements(selectionList);
				}

				// Use new smaller row number to set the array length (list length)
				ModelElement m = leafText.getElement();
				// The length shrinks by the number of checked rows; for example 5 with rows 1 and
				// 3 checked gives 4 - 1 = 3. A length that is not a number is set to "ERROR".
				try {
					m.setInstance_value(Integer.toString((new Integer(m.getInstance_value()).intValue()) - selectionList.length));
					leafText.triggerUpdate();
				}
				catch(NumberFormatException e1)
				{
					m.setInstance_value("ERROR");
				}
				// The refresh rebuilds the rows through getElements, which also clears the checked
				// state and disables the buttons.
				tableViewer.refresh();
			}
		});

		// Label for delete button
		Label delLabel = toolkitWrapper.createLabel(expandableBody, "Delete checked row(s)");
		td = new TableWrapData(TableWrapData.FILL);
		// The delete and duplicate rows each span 7 layout columns: button 1 and label 6.
		td.colspan = 6;
		td.valign = TableWrapData.MIDDLE;
		delLabel.setLayoutData(td);

		// Dup Button
		dupButton = toolkitWrapper.createButton(expandableBody, null, SWT.NONE);
		dupButton.setImage(JaguarPlugin.IMAGEREG.imageDuplicate.getImage());
		dupButton.setEnabled(false);
		dupButton.setToolTipText("Duplicate a selected row");
		td = new TableWrapData();
		td.colspan = 1;
		dupButton.setLayoutData(td);
		dupButton.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Uses the table's highlighted row, not the ticked one.
				int selectionIndex = table.getSelectionIndex();
				ModelElement.INSERTION_MODE mode = ModelElement.INSERTION_MODE.AFTER_INDEX;
				Iterator iterator = combineList.iterator();
				while (iterator.hasNext())
				{
					ModelElement m = (ModelElement)iterator.next();
					// Each column copies the entry at the selected index and inserts it right
					// after, stopping at the first column that reports false, as add does.
					if (!m.duplicateListElements(selectionIndex, mode))
						return;
				}

				// Use new row number to update ArrayLengthElement
				ModelElement m = leafText.getElement();
				try {
					// One copied row adds one to the length; a length that is not a number becomes
					// "ERROR".
					m.setInstance_value(Integer.toString((new Integer(m.getInstance_value()).intValue()) + 1));
					leafText.triggerUpdate();
				}
				catch(NumberFormatException e1)
				{
					m.setInstance_value("ERROR");
				}
				tableViewer.refresh();

				// Dup elements modify indexes... reset selection
				if (mode == ModelElement.INSERTION_MODE.FIRST || mode == ModelElement.INSERTION_MODE.BEFORE_INDEX)
				{
					table.setSelection(selectionIndex + 1);
				}
				else
					table.setSelection(selectionIndex);

			}
		});
		Label dupLabel = toolkitWrapper.createLabel(expandableBody, "Duplicated selected row");
		td = new TableWrapData();
		td.colspan = 6;
		td.valign = TableWrapData.MIDDLE;
		dupLabel.setLayoutData(td);

	}



	/**
	 * CELL MODIFIERS FOR TABLE 2
	 */
	class TableCellModifier2 implements ICellModifier {
		/**
		 * Column names in display order; a property is looked up by its first position in this
		 * list.
		 */
		ArrayList<String> columnNames;
		ModelElement element;

		public TableCellModifier2(ArrayList<String> _columnNames,ModelElement _element){
			columnNames = _columnNames;
			element = _element;
		}

		/**
		 * Returns whether the property can be modified
		 * @param element the element
		 * @param property the property
		 * @return boolean
		 */
		public boolean canModify(Object element, String property) {
			return true;
		}
		/**
		 * Returns the value for the property
		 * @param element the element
		 * @param property the property
		 * @return Object
		 */
		public Object getValue(Object element, String property) {
			int i = columnNames.indexOf(property);
			if(i != -1){
				// Rows are String arrays indexed by column, as built by TableContentProvider2.
				if (element instanceof String[]) {
					return ((String[])element)[i];
				}
			}
			return null;
		}
		/**
		 * Modifies the element
		 * @param inElement the element
		 * @param property the property
		 * @param value the value
		 */
		public void modify(Object inElement, String property, Object value) {

			// JFace passes the TableItem here, not the row, so the row array is taken from the
			// item's data.
			int col = columnNames.indexOf(property);

			if(col != -1){
				if(inElement instanceof TableItem){
					TableItem item = (TableItem)inElement;
					String[] row = (String[])item.getData();
					row[col] = value.toString();
				}
			}

			// Rebuilds the value row by row. There are as many rows as names, so a 2 by 2 matrix
			// [[1, 0.5], [0.5, 1]] is stored as "1 0.5 0.5 1".
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < columnNames.size(); i++){
				String[] rowValue = (String[])tableViewer2.getElementAt(i);
				for(String elementValue: rowValue){
					sb.append(elementValue).append(" ");
				}
			}
			element.setInstance_value(sb.toString().trim());
			tableViewer2.refresh();
		}
	}


	/**
	 * Turns the column elements into row objects, one per row of the length element's value.
	 */
	public class TableContentProvider implements IStructuredContentProvider {

		public TableContentProvider() {
		}
		@Override
		public Object[] getElements(Object inputElement) {
			// The rows are made anew, so the viewer clears every tick: no row stays checked.
			listSelectedRows.clear();
			// The rows are rebuilt, so any count from before would point at row objects that no
			// longer exist; the buttons are disabled until a box is ticked again.
			selectedRows = 0;
			if (deleteButton != null) deleteButton.setEnabled(false);
			if (addButton != null) addButton.setEnabled(false);
			if (dupButton != null) dupButton.setEnabled(false);
			ArrayList<TransposeModelElement> tList = new ArrayList<TransposeModelElement>();
			if (inputElement instanceof ArrayList) {

				// Columns may still be missing while the table is being prepared
				@SuppressWarnings("unchecked")
				ArrayList<ModelElement> listModelElement_Columns = (ArrayList)inputElement;
				// Returns no rows when there are no columns, the first column is null, no column
				// has a length element, or the length value is blank.
				if(listModelElement_Columns == null || listModelElement_Columns.size() == 0 || listModelElement_Columns.get(0) == null){
					return tList.toArray();
				}
				ModelElement arrayval = getArrayEle();
				if(arrayval == null){
					return tList.toArray();
				}
				String rows = arrayval.getInstance_value();
				if(rows == null || rows.trim().length() ==0){
					return tList.toArray();
				}

				try {
					// Any text that is not a plain integer gives zero rows.
					maxNumRows	= new Integer(rows);
				}
				catch(NumberFormatException nfe)
				{
					maxNumRows = 0;
				}
				for(int rowIterator = 0; rowIterator < maxNumRows; rowIterator++){

					// The row object keeps the column list itself, so getElementReference().get(i)
					// is the element of column i.
					TransposeModelElement row = new TransposeModelElement(listModelElement_Columns, rowIterator);
					columns:
					for(int columnIndex = 0; columnIndex < listModelElement_Columns.size(); columnIndex++){
						ModelElement e = listModelElement_Columns.get(columnIndex);
						if(e.getInstance_value()!=null){
							if(e.isKindString()){
								String value = e.getInstance_value();
								//make sure only single quotes are in the string
								value = value.replaceAll("\"", "'");
								StreamTokenizer st = new StreamTokenizer(new StringReader(value));
								st.quoteChar('\'');
								// An unquoted number is listed as it was typed.
								ModelElement.readNumbersAsWords(st);

								ArrayList<String> list = new ArrayList<String>();
								try
								{
									int token = st.nextToken();
									while(token != StreamTokenizer.TT_EOF)
									{
										switch (token)
										{
											case StreamTokenizer.TT_NUMBER:
												list.add(String.valueOf(st.nval));
												break;
											case StreamTokenizer.TT_WORD:
												list.add(st.sval);
												break;
											default:
												// A quoted token arrives here with its text in sval;
												// any other ordinary character, such as ?, has sval
												// null and is listed as that character.
												if(st.sval != null)
												{
													list.add(st.sval);
												}
												else
												{
													list.add(String.valueOf((char)st.ttype));
												}
												break;
										}
										token = st.nextToken();
									}
								}
								catch (IOException e1)
								{
									e1.printStackTrace();
								}
								// Each column value is split again for every row, and only the
								// token at this row's index is kept. For example "'a b' ? 'c'"
								// over 3 rows gives 'a b', ? and 'c'. A blank token, one that
								// already starts with a quote, or ? is left without added quotes.
								String[] sep = list.toArray(new String[0]);
								for(int i = 0; i < sep.length; i++){
									if(i == rowIterator){
										String set = "";
										if(sep[i] != null){
											set = sep[i].trim();
											if(set.trim().length() == 0 ||  set.startsWith("'") || set.equals("?")){
												//do nothing
											}else{
												set = "'" + set;
												if(!set.endsWith("'"))
												 set += "'";
											}
										}
										row.add(columnIndex, set);
										// The labelled continue moves to the next column and skips
										// the blank fallback below, which is reached only when the
										// value has fewer tokens than rows.
										continue columns;
									}
								}
							}else{
								// Values that are not string kind are split on spaces only; for
								// example "1 2 3" gives 2 in row 1.
								StringTokenizer st = new StringTokenizer(e.getInstance_value(), " ", false);
								int count = st.countTokens();
								for(int j = 0; j < count; j++){
									String val = st.nextToken();
									if(j == rowIterator){
										row.add(columnIndex, val);
										continue columns;
									}
								}

							}
							row.add(columnIndex, "");
						}else{
							row.add(columnIndex, "");
						}
					}

					tList.add(row);
				}
			}

			return tList.toArray();
		}
		@Override
		public void dispose() {
		}
		@Override
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}

	}


	/**
	 * Splits a matrix value into square rows of size columns, for the matrix view.
	 */
	public class TableContentProvider2 implements IStructuredContentProvider{
		int columns;

		public TableContentProvider2(int _columns){
			this.columns = _columns;
		}
		@Override
		public Object[] getElements(Object inputElement) {
			if(inputElement instanceof ModelElement){
				String val = ((ModelElement)inputElement).getInstance_value();
				if(val != null){
					// Each single whitespace character ends an entry, so two spaces in a row give
					// an empty entry. The value has to hold at least columns times columns
					// entries.
					String[] s = val.split("\\s");
					int counter = 0;
					// Filled row by row: with columns 2, "1 0.5 0.5 1" gives rows [1, 0.5] and
					// [0.5, 1].
					String[][] ret = new String[columns][columns];
					for(int i = 0; i < columns; i++){
						String[] store = new String[columns];

						for(int j = 0; j < columns; j++){
							store[j] = s[counter];
							counter++;
						}
						ret[i] = store;
					}
					return ret;
				}
			}
			return new ArrayList<String[]>().toArray();
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}


	public class TableEditingSupport extends EditingSupport {

		private final CellEditor editor;
		private final int column;

		/**
		 * Creates a new instance
		 * @param viewer the viewer servers as base for this class
		 */
		public TableEditingSupport(ColumnViewer viewer,int column) {
			super(viewer);
			// One text editor per column, shared by all of its rows.
			editor = new TextCellEditor(((TableViewer)viewer).getTable());
			this.column = column;
		}

		/**
		 * Edit the cell always
		 *
		 * @param element the element
		 * @return boolean
		 */
		protected boolean canEdit(Object element) {
			return true;
		}

		/**
		 * Returns the cell editor
		 *
		 * @param element the element
		 * @return CellEditor
		 */
		protected CellEditor getCellEditor(Object element) {
			return editor;
		}

		/**
		 * Returns the value for the cell
		 *
		 * @param element the element
		 * @return Object
		 */
		protected Object getValue(Object element) {
			if(element instanceof TransposeModelElement){
				TransposeModelElement t = (TransposeModelElement)element;
				if(t.getElementReference().get(column).isKindString()){
					try{
						String out = t.getStore()[column];
						// Surrounding single quotes are stripped for editing, so 'abc' is edited
						// as abc; setValue adds them back.
						if(out != null && out.startsWith("'") && out.endsWith("'")){
							return out.substring(1,out.length()-1);
						}else if(out != null){
							return out;
						}
						return "";
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				return t.getStore()[column] == null? "":t.getStore()[column];
			}

			return "woops";
		}

		/**
		 * Save the cell's change and refresh
		 *
		 * @param element the element
		 * @param value the value
		 */
		protected void setValue(Object element, Object value) {

			try{
				if(element == null){
					return;
				}
				TransposeModelElement data = (TransposeModelElement) element;
				ModelElement m = data.getElementReference().get(column);

				// The column's current value is tokenised again into one slot per row, as
				// getElements did; slots past the last token stay null.
				String[] val = new String[maxNumRows];

				if(m.getInstance_value() != null){
					if(m.isKindString()){
						// The default StreamTokenizer treats both ' and " as quote characters, so
						// a quoted value comes back as one token without its quotes and is quoted
						// again below. An unquoted number, read as a word, and any other character
						// keep their slot as the table shows them: 3 as 3, + as +.
						StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(m.getInstance_value()));
						ModelElement.readNumbersAsWords(tokenizer);
						try{
							int counter = 0;
							// Reading stops after maxNumRows tokens, so extra tokens are dropped
							// from the rebuilt value.
							while(tokenizer.nextToken() != StreamTokenizer.TT_EOF && counter < maxNumRows){
								if(tokenizer.ttype == StreamTokenizer.TT_WORD){
									val[counter++] = tokenizer.sval;
								}else if(tokenizer.ttype ==StreamTokenizer.TT_NUMBER || tokenizer.ttype == StreamTokenizer.TT_EOL){
									//do nothing
								}else if(tokenizer.ttype == '\'' || tokenizer.ttype == '\"'){
									// A quoted token comes back without its quotes and is quoted
									// again in the loop below.
									val[counter++] = tokenizer.sval;
								}else if(tokenizer.ttype == '?'){
									val[counter++] = "?";
								}else{
									val[counter++] = String.valueOf((char)tokenizer.ttype);
								}
							}
						}catch(Exception e1){
							e1.printStackTrace();
						}
					}else{
						StringTokenizer st = new StringTokenizer(m.getInstance_value());
						int count = st.countTokens();
						for(int i = 0; i < count && i < val.length; i++){
							val[i] = st.nextToken();
						}
					}
				}


				String[] output = new String[maxNumRows];
				for(int i = 0; i < maxNumRows; i++){
					output[i] = "";
				}

				// String entries are wrapped in single quotes again. Every slot is copied, so rows
				// with no token stay null.
				for(int i = 0; i < (val.length > maxNumRows? maxNumRows: val.length); i++) {
					if(m.isKindString() && val[i] != null && val[i].length() > 0){
						if(!(val[i].startsWith("'"))){
							val[i] = "'" + val[i];
						}
						if(!(val[i].endsWith("'"))){
							val[i] += "'";
						}
					}
					output[i] = val[i];
				}
				ArrayList<TransposeModelElement> refreshTheseRows = new ArrayList<TransposeModelElement>();

				// Match ? to other rows in the table if the row offset is larger and the original value is null.
				for(int i = 0; i < data.getReferenceOffset(); i++){
					if(output[i] == null)
					{
						output[i] = "?";
						Object o = getTableViewer().getElementAt(i);
						if(o instanceof TransposeModelElement)
							refreshTheseRows.add((TransposeModelElement)o);
					}
				}

				// An empty entry, or ?, is stored as ? in the edited row.
				if(value == null || value.equals("") || value.equals("?")){
					value = "?";
					output[data.getReferenceOffset()] = value.toString();
				} else{
					if(m.isKindString()){
						// String input loses surrounding double quotes and is wrapped in single
						// quotes, so "ab" and ab are both stored as 'ab'.
						if(value.toString().startsWith("\"") && value.toString().endsWith("\"")){
							value = value.toString().substring(1, value.toString().length()-1);
						}
						if(!value.toString().startsWith("'")){
							value = "'" + value;
						}
						if(!value.toString().endsWith("'")){
							value = value + "'";
						}

						output[data.getReferenceOffset()] = value.toString();
					}else{
						try{
							// Only the first whitespace-separated token is kept; for example 5 6
							// is stored as 5.
							output[data.getReferenceOffset()] = value.toString().split("\\s")[0];
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}

				String finalOutput = null;

				// For an optional column, trailing null or ? entries are dropped from the end
				// until a real value is found; for example 'a' ? ? becomes 'a'.
				if(m.isOptional()){
					boolean flag = true;
					for(int i = output.length-1; i >= 0 && flag; i--){
						if(output[i] == null || "?".equals(output[i])){
							output[i] = null;
						}else{
							flag = false;
						}
					}
				}
				// Null slots after the edited row are left out. A required column whose first slot
				// is null still starts with " ? ".
				int count = 0;
				for(String s2: output){

					if(finalOutput == null){
						if(s2 != null){
							finalOutput = s2;
						}else{
							if(m.isOptional()){ //do nothing. . .
							}else{
								finalOutput = " ? ";
							}
						}
					}else{
						if(s2 != null){
							finalOutput += " " + s2;
						}else{
							if(count < data.getReferenceOffset() && !m.isOptional()){
								finalOutput += " ? ";
							}
						}
					}
					count++;
				}
				// An optional column that ends with no value is stored as null and disabled;
				// otherwise the column is enabled with the joined value.
				if((finalOutput != null && (finalOutput.length() != 0)) || !m.isOptional()){
					m.setInstance_enabled(true);
					m.setInstance_value(finalOutput);
				}else{
					m.setInstance_value(finalOutput);
					m.setInstance_enabled(false);
				}
				// The cached cells are updated directly so the view matches the new value without
				// rebuilding the row objects.
				data.getStore()[column] = output[data.getReferenceOffset()];

				// Update all rows that we have modified to ?
				for (TransposeModelElement t : refreshTheseRows)
				{
					t.getStore()[column] = output[t.getReferenceOffset()];
					getTableViewer().update(t, null);
				}


				getTableViewer().update(element, null);
				getTableViewer().refresh(false);
				// viewer is the tree viewer passed to the constructor; refreshing it updates the
				// tree as well.
				if (viewer != null)
					viewer.refresh();

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	public class TableLabelProvider extends LabelProvider implements
	ITableLabelProvider, ITableColorProvider {
		public TableLabelProvider() {
		}
		/**
		 * Gets the text for the particular column
		 * @param element the element
		 * @param columnIndex the column index
		 * @return String
		 */
		public String getColumnText(Object element, int columnIndex) {
			try{
				if(!(element instanceof TransposeModelElement)){
					return null;
				}
				TransposeModelElement m = (TransposeModelElement) element;
				String output = m.getStore()[columnIndex];

				if(m.getElementReference().get(columnIndex).isKindString()){

					// A string cell with no quote in it, other than ?, is shown wrapped in single
					// quotes; cells that already contain a quote are shown as stored.
					if(output != null &&  output.length() > 0 && output.indexOf("'") == -1 && !(output.equals("?"))){
						output = "'" + output + "'";
					}
				}
				if(output == null){
					return "";
				}
				return output;
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * @see ITableLabelProvider#getColumnImage(Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public Color getBackground(Object element, int columnIndex)
		{
			if(element instanceof TransposeModelElement)
			{
				TransposeModelElement transEle = (TransposeModelElement) element;
				ModelElement ele = transEle.getElementReference().get(columnIndex);
				// Errors are checked only when the column's name is found in its parent container;
				// otherwise the cell stays gray.
				if(ele != null && ele.getParentGroupingReference().getParentReference().getRecursiveElement(ele.getName(),false) != null) {
					ErrorList errors = ele.getModelElementErrorsOnly(ele.getInstance_value());

					if (!errors.isEmpty()) {
						for (ErrorMessage error : errors) {
							// An array error marks only the rows in its index list, while any
							// other error marks every row of the column. Errors that name only
							// other rows leave this cell gray.
							if (error instanceof ErrorArrayMessage) {
								ErrorArrayMessage arrayError = (ErrorArrayMessage)error;
								if (arrayError.getErrorIndex().contains(new Integer(((TransposeModelElement) element).getReferenceOffset()))) {
									return color_pink;
								}
							} else {
								return color_pink;
							}
						}
						return color_gray;
					} else if (ele.isInstance_enabled() == false && ele.isOptional() == false) {
						return color_pink; //not a dynamic list element.
					}

				}
			}
			return color_gray;
		}

		public Color getForeground(Object element, int columnIndex)
		{
			return null;	// use default foreground color
		}
	}

	/**
	 * One table row: store holds the cell text by column index, reference is the shared column
	 * list, and referenceOffset is the row's index within each column value.
	 */
	private class TransposeModelElement
	{

		/**
		 * Cells are written in place through getStore by both getElements and setValue.
		 */
		private final String[] store;
		private final ArrayList<ModelElement> reference;
		private final int referenceOffset;

		public TransposeModelElement(ArrayList<ModelElement> columns, int _offset){
			store = new String[columns.size()];
			reference = columns;
			referenceOffset = _offset;
		}

		public void add(int index, String val){
			store[index] = val;
		}

		public String[] getStore() {
			return store;
		}

		public ArrayList<ModelElement> getElementReference() {
			return reference;
		}

		public int getReferenceOffset() {
			return referenceOffset;
		}
	}

	public class TableLabelProvider2 extends LabelProvider implements ITableLabelProvider
	{

		public TableLabelProvider2(){

		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {

			// Rows of the matrix view are String arrays, so a cell is simply the entry at its
			// column index.
			if(element instanceof String[])
				return ((String[])element)[columnIndex];
			return null;
		}
	}
}
