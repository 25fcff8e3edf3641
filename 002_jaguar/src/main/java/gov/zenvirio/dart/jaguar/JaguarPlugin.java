/*
 * Acts as the plug-in's activator and central access point. The constructor stores itself in a
 * static field that both getDefault and getInstance return, loads an optional resource bundle and
 * creates a console manager. The static logging helpers build Status objects under the plug-in id
 * and write them to the plug-in log, so they need that instance to exist first. The IMAGEREG enum
 * names each icon: initializeImageRegistry registers every constant's file from the icons folder
 * under the constant's name, and the enum's getters read back from that same registry. Form colors
 * and the partition scanner are created lazily and cached, and stop releases the form colors.
 */
package gov.zenvirio.dart.jaguar;

import gov.zenvirio.dart.jaguar.editors.ConsoleDisplayMgr;
import gov.zenvirio.dart.jaguar.editors.partition2.scanner.JaguarPartitionScanner;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class JaguarPlugin extends AbstractUIPlugin
{

	//The shared instance.
	private static JaguarPlugin plugin;

	//Resource bundle.
	private ResourceBundle resourceBundle;

	//Shared Form colors
	private FormColors formColors;
	
	//Provide a color provider
	ColorProvider colorProvider = new ColorProvider();
	
	/**
	 * The same provider object is returned on every call; it is created along with the plug-in
	 * object.
	 */
	public ColorProvider getColorProvider(){ return colorProvider; }
	
	/**
	* Registered images and the icon files they are loaded from
	*/
	public enum IMAGEREG {
		/**
		 * Each constant pairs a registry key, which is its own name, with a file under icons/. For
		 * example, imageAdd is registered as "imageAdd" from icons/add.png. Two constants may
		 * share a file, as imageFont and imageFontToggle do with font.png, and each still gets its
		 * own key.
		 */
		imageLevel1("bricks.png"), 
                imageLevel2("brick.png"),
                imageCollapseAll("collapseall.gif"),
                imageDelete("delete.png"),
                imageLevel3_mutualExclusive("chart_organisation.png"),
                imageInformation("information.png"),
                imageAccept("accept.png"),
                imageExclamation("exclamation.png"),
                imageWarning("error.png"),
                warning_decorator("warn_ovr.gif"),
                error_decorator("error_ovr.gif"),
                imageLevel3_subSection("bullet_green.png"),
                imageExpandAll("expandall.gif"),
                imageAdd("add.png"),
                imageDuplicate("page_copy.png"),
                imageArrowLeft("arrow_left.png"),
                imageTable("table.png"),
                imageFont("font.png"),
                imageHorizontal("th_horizontal.gif"),
                imageVertical("th_vertical.gif"),
                imageRun("run.gif"),
                imageFontToggle("font.png"),
                imageTrash("bin_empty.png"),
                imageArrowDown("arrow_down.png"),
                imageTypeInteger("integer.png"),
                imageTypeReal("real.png"),
                imageTypeString("string.png"),
                imageComment("comment.png"),
                imageLink("link.png"),
                imageHelp("help.png"),
                imageArrowRightTurn("arrow_turn_right_rotated.png"),
                imageArrowUp("arrow_up.png"),
                imagePageFlow("page_white_put.png"),
                imageEye("eye.png"),
                imagePageDefine("page_white_edit.png"),
                imageComputer("computer.png"),
                imagePageMagnify("page_white_magnify.png"),
                imagePageGo("page_white_go.png"),
                imageNumber1("Number_1.png"),
                imageNumber2("Number_2.png"),
                imageNumber3("Number_3.png"),
                imageNumber4("Number_4.png"),
                imageStar("star.png"),
                imageEmpty("empty.png"), 
                imagePageWhite("page_white.png"), 
                imageFolder("folder.png"), 
                imagePageMedal("page_white_medal.png"), 
                imagePageStar("page_white_star.png"), 
		imageFolderStar("folder_star.png"), 
                imageFolderEdit("folder_edit.png"),
                imageEdit("pencil.png"),
                imageSave("disk.png"),
			imageArrowUndo("arrow_undo.png"),
                imageAsterickRed("asterisk_red.png"), 
                imageAsterickOrange("asterisk_orange.png"), 
                imageAsterickYellow("asterisk_yellow.png");

                
                /**
                 * File name relative to the icons folder, set once by the constructor.
                 */
                String file;
                
                public String getFile()
                {
                    return file;
                }
		/**
		 * Get the name of the image
		 */
		public String getName() { return this.toString(); }
                
		/**
		 * Private enum constructor
		 */
		private IMAGEREG(String _file){ file = _file; }
			
		/**
		 * Get the image
		 */
		public Image getImage() {
			// AbstractUIPlugin fills the registry through initializeImageRegistry on first access,
			// so the first call here registers all icons. ImageRegistry.get returns null for a key
			// that was never put.
			return JaguarPlugin.getInstance().getImageRegistry().get(this.toString());		
		}
			
		/**
		 * Get the image descriptor from the registry
		 */
		public ImageDescriptor getImageDescriptor(){			
			// Returns the descriptor stored by registerImage, or null if that key was never put
			// because the bundle was not found or loading threw.
			return JaguarPlugin.getInstance().getImageRegistry().getDescriptor(this.toString());
		}
	}
	
	/**
	 * The constructor.
	 */
	public JaguarPlugin() {
		super();
		// Published before the remaining setup, so getDefault and getInstance return this object
		// from here on.
		plugin = this;
		try {
			resourceBundle = ResourceBundle.getBundle("gov.zenvirio.dart.jaguar.JaguarPluginResources");
		} 
		catch (MissingResourceException x) {
			// A missing bundle is tolerated; getResourceString then returns each key unchanged.
			resourceBundle = null;
		}
		new ConsoleDisplayMgr("Jaguar Console");
	}
	/**
	 * Log an information message
	 */		
	public static void logInfo(String message){
		log(IStatus.INFO,IStatus.OK, message, null);
	}
	
	/**
	 * Log an error message
	 */
	public static void logError(Throwable exception)
	{
		// Supplies a generic message so callers with only an exception still get an ERROR entry.
		logError("Unexpected Exception", exception);
	}	
	
	public static void logError(String message, Throwable exception)
	{
		log(IStatus.ERROR, IStatus.OK, message, exception);
	}	
	
	public static void log(int severity, int code, String message, Throwable exception)
	{
		log(createStatus(severity, code, message, exception));
	}
	
	public static IStatus createStatus(int severity, int code, String message, Throwable exception)
	{
		// Every status carries the plug-in id as its source, whatever its severity or code.
		return 	new Status(severity, "gov.zenvirio.dart.jaguar", code, message, exception);	
	}
	
	public static void log(IStatus status)
	{
		// Needs the plug-in object to be constructed, because getDefault returns null before that.
		getDefault().getLog().log(status);
	}
	
    // showErrorDialog displays the given error text in an error dialog.
    public static void showErrorDialog(String error) {
        // puts the error text into a status for use in the error dialog.
        Status status = new Status(IStatus.ERROR, "gov.zenvirio.dart.jaguar", IStatus.OK, error, null);
        // Display.getCurrent returns null off the UI thread, so this must be called on the UI
        // thread. The null message makes the dialog show the status message as its main text.
        ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Jaguar Error",
                              null, // no special message
                              status);
    }
	
	/**
	 * Registers every IMAGEREG image in the image registry
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry registry)
	{
		// The base registrations are kept, and the loop then adds one entry per IMAGEREG constant.
		super.initializeImageRegistry(registry);
	
		for (IMAGEREG i : IMAGEREG.values())
		{
                    registerImage(registry, i.getName(), i.getFile());
                }
       }
	
	/**
	 * Resolved once, when the class loads. It is null if no bundle with this id is installed, and
	 * in that case registerImage adds nothing.
	 */
	final static Bundle bundle = Platform.getBundle("gov.zenvirio.dart.jaguar");
	 private void registerImage(ImageRegistry registry, String key, String fileName)
		{
			try
			{
				// Paths are relative to the bundle root, so imageSave resolves to icons/disk.png.
				IPath path = new Path("icons/"+fileName);

				if (bundle != null)
				{
					// FileLocator.find searches the bundle and its fragments for the path.
					ImageDescriptor desc = ImageDescriptor.createFromURL(FileLocator.find(bundle, path, null));
					registry.put(key, desc);
				}
			} catch (Exception e)
			{
				// A failure for one icon is printed and skipped, so the remaining constants in the
				// loop still register.
				e.printStackTrace();
			}
		}	
	
	/**
	 * Handle to shared Form colors
	 */
	public FormColors getFormColors(final Display display)
	{
		// Created once, on the first call, with the display passed at that time. Later calls
		// return that instance whatever display they pass.
		if (formColors == null)
		{
			formColors = new FormColors(display);
			// Marked shared so form toolkits built on it do not dispose it; stop disposes it
			// instead.
			formColors.markShared();
		}
		
		return formColors;
	}
	
	/**
	 * Returns the shared instance.
	 */
	public static JaguarPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Returns the shared instance.
	 */
	public static JaguarPlugin getInstance() {
		return plugin;
	}
	/**
	 * Returns the workspace instance.
	 */
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}
	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle = JaguarPlugin.getDefault().getResourceBundle();
		try {
			// Falls back to the key itself both when the bundle failed to load and when the key is
			// absent, so an unknown key "x" returns "x".
			return (bundle != null) ? bundle.getString(key) : key;
		} 
		catch (MissingResourceException e) {
			return key;
		}
	}
	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	/**
	 * Disposes the shared form colors before stopping the plugin.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		try
		{
			// Nulled after disposal, so a later getFormColors call builds a fresh instance rather
			// than returning a disposed one.
			if (formColors != null)
			{
				formColors.dispose();
				formColors = null;
			}
		}
		
		finally
		{
			// Runs in finally so the base class still stops even if disposing the colors throws.
			super.stop(context);
		}
	}
       
       // internal cached copy of the partition scanner
        private JaguarPartitionScanner jaguarPartitionScanner;

        // the Jaguar Partition Type name for the partitioning
   public final static String JAGUAR_PARTITIONING="Jaguar_Partitioning";     
    
    public JaguarPartitionScanner getMyPartitionScanner()
    {
        // One scanner is created on the first request and reused for every later call on this
        // plug-in instance.
        if (jaguarPartitionScanner == null) jaguarPartitionScanner = new JaguarPartitionScanner();
        return jaguarPartitionScanner;
    }
}
