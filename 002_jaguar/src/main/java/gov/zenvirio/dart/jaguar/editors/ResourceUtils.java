package gov.zenvirio.dart.jaguar.editors;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Stack;

import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.ContainerGenerator;
import org.eclipse.ui.internal.editors.text.WorkspaceOperationRunner;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Static helpers for creating, locating, linking and rebuilding workspace resources and for
 * deleting files on disk.
 */
@Deprecated
public class ResourceUtils {
  public static final String METADATA_FILE_NAME = "metadata.filename";
  public static final String DART_HIDDEN_WORKSPACE = "JAGUAR";

  /**
   * Creates a new input deck file in the given container, filled with the
   * given stub. ".i" is appended to the fileName if it doesn't end with it.
   * 
   * @return the new file, or null if the creation failed or was interrupted
   */
  public static IFile createNewInputDeck(
    IContainer location,
    String fileName,
    String documentStub)
  {
    if(fileName == null) {
      throw new IllegalArgumentException("The fileName must not be null");
    }

    // The clash check compares the name as it is created, with ".i" appended below, ignoring
    // case, so "deck" is matched against an existing "deck.i".
    try {
      IResource resources[] = location.members();
      for(int i = 0; i < resources.length; i++) {
        if (resources[i].getName().equalsIgnoreCase(fileName.toLowerCase().endsWith(".i") ? fileName : fileName + ".i")) {
          throw new IllegalArgumentException("The given fileName already exists.");
        }
      }
    } catch (CoreException e1) {
      // A failure to list the members is only printed, and creation goes on.
      e1.printStackTrace();
    }

    IPath containerPath = location.getFullPath();
    // The suffix test ignores case, so "deck.I" is kept as is and "deck" becomes "deck.i".
    if(! (fileName.toLowerCase().endsWith(".i"))) {
      fileName += ".i";
    }


    IPath newFilePath = containerPath.append(fileName);

    final IFile newFileHandle = IDEWorkbenchPlugin.getPluginWorkspace().getRoot().getFile(
        newFilePath);


    // The scheduling rule covers the highest missing resource whose parent exists. If the file's
    // parent already exists, that is the file itself. For /p/a/b/f.i where only /p exists, it is
    // /p/a.
    ISchedulingRule sRule = null;

    IResource resource = newFileHandle;
    IResource parent = resource.getParent();
    while (parent != null) {
      if (parent.exists()) {
        sRule = resource.getWorkspace().getRuleFactory().createRule(resource);
        break;
      } 
      resource = parent;
      parent = resource.getParent();
    }
    // If the walk reached the root without finding an existing parent, the whole workspace is
    // locked.
    if(sRule == null) {
      sRule = resource.getWorkspace().getRoot();
    }

    // The stub is encoded with the platform default charset.
    byte[] buf = documentStub.getBytes();

    final InputStream initialContents = new ByteArrayInputStream(buf);

    // Runs under sRule, so other workspace operations on the same resources wait until it
    // finishes.
    WorkspaceModifyOperation op = new WorkspaceModifyOperation(sRule) {
      @Override
      protected void execute(IProgressMonitor monitor) throws CoreException {
        try {
          // 2000 units in total: 1000 for generating the container and 1000 for the folders and
          // the file.
          monitor.beginTask(
              IDEWorkbenchMessages.WizardNewFileCreationPage_progress, 2000);
          ContainerGenerator generator = new ContainerGenerator(containerPath);
          generator.generateContainer(new SubProgressMonitor(monitor, 1000));

          IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1000);
          InputStream contents = initialContents;

          try {
            // Create a new file resource in the selected container
            IPath path = newFileHandle.getFullPath();
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            int segments = path.segmentCount();
            // With only two segments (/project/file) the parent is the project itself, so no
            // folder needs to be created.
            if (segments > 2
                && !root.getFolder(path.removeLastSegments(1)).exists()) {
              // If the direct parent of the path doesn't exist, try to
              // create the
              // necessary directories.
              for (int i = segments - 2; i > 0; i--) {
                // i counts down, so folders are created top-down. For /p/a/b/f.i (4 segments), i=2
                // gives /p/a and then i=1 gives /p/a/b.
                IFolder folder = root.getFolder(path.removeLastSegments(i));
                if (!folder.exists()) {
                  folder.create(false, true, subMonitor);
                }
              }
            }

            newFileHandle.create(contents, false, subMonitor);
          } catch (CoreException e) {
            // If the file already existed locally, just refresh to get
            // contents
            if (e.getStatus().getCode() == IResourceStatus.PATH_OCCUPIED) {
              newFileHandle.refreshLocal(IResource.DEPTH_ZERO, null);
            } else {
              throw e;
            }
          }

          // Cancellation is checked only after the file has been created, so a cancelled run can
          // leave the file in place.
          if (subMonitor.isCanceled()) {
            throw new OperationCanceledException();
          }
        } finally {
          // Runs even when creation throws, so the monitor is always closed.
          monitor.done();
        }
      }
    };

