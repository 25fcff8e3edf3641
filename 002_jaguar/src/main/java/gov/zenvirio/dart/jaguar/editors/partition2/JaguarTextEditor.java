/*
 * An Eclipse text editor for input decks that reparses the document into an InputDeckInstance and
 * shows the parse errors as problem markers. Files opened from outside the workspace are linked
 * into a hidden project, so markers can be attached to them. Each document change reschedules
 * update() on a single-thread timer, 200 ms after the last edit, and update() refreshes the
 * outline page on the UI thread. Caret and key events start delayed threads that keep one
 * highlight marker on the keyword under the caret. Folding positions arrive through
 * updateFoldingStructure, and the two save-as paths write to a chosen local file, link it and open
 * it in an editor.
 */
package gov.zenvirio.dart.jaguar.editors.partition2;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.ErrorList;
import gov.zenvirio.dart.jaguar.core.ErrorMessage;
import gov.zenvirio.dart.jaguar.core.Importer;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;
import gov.zenvirio.dart.jaguar.editors.InputDeckInstance;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.TextEditorMessages;
import gov.zenvirio.dart.jaguar.editors.partition2.provider.JaguarDocumentProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.internal.editors.text.NLSUtility;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.DefaultRangeIndicator;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class JaguarTextEditor extends TextEditor {

	/**
	 * Name of the project that getHiddenProject creates with IProject.HIDDEN; external files are
	 * linked into it under folders that mirror their absolute path.
	 */
	public static final String DART_HIDDEN_WORKSPACE = "DART Workspace";
	/** 
	 * Number of pending highlight requests; only the request that brings it
	 * back to zero updates the highlight marker.
	 */
	static final AtomicInteger highlightmoderator = new AtomicInteger();

	/**
	 * Creates any missing folders of the given folder path, parents first.
	 * The existence of each folder is checked before it is created.
	 * 
	 * @param folder
	 *            the folder to create
	 * @throws CoreException
	 */
	public static void createFolders(IFolder folder) throws CoreException {
		// Walks up from the given folder toward the project, collecting each missing folder and
		// stopping at the first one that exists or at the project itself, since a project is not
		// an IFolder.
		Object current = folder;
		// A stack reverses the upward walk so parents are created before children; for a/b/c where
		// only a exists, c then b are pushed, and b is popped and created before c.
		Stack<IFolder> folders = new Stack<IFolder>();
		while (current instanceof IFolder) {
			if (!((IContainer) current).exists()) {
				folders.push((IFolder) current);
				current = ((IContainer) current).getParent();
			} else
				break;
		}
		while (!folders.isEmpty()) {
			IFolder newFolder = folders.pop();
			// Re-checked because create with force false throws a CoreException when the folder
			// already exists.
			if (!newFolder.exists())
				newFolder.create(false, true, new NullProgressMonitor());
		}
	}

	/**
	 * Ensures a local file exists at the path, links it into the hidden project under its URI path
	 * and returns the linked IFile; any failure is logged and yields null.
	 */
	public static IFile createNewFile(String localFilePath) {
		File localFile;
		IFile theFile = null;
		try {
			localFile = new File(localFilePath);
			// Does nothing when the file already exists, so existing content is kept.
			localFile.createNewFile();

			IProject project = getHiddenProject();
			IFileStore fileStore = EFS.getStore(localFile.toURI());

			FileStoreEditorInput fei = new FileStoreEditorInput(fileStore);
			URI uri = fei.getURI();
			String path = uri.getPath();

			// The URI path becomes a project-relative path; for /home/u/run.in the folder home/u
			// is created in the hidden project and the file home/u/run.in is linked to it.
			IPath filePath = new Path(path);

			// A path with one segment sits directly in the project root, so no folders are needed.
			if (filePath.segmentCount() > 1) {
				IFolder theFolder = project.getFolder(filePath.removeLastSegments(1));

				try {
					JaguarTextEditor.createFolders(theFolder);
				} catch (CoreException e) {
					JaguarPlugin.logError("Already exists", e);
					e.printStackTrace();
					return null;
				}
			}

			theFile = project.getFile(path);

			// REPLACE lets an existing link at the same project path be replaced by this URI.
			theFile.createLink(uri, IResource.REPLACE, null);

		} catch (CoreException e) {
			JaguarPlugin.logError("Error creating new file", e);
			return null;
		} catch (IOException e) {
			JaguarPlugin.logError("Error creating new file", e);
			return null;
		} catch (Exception e) {
			JaguarPlugin.logError("Error creating new file", e);
			return null;
		}
		return theFile;
	}

	/**
	 * Returns the hidden project, creating it and opening it when needed, so callers can add
	 * folders and links to it right away.
	 */
	public static IProject getHiddenProject() throws CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(DART_HIDDEN_WORKSPACE);
		if (!project.exists()) {
			project.create(null, IProject.HIDDEN, null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}
		return project;
	}

	/**
	 * Error list of the last parse, replaced by each update() and read by getErrors; null until
	 * the first update.
	 */
	ErrorList errors = null;
	/**
	 * Built lazily by getInternalModel and then updated in place by update().
	 */
	InputDeckInstance internalModel = null;

	JaguarEditor jaguarEditor;

	/**
	 * Marker type for the keyword highlight; updateHighlight uses it both to find and to delete
	 * the marker.
	 */
	final String jaguarHighlightActiveMarker = "gov.zenvirio.dart.jaguar.higlightActiveKeyword";

	JaguarEditorOutlinePage jaguarOutlinePage = null;

	/** The projection annotation model; <code>null</code> until the part control is created */
	ProjectionAnnotationModel annotationModel;
	/** The previously added folding annotations */
	private Annotation[] oldAnnotations;

	/**
	 * The pending debounced update, if any; documentChanged cancels it before scheduling a new
	 * one.
	 */
	ScheduledFuture scheduledUpdate;
	/**
	 * One worker thread, so debounced updates run one at a time and off the UI thread; dispose
	 * shuts it down.
	 */
	private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);

	/**
	 * The document provider is installed here, so every getDocumentProvider call in this class
	 * returns a JaguarDocumentProvider.
	 */
	public JaguarTextEditor(JaguarEditor _jaguarEditor) {
		super();
		this.jaguarEditor = _jaguarEditor;
		setRangeIndicator(new DefaultRangeIndicator());
		setDocumentProvider(new JaguarDocumentProvider());
	}

	@Override
	protected void createActions() {
		super.createActions();
		ResourceBundle bundle = JaguarPlugin.getDefault().getResourceBundle();

		// The bundle key prefix supplies the action's label text from the plugin resource bundle.
		IAction action = new TextOperationAction(bundle, "ContentAssistProposal.", this,
                ProjectionViewer.CONTENTASSIST_PROPOSALS);
		action = new TextOperationAction(bundle, "ContentFormat.", this,
				 ProjectionViewer.FORMAT);
		// The format action is registered under "ContentFormat", the key that formatText looks up.
		action.setActionDefinitionId("gov.zenvirio.dart.jaguar.command.format");
		setAction("ContentFormat", action);

	}

	@Override
	public void createPartControl(Composite parent) {
		// Markers can only be cleared for workspace files; for other inputs file is null and the
		// deletion is skipped.
		IFile file = getEditorInput() instanceof IFileEditorInput ? ((IFileEditorInput) getEditorInput()).getFile()
				: null;
		try {
			// Old problem markers are removed before the viewer is built; the update() call made
			// from createSourceViewer during super.createPartControl then recreates them from the
			// current text.
			if (file != null)
				file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		super.createPartControl(parent);
		// The cast holds because createSourceViewer always builds a ProjectionViewer.
		ProjectionViewer viewer =(ProjectionViewer) getSourceViewer();
		
		ProjectionSupport projectionSupport= new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		projectionSupport.install();
		
		//turn projection mode on
		viewer.doOperation(ProjectionViewer.TOGGLE);

		// Until this line annotationModel is null, and updateFoldingStructure records its
		// annotations without applying them.
		this.annotationModel = viewer.getProjectionAnnotationModel();		
		
	}

	protected ISourceViewer createSourceViewer(Composite parent,
			IVerticalRuler ruler, int styles) {
		ISourceViewer viewer = new ProjectionViewer(parent, ruler,
				getOverviewRuler(), isOverviewRulerVisible(), styles);
		getSourceViewerDecorationSupport(viewer);
		IEditorInput input = getEditorInput();
		IAnnotationModel model = getDocumentProvider()
				.getAnnotationModel(input);
		IDocument document = getDocumentProvider()
				.getDocument(input);
		// The document and annotation model come from the provider for the input that doSetInput
		// has already set.
		if (document != null)
			viewer.setDocument(document, model);
		
		// Every document change restarts the 200 ms debounce, so parsing and marker rebuilding
		// happen once per pause in typing.
		document.addDocumentListener(new IDocumentListener() {
			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			@Override
			public void documentChanged(DocumentEvent event) {
				// debounce: only the last change within 200 ms triggers an update
				if (scheduledUpdate != null && !scheduledUpdate.isDone()) {
					// cancel(false) only drops an update that has not started; an update already
					// running on the timer thread is allowed to finish.
					scheduledUpdate.cancel(false);
				}
				// For keystrokes at 0, 100 and 150 ms, the first two scheduled updates are
				// cancelled and only the one due at 350 ms runs.
				scheduledUpdate = 
				timer.schedule(new Runnable()  {
					
					public void run() {
						update();
					}

				}, 200, TimeUnit.MILLISECONDS);
			}

		});
		JaguarTextEditor jag = this;
		final IDocument doc = document;
		final StyledText control = viewer.getTextWidget();
		// Key releases and caret moves both request a highlight; overlapping requests are
		// collapsed by the counter in updateHighlight.
		control.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				
				// The start of the selected range is used as the caret offset.
				updateHighlight(doc, jag, getSourceViewer().getSelectedRange().x);
				
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				
			}
		});
		
		control.addCaretListener(new CaretListener() {
			
			@Override
			public void caretMoved(CaretEvent event) {
				updateHighlight(doc, jag, event.caretOffset); 
			}
			
		});
		
		
		// Parses the text once at open, so markers and the model exist before the first edit.
		update();
		
		return viewer;
	}

	public void dispose() {
		// the worker thread of the debounced updates ends with the editor
		timer.shutdownNow();
		super.dispose();
	}

	/**
	 * The composite ruler holds a single annotation column that is 12 pixels wide.
	 */
	protected IVerticalRuler createVerticalRuler() {
		CompositeRuler ruler = new CompositeRuler();
		ruler.addDecorator(0, new AnnotationRulerColumn(12));
		return ruler;
	}

	/**
	 * Replaces an input that refers to a file outside the workspace with a FileEditorInput on a
	 * link in the hidden project, so markers and IFile-based code work on it; other inputs pass
	 * through unchanged.
	 */
	public void doSetInput(IEditorInput input) throws CoreException {
		IEditorInput newInput = null;
		IProject project = getHiddenProject();
		newInput = input;
		if (input instanceof FileStoreEditorInput) {

			FileStoreEditorInput fei = (FileStoreEditorInput) input;
			URI uri = fei.getURI();
			// link the external file into the hidden project under its own path
			String path = fei.getURI().getPath();
			IPath filePath = new Path(path);

			if (filePath.segmentCount() > 1) {
				IFolder theFolder = project.getFolder(filePath.removeLastSegments(1));
				createFolders(theFolder);

			}

			IFile theFile = project.getFile(path);

			theFile.createLink(uri, IResource.REPLACE, null);
			newInput = new FileEditorInput(theFile);
		}
		super.doSetInput(newInput);
	}

	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		IDocumentPartitioner partitioner=getPartitioner();
		ITextSelection selection= (ITextSelection) getSelectionProvider().getSelection();
		partitioner.getContentType(selection.getOffset());

		super.editorContextMenuAboutToShow(menu);
	}

	/**
	 * After a save, the outline page, if one was created, is refreshed from the saved text.
	 */
	protected void editorSaved() {
		super.editorSaved();

		if (this.jaguarOutlinePage != null) {
			 this.jaguarOutlinePage.update();
		}
		
	}

	/**
	 * Runs the format action registered in createActions; nothing happens if that action is not
	 * registered.
	 */
	private void formatText() {
		IAction action = getAction("ContentFormat");
		if (action != null)
			action.run();
	}

	/**
	 * The outline page is created on the first request and cached; editorSaved and update()
	 * refresh this same instance afterwards.
	 */
	public Object getAdapter(Class required) {
		if (IContentOutlinePage.class.equals(required)) {
			if (jaguarOutlinePage == null) {
				jaguarOutlinePage = new JaguarEditorOutlinePage(this);
				if (getEditorInput() != null) {
					jaguarOutlinePage.setInput(getEditorInput());
				}
			}
			return jaguarOutlinePage;
		}
		return super.getAdapter(required);
	}

	public ErrorList getErrors() {
		return errors;
	}

	/**
	 * On the first call, parses the current document text against the grammar model from
	 * JaguarEditor.getGrammarModelNIDR; later calls return the same instance, which update()
	 * changes through updateModel2.
	 */
	public InputDeckInstance getInternalModel() {
		if (internalModel == null) {
			String input = getDocumentProvider().getDocument(getEditorInput()
					).get();
			Importer importer = new Importer(input);
			internalModel = new InputDeckInstance(JaguarEditor
					.getGrammarModelNIDR());

			internalModel.initialize2(importer);
		}
		return internalModel;
	}

	public JaguarEditor getJaguarEditor() {
		return jaguarEditor;
	}

	public IDocumentPartitioner getPartitioner() {
		IDocument document= getTextViewer().getDocument();
		// The cast is valid because initializeEditor installs a JaguarSourceViewerConfiguration,
		// which names the partitioning to look up.
		return ((IDocumentExtension3)document).getDocumentPartitioner(((JaguarSourceViewerConfiguration)getSourceViewerConfiguration()).getConfiguredDocumentPartitioning(getSourceViewer()));
	}

	public ITextViewer getTextViewer() {
		return getSourceViewer();
	}

	/**
	 * Returns a workspace file only when exactly one file maps to the store's location; none or
	 * several give null.
	 */
	private IFile getWorkspaceFile(IFileStore fileStore) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IFile[] files = workspaceRoot.findFilesForLocation(URIUtil.toPath(fileStore.toURI()));
		if (files != null && files.length == 1)
			return files[0];
		return null;
	}

	protected void initializeEditor() {
		super.initializeEditor();
		setSourceViewerConfiguration(new JaguarSourceViewerConfiguration(this, getPreferenceStore()));
	}

	protected boolean isLineNumberRulerVisible() {
		return true;
	}

	/**
	 * Save As is handled here only for inputs outside the workspace or linked workspace files,
	 * which covers every file that doSetInput linked; any other input only prints a message.
	 */
	protected void performSaveAs(final IProgressMonitor progressMonitor) {
		Shell shell = getSite().getShell();
		final IEditorInput input = getEditorInput();
		final IDocumentProvider provider = getDocumentProvider();
		boolean isLinked;
		
		IFile inputFile = input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile()
				: null;
		isLinked = (inputFile != null) ? inputFile.isLinked() : false;
		if ((input instanceof IURIEditorInput && !(input instanceof IFileEditorInput)) || isLinked) {
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
			IPath oldPath = null;
			dialog.setOverwrite(true);
			dialog.setFilterNames(JaguarEditor.EXTENSION_FILTER_NAME);
			dialog.setFilterExtensions(JaguarEditor.EXTENSION_FILTER_EXTENSIONS);
			dialog.setText("Save As DAKOTA input file");

			// A URI input supplies the old path directly; otherwise the linked file's location is
			// used.
			if (input instanceof IURIEditorInput){
				oldPath = URIUtil.toPath(((IURIEditorInput) input).getURI());
			}
			else{
				oldPath = inputFile.getLocation();
			}

			// Presets the dialog with the old name and directory; the matching folders in the
			// hidden project are created first.
			if (oldPath != null && oldPath.segmentCount() > 1) {
				try {
					IProject project = getHiddenProject();

					IPath dirPath = oldPath.removeLastSegments(1);
					IFolder theFolder = project.getFolder(dirPath);

					createFolders(theFolder);
					dialog.setFileName(oldPath.lastSegment());
					dialog.setFilterPath(dirPath.toOSString());

				} catch (CoreException e) {
					e.printStackTrace();
				}
			}

			// A null path means the dialog was cancelled, which is reported through the monitor.
			String path = dialog.open();
			if (path == null) {
				if (progressMonitor != null)
					progressMonitor.setCanceled(true);
				return;
			}

			File localFile = new File(path);
			// Creates and links the chosen file before the text is written to it.
			IFile file = JaguarTextEditor.createNewFile(localFile.getAbsolutePath());
			try {

				String text = provider.getDocument(input).get();

				// Create file
				try (BufferedWriter out = new BufferedWriter(new FileWriter(localFile))) {
					out.write(text);
				}
			} catch (IOException e) {
				String title = TextEditorMessages.AbstractDecoratedTextEditor_error_saveAs_title;
				String msg = MessageFormat.format(TextEditorMessages.AbstractDecoratedTextEditor_error_saveAs_message,
						e.getMessage());
				MessageDialog.openError(shell, title, msg);
				return;
			}

			// open editor
			IFileStore fileStore = null;
			try {
				fileStore = EFS.getStore(localFile.toURI());
			} catch (CoreException ex) {
				String title = TextEditorMessages.AbstractDecoratedTextEditor_error_saveAs_title;
				String msg = MessageFormat.format(TextEditorMessages.AbstractDecoratedTextEditor_error_saveAs_message,
						ex.getMessage());
				MessageDialog.openError(shell, title, msg);
				return;
			}

			IEditorInput newInput;
			if (file != null)
				newInput = new FileEditorInput(file);
			else
				newInput = new FileStoreEditorInput(fileStore);

			try {
				// Opens an editor on the linked file created above.
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("save as problem");
		}
	}

	/**
	 * Saves the document as a DAKOTA template (<code>.dak</code>) chosen by
	 * the user and opens the saved file in an editor.
	 */
	public void performSaveAsTemplate() {
		IProgressMonitor progressMonitor = getProgressMonitor();
		Shell shell = getSite().getShell();
		IEditorInput input = getEditorInput();
		IDocumentProvider provider = getDocumentProvider();

		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		// The input is cast to IURIEditorInput to get the current file's path.
		IPath oldPath = URIUtil.toPath(((IURIEditorInput) input).getURI());

		// Read String from the Properties file
		String templatePath = JaguarPlugin.getDefault().getPreferenceStore()
				.getString("template_path");

		if (oldPath != null) {
			if (oldPath.segmentCount() > 1) {
				try {
					IProject project = getHiddenProject();

					IPath dirPath = oldPath.removeLastSegments(1);
					IFolder theFolder = project.getFolder(dirPath);

					createFolders(theFolder);
					// The extension is swapped for .dak, or .dak is appended when there is none:
					// "run.in" gives "run.dak", "a.b.in" gives "a.b.dak" and "deck" gives
					// "deck.dak".
					String filename = oldPath.lastSegment();
					// Create the template path
					if (filename.lastIndexOf(".") == -1)
						filename += ".dak";
					else
						filename = filename.substring(0, filename.lastIndexOf(".")) + ".dak";
					dialog.setFileName(filename);
					dialog.setFilterPath(dirPath.toOSString());
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}

			// A non-empty template_path preference replaces the start directory; otherwise the
			// dialog starts at the old file's full path.
			if (templatePath != null && templatePath.length() != 0) {
				dialog.setFilterPath(templatePath);
			}

			else {
				dialog.setFilterPath(oldPath.toOSString());
			}
		}

		dialog.setFilterNames(new String[] { "Dakota Template (*.dak)", "All" });
		dialog.setFilterExtensions(new String[] { "*.dak", "*.*" });
		dialog.setText("Save As DAKOTA Template");
		dialog.setOverwrite(true);

		String path = dialog.open();
		if (path == null) {
			if (progressMonitor != null)
				progressMonitor.setCanceled(true);
			return;
		}
		// The status line's monitor keeps the cancel of an earlier cancelled dialog, which would
		// cancel this save and leave the template empty.
		progressMonitor.setCanceled(false);

		File localFile = new File(path);
		// The chosen file is created and linked before the save, so the provider can write to it
		// through a FileEditorInput.
		IFile file = JaguarTextEditor.createNewFile(localFile.getAbsolutePath());

		IFileStore fileStore = null;
		try {
			fileStore = EFS.getStore(localFile.toURI());
		} catch (CoreException ex) {
			EditorsPlugin.log(ex.getStatus());
			String title = TextEditorMessages.AbstractDecoratedTextEditor_error_saveAs_title;
			String msg = NLSUtility.format(TextEditorMessages.AbstractDecoratedTextEditor_error_saveAs_message,
					ex.getMessage());
			MessageDialog.openError(shell, title, msg);
			return;
		}

		// Falls back to a FileStoreEditorInput when linking failed and createNewFile returned
		// null.
		IEditorInput newInput;
		if (file != null)
			newInput = new FileEditorInput(file);
		else
			newInput = new FileStoreEditorInput(fileStore);

		if (provider == null)
			return;

		boolean success = false;
		try {

			// aboutToChange and the changed call in finally bracket the save, which writes the
			// current input's document to the new input with overwrite true.
			provider.aboutToChange(newInput);
			provider.saveDocument(progressMonitor, newInput, provider.getDocument(input), true);

			success = true;

		} catch (CoreException x) {
			IStatus status = x.getStatus();
			// A cancel status gets no error dialog.
			if (status == null || status.getSeverity() != IStatus.CANCEL) {
				String title = TextEditorMessages.AbstractDecoratedTextEditor_error_saveAs_title;
				String msg = NLSUtility.format(TextEditorMessages.AbstractDecoratedTextEditor_error_saveAs_message,
						x.getMessage());
				MessageDialog.openError(shell, title, msg);
			}

		} finally {
			// Runs whether or not the save succeeded, so the editor is opened on the new file in
			// both cases.
			provider.changed(newInput);
			try {
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		}

		// The monitor's cancel flag ends up reflecting whether the save failed.
		if (progressMonitor != null)
			progressMonitor.setCanceled(!success);
	}

	/**
	 * Formats the text after setting it.
	 */
	public void setDocumentText(String text) {
		setDocumentText(text, true);
	}

	public void setDocumentText(String text, boolean format) {
		// Setting the text fires documentChanged, which schedules a debounced update().
		getDocumentProvider().getDocument(getEditorInput()).set(text);
		if (format)
			formatText();
	}

	/**
	 * Runs on the timer thread, and once during viewer creation: it reparses the whole text,
	 * replaces errors and rebuilds every problem marker of the input file.
	 */
	private void update() {
		String input = getDocumentProvider().getDocument(getEditorInput())
				.get();
		Importer importer = new Importer(input);
		getInternalModel().updateModel2(importer);
		errors = getInternalModel().getAllErrorList();

		IFile inputFile = getEditorInput() instanceof IFileEditorInput ? ((IFileEditorInput) getEditorInput()).getFile()
				: null;

		try {
			ArrayList<Map<String, Object>> array = new ArrayList<Map<String, Object>>();
			for (ErrorMessage errMsg : errors) {

				int offset = 0;
				int length = 0;

				// A counter of -1 means the error has no direct offset, so a position is taken
				// from the model references instead.
				if (errMsg.getCurrOffsetCounter() == -1) {

					if (errMsg.getReference() != null) {
						try {
							// Goes from the reference up to its grouping and then to the element
							// above that; when that element exists the marker covers the whole
							// line holding its offset, otherwise just the reference's keyword.
							final ModelElement parent = errMsg.getReference().
									getParentGroupingReference().getParentReference().getParentElement();

							if (parent != null) {

								offset = parent
										.getOffset();

								IDocument doc = this.getDocumentProvider().getDocument(this.getEditorInput());

								length = doc.getLineLength(doc.getLineOfOffset(offset));
							} else {
								offset = errMsg.getReference().getOffset();
								length = errMsg.getReference().getKeywordLength();
							}

						} catch (BadLocationException e) {
							e.printStackTrace();
						} catch (Exception exception) {
							exception.printStackTrace();

						}
					}

				} else {

					// A direct offset is paired with the length of its line.
					offset = errMsg.getCurrOffsetCounter();
					length = errMsg.getLengthOfLine();

				}
				Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

				attributes.put(IMarker.MESSAGE, errMsg.getErrorString());
				try {

					// The line number comes from the raw counter; when that is -1 the lookup
					// throws, the message is printed and the marker has no location attribute.
					attributes.put(
							IMarker.LOCATION, getDocumentProvider().getDocument(this.getEditorInput()).getLineOfOffset(errMsg.getCurrOffsetCounter()) + 1);
				} catch (BadLocationException e) {
					System.err.println("line does not match "
							+ e.getLocalizedMessage());
				}

				// For offset 40 and length 12 the marker spans characters 40 to 52; when no
				// position could be found both stay 0.
				attributes.put(IMarker.CHAR_START, offset);
				attributes.put(IMarker.CHAR_END, (length + offset));

				// Only UNDEFINE errors become errors; every other type is a warning.
				attributes.put(IMarker.SEVERITY, errMsg.getType()
						.equals(ErrorMessage.ERROR_TYPE.UNDEFINE) ?
								IMarker.SEVERITY_ERROR
								: IMarker.SEVERITY_WARNING
								);

				array.add(attributes);

			}
			// All attribute maps are built before the old markers are deleted, so a failure inside
			// the loop leaves the previous markers in place.
			inputFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			for (Map<String, Object> attributes : array) {

				MarkerUtilities.createMarker(ResourceUtil.getResource(this.getEditorInput()), attributes,
						IMarker.PROBLEM);

			}
		} catch (CoreException e1) {
			e1.printStackTrace();
		}
		
		if (this.jaguarOutlinePage != null) {
		// the page assumes it is being called in the UI thread, so execute it in the UI thread
			Display.getDefault().asyncExec(new Runnable() { public void run() {jaguarOutlinePage.update();}});
		}
		
	}	
	
	/**
	 * Updates the folding structure
	 * 
	 * @param positions
	 *            The folding positions
	 */
	public void updateFoldingStructure(List<Position> positions) {

		// Each position gets its own new ProjectionAnnotation, and these replace the whole
		// previous set.
		Annotation[] annotations= new Annotation[positions.size()];

		// this will hold the new annotations along
		// with their corresponding positions
		Map<Annotation, Position> newAnnotations= new ConcurrentHashMap<Annotation, Position>();

		for (int i= 0; i < positions.size(); i++) {
			ProjectionAnnotation annotation= new ProjectionAnnotation();
			newAnnotations.put(annotation, positions.get(i));
			annotations[i] = annotation;
		}
		
		// modifyAnnotations removes the previous set and adds the new one in a single call.
		if (annotationModel != null)
			annotationModel.modifyAnnotations(oldAnnotations, newAnnotations, null);

		// Kept so the next call can remove exactly these annotations.
		oldAnnotations= annotations;
	}

	/**
	 * Updates the highlight marker of the keyword at the caret offset after a
	 * short delay.
	 * @param doc
	 * @param jag
	 * @param caretOffset
	 */
	private void updateHighlight(final IDocument doc,
			final JaguarTextEditor jag, final int caretOffset) {
		
		// Each request gets its own thread, which counts itself in, sleeps 300 ms and counts
		// itself out; only the thread that brings the count back to 0 changes the marker. For
		// requests at 0 and 100 ms, the first wakes at 300 ms and leaves the count at 1, and the
		// second runs at 400 ms.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				highlightmoderator.incrementAndGet();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
					
				}
				// The counter is static, so pending requests from every editor instance are
				// counted together.
				if (highlightmoderator.decrementAndGet() == 0) {
					// Marker and model work is posted to the UI thread.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							// The target file comes from the owning JaguarEditor's input, not from
							// this text editor's own input.
							IFile markerFile = jaguarEditor.getEditorInput() instanceof IFileEditorInput ? ((IFileEditorInput) jaguarEditor.getEditorInput()).getFile()
									: null;
							try {
								IProject project = getHiddenProject();
								// An external input is redirected to its linked file in the hidden
								// project, using the same path mapping as doSetInput.
								if (jaguarEditor.getEditorInput() instanceof FileStoreEditorInput) {
									FileStoreEditorInput fei = (FileStoreEditorInput) jaguarEditor.getEditorInput();
									String path = fei.getURI().getPath();
									IPath filePath = new Path(path);
									if (filePath.segmentCount() > 1) {
										IFolder theFolder = project.getFolder(filePath.removeLastSegments(1));
										createFolders(theFolder);
									}
									markerFile = project.getFile(path);
								}	
								
								IMarker[] markers =  markerFile.findMarkers(jaguarHighlightActiveMarker, false, IResource.DEPTH_INFINITE);
								ModelElement modelElement  = 
									JaguarCompletionProcessor.
									getElementAtOffset(caretOffset,
											doc, 
											jag
										);
										
								// With no model element at the caret, the highlight markers on the
								// file are removed.
								if (modelElement == null) {
									markerFile.deleteMarkers(jaguarHighlightActiveMarker,true,IResource.DEPTH_ZERO);
								}
								else {
									Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
									attributes.put(IMarker.CHAR_START, modelElement.getOffset());
									attributes.put(IMarker.CHAR_END, modelElement.getOffset()+modelElement.getKeywordLength());
									// The existing first marker is replaced only when it has both
									// bounds set and both its start and end differ from the new
									// keyword's.
									if (markers.length > 0) {
										if ( markers[0].getAttribute(IMarker.CHAR_START) != null &&
												markers[0].getAttribute(IMarker.CHAR_END) != null &&
												!markers[0].getAttribute(IMarker.CHAR_END).equals(attributes.get(IMarker.CHAR_END)) &&
												!markers[0].getAttribute(IMarker.CHAR_START).equals(attributes.get(IMarker.CHAR_START))) {
											markerFile.deleteMarkers(jaguarHighlightActiveMarker,true,IResource.DEPTH_ZERO);

											
											MarkerUtilities.createMarker(markerFile, attributes,
													jaguarHighlightActiveMarker);
										}
									}
									else if ( markers.length == 0) {
										// With no highlight marker yet, one is created over the
										// keyword.
										MarkerUtilities.createMarker(markerFile, attributes,
												jaguarHighlightActiveMarker);
									}	
								}	
							} catch (CoreException e) {
								e.printStackTrace();
							}	
						}
					});
						
				}

			}
		});thread.setName("JaguarTextEditor updateHighlight");thread.start();
		
	}
}