    // do steps here to actually do the creation
    try {
      // Forked and cancelable: the operation runs off the calling thread, and the user can cancel
      // it.
      new WorkspaceOperationRunner().run(true,true,op);
      return newFileHandle;
    } catch (InterruptedException e) {
      // Cancelled or interrupted: no dialog is shown, and the caller gets null.
      return null;
    }
    catch (InvocationTargetException e) {
      // Handle exception
      if (e.getTargetException() instanceof CoreException) {
        ErrorDialog.openError(null,
            IDEWorkbenchMessages.WizardNewFileCreationPage_errorTitle, null,
            ((CoreException) e.getTargetException()).getStatus());
      } else {
        IDEWorkbenchPlugin.log(ResourceUtils.class, "createNewFile()", e.getTargetException()); //$NON-NLS-1$
        MessageDialog.openError(null,
            IDEWorkbenchMessages.WizardNewFileCreationPage_internalErrorTitle, NLS
            .bind(
                IDEWorkbenchMessages.WizardNewFileCreationPage_internalErrorMessage,
                e.getTargetException().getMessage()));
      }
       return null;
    }
  }

  /**
   * Depth first: children are removed before their directory. The result of delete is ignored, so
   * anything that cannot be removed stays without an error. A null from listFiles skips the
   * children.
   */
  public static void recursiveDelete(File file) {
    // Delete a file, or a directory together with everything below it
    if (file.exists()) {
      if (file.isDirectory()) {
        File[] files = file.listFiles();
        if (files != null) {
          for (File child : files) {
            recursiveDelete(child);
          }
        }
      }
      // Children are gone by now, so a directory can be deleted too.
      file.delete();
    }
  }

  /**
   * True only if one of the children reported by the workbench adapter is named
   * METADATA_FILE_NAME. A null folder or a missing adapter gives false. The children are cast to
   * IResource.
   */
  public static boolean isArtifactFolder(IResource folder) {
    if(folder == null)
      return false;
    IWorkbenchAdapter adapter = folder.getAdapter(IWorkbenchAdapter.class);
    boolean isArtifact = false;
    if(adapter == null)
      return false;
    Object [] kids = adapter.getChildren(folder);
    for(int i = 0; i < kids.length; i++) {
      if(((IResource)kids[i]).getName().equals(METADATA_FILE_NAME)) {
        isArtifact = true;
        break;
      }
    }
    return isArtifact;
  }

  public static void rebuildProjects() {
    rebuildProjects(null);
  }

  /**
   * Runs a full build of every project in a background job. A null builderID runs all builders;
   * otherwise only that builder runs, with no arguments. Each project gets 100 units of progress.
   */
  public static void rebuildProjects(final String builderID) {
    Job j = new Job("Rebuilding workspace...") {
      protected IStatus run(IProgressMonitor monitor) {
        IProject projects[] = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        monitor.beginTask("Rebuilding workspace...", projects.length * 100);
        IStatus retStatus = Status.OK_STATUS;

        for(IProject project : projects) {
          monitor.subTask(project.getName());

          IProgressMonitor subMon = new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);

          try {
            if (builderID != null) {
              project.build(IncrementalProjectBuilder.FULL_BUILD,builderID, null, subMon);
            }
            else {
              project.build(IncrementalProjectBuilder.FULL_BUILD,subMon);
            }
          }
          catch (CoreException ce) {
            // continue...don't return; the job ends with the failure's status
            retStatus = ce.getStatus();
          }
        }
        return retStatus;
      }
    };

    j.schedule();
  }

  public static void rebuildProject(IProject project) {
    rebuildProject(project, null, null);
  }

  /**
   * builderArgs is used only when builderID is set. A build failure becomes the job's status.
   */
  public static void rebuildProject(final IProject project, final String builderID, final Map builderArgs) {
    Job j = new Job("Rebuilding " + project.getName() + "...") {
      protected IStatus run(IProgressMonitor monitor) {
        try {
          if (builderID != null) {
            project.build(IncrementalProjectBuilder.FULL_BUILD,builderID, builderArgs, monitor);
          }
          else {
            project.build(IncrementalProjectBuilder.FULL_BUILD,monitor);
          }
        }
        catch(CoreException ce) {
          return ce.getStatus();
        }

        return Status.OK_STATUS;
      }
    };

    j.schedule();
  }

  /**
   * returns a IFile for the specified file given a absolution or relative path.
   * 
   * @param project: used to resolve the file if it is not in the workspace
   * @param absFilePath : can be absolute or relative
   * @return IFile, or null if the file doesn't exist
   * @throws CoreException
   * @throw ResourceException thrown if the link can't be created
   */
  public static IFile getFileForLocation(IProject project, String absFilePath)
    throws CoreException, ResourceException
  {
    // Resolution order: the workspace file at that file-system location, then the path relative to
    // the project. Returns null if the path exists neither on disk nor in the workspace.
    Path path = new Path(absFilePath);

    IFile theFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(
        new Path(absFilePath));

    if (theFile == null) {
      theFile = project.getFile(path);
    }

    if(!path.toFile().exists() && !theFile.exists()) {
      return null;
    }

    // Only inside the hidden project is a missing file linked to the path on disk.
    if((theFile == null || !theFile.exists())
        && project.getName().equals(DART_HIDDEN_WORKSPACE))
    {
      try {

        if(!path.isAbsolute())  // a relative path names the file found above, in the working folder
          absFilePath = new Path(path.toFile().getAbsolutePath()).toString();
        if(!absFilePath.startsWith("/"))  // uri builder objects to no '/'
          absFilePath = "/" + absFilePath;

        URI uri = new URI("file", null, absFilePath, null);

        IPath folderPath = theFile.getFullPath();
        // Drops the project segment and the file name, e.g. /JAGUAR/a/b/f.i gives folder a/b.
        IFolder theFolder = project.getFolder(folderPath.removeLastSegments(1).removeFirstSegments(1));

        createFolders(theFolder);
        theFile.createLink(uri, IResource.REPLACE, null);
      }
      catch (URISyntaxException e) {
        // A bad URI is only printed, and the handle is returned without a link.
        e.printStackTrace();
      } catch (ResourceException re) {
        throw re;
      }
    }
    return theFile;
  }


  /**
   * returns a IFile for the specified file given a absolution or relative path.
   * 
   * @param file: used for the IProject
   * @param absFilePath : can be absolute or relative
   * @return IFile, or null if the file doesn't exist
   * @throws CoreException
   * @throw ResourceException thrown if the link can't be created
   */
  public static IFile getFileForLocation(IResource file, String absFilePath)
    throws CoreException, ResourceException
  {
    // Same resolution as the project variant. The file argument supplies only the project and the
    // linked check.
    Path path = new Path(absFilePath);

    IFile theFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(
        new Path(absFilePath));

    if (theFile == null) {
      theFile = file.getProject().getFile(path);
    }

    if(!path.toFile().exists() && !theFile.exists()) {
      return null;
    }

    // A link is made only when the given resource is itself linked and lies in the hidden project.
    if(file.isLinked() &&
        (theFile == null || !theFile.exists())
        && file.getProject().getName().equals(DART_HIDDEN_WORKSPACE))
    {
      IProject project = file.getProject();
      try {

        if(!path.isAbsolute())  // a relative path names the file found above, in the working folder
          absFilePath = new Path(path.toFile().getAbsolutePath()).toString();
        if(!absFilePath.startsWith("/"))  // uri builder objects to no '/'
          absFilePath = "/" + absFilePath;

        URI uri = new URI("file", null, absFilePath, null);

        IPath folderPath = theFile.getFullPath();
        IFolder theFolder = project.getFolder(folderPath.removeLastSegments(1).removeFirstSegments(1));

        createFolders(theFolder);
        theFile.createLink(uri, IResource.REPLACE, null);
      }
      catch (URISyntaxException e) {
        e.printStackTrace();
      } catch (ResourceException re) {
        throw re;
      }
    }
    return theFile;
  }

  /**
   * Walks up to the first existing container, pushing each missing folder, then pops so each
   * parent exists before its child. E.g. for a/b/c with only a present: push c, then b; create b,
   * then c.
   */
  public static void createFolders(IFolder folder) throws CoreException {
    Stack<IFolder> folders = new Stack<IFolder>();

    // Collect the missing folders up to the first existing parent, then create them top-down
    IContainer c = folder;
    while ((c instanceof IFolder) && !c.exists()) {
      folders.push((IFolder) c);
      c = c.getParent();
    }

    while (!folders.isEmpty()) {
      IFolder newFolder = folders.pop();
      if (!newFolder.exists()) {
        newFolder.create(false, true, new NullProgressMonitor());
      }
    }

  }
  /**
   * Creates and opens the hidden project on demand. Repeated calls return the same project.
   */
  public static IProject getHiddenProject() throws CoreException {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    IProject project = root.getProject(DART_HIDDEN_WORKSPACE);
    if(!project.exists()) {
      project.create(null);
    }
    if(!project.isOpen()) {
      project.open(null);
    }
    return project;
  }


}
