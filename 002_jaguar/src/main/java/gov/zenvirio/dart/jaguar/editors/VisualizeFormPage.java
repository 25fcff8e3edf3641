/*
 * Builds an editor page for execution output: a bold caption, a green status label, a bordered
 * read-only monospace text area across both columns, and a button back to the execute page. Text
 * and description may arrive before the widgets exist. In that case they are kept in the two store
 * fields, which createFormContent passes to the widgets it creates. Once the widgets exist,
 * updates are posted to the UI thread with asyncExec. Private helpers measure the installed fonts
 * and print which ones look monospaced.
 */
package gov.zenvirio.dart.jaguar.editors;

import gov.zenvirio.dart.jaguar.JaguarPlugin;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class VisualizeFormPage extends FormPage {
  /**
   * Holds text given before the text widget exists; it becomes the widget's initial contents.
   */
  String initialTextStore = null;
  /**
   * Holds the trimmed description given before the label exists.
   */
  String initialDescriptionStore = null;
  Text text;
  Label description;

  public VisualizeFormPage(JaguarEditor jaguarEditor, String title) {
    super(jaguarEditor, title,title);
  }
  
  /**
   * Appends later on the UI thread, so callers need not be on it. Before the text widget exists,
   * the text is added to initialTextStore for createFormContent.
   */
  public void appendText(final String txt) {
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        if (text == null)
          initialTextStore = (initialTextStore == null ? "" : initialTextStore) + txt;
        else
          text.append(txt);
      }
    });
  }

  protected void createFormContent(IManagedForm managedForm) {
    ScrolledForm scrollForm = managedForm.getForm();
    final FormToolkit toolkit = managedForm.getToolkit();

    Form form = scrollForm.getForm();
    scrollForm.setText("Visualize Results");

    toolkit.decorateFormHeading(form);

    toolkit.createComposite(scrollForm);


    // Two columns: the caption and the description share the first row, while the output text and
    // the button each span both columns.
    TableWrapLayout layout = new TableWrapLayout();
    layout.numColumns = 2;
    form.getBody().setLayout(layout);

    StyledText l = new StyledText(form.getBody(),SWT.SINGLE | SWT.READ_ONLY);
    l.setText("Execute output:");

    // Bolds the whole caption by making the range cover its full length, here 15 characters.
    StyleRange style1 = new StyleRange();
    style1.start = 0;
    style1.length = l.getText().length();
    style1.fontStyle = SWT.BOLD;
    l.setStyleRange(style1);

    TableWrapData td = new TableWrapData(TableWrapData.FILL);
    l.setLayoutData(td);
    
    description = toolkit.createLabel(form.getBody(), initialDescriptionStore);
    td = new TableWrapData(TableWrapData.FILL_GRAB);
    description.setLayoutData(td);
    // The color is created here, so it is disposed together with the label to release its handle.
    Color color = new Color(Display.getCurrent(),0,150,0);
    description.setForeground(color);
    description.addDisposeListener(e -> color.dispose());

    // Output given earlier through setText or appendText reaches the widget here through
    // initialTextStore.
    text = toolkit.createText(form.getBody(), initialTextStore,SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
    Font mono = new Font(form.getDisplay(),"Courier",10,SWT.NORMAL);
    text.setFont(mono);
    text.addDisposeListener(e -> mono.dispose());
    text.setEditable(false);
    td = new TableWrapData(TableWrapData.FILL_GRAB);
    td.colspan = 2;
    // Fixed 350-pixel height; longer output scrolls with the vertical scrollbar.
    td.heightHint = 350;
    text.setLayoutData(td);

    Button executeButton = toolkit.createButton(form.getBody(), "Return to Execute Problem", SWT.NONE);
    executeButton.setImage(JaguarPlugin.IMAGEREG.imageArrowLeft.getImage());
    executeButton.setToolTipText("Return to Execute Problem tab");
    executeButton.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent e) {
      }

      public void widgetSelected(SelectionEvent e) {
        Display.getDefault().syncExec(new Runnable() {
          public void run() {
            getEditor().setActivePage(JaguarEditor.PAGENAMES.EXECUTE.toString());
          }
        });

      }
    });
    td = new TableWrapData(TableWrapData.LEFT);
    td.colspan = 2;
    executeButton.setLayoutData(td);
    
    form.updateToolBar();


  }


  public void setDescription(String txt) {
    // Drop everything up to and including the second ';'
    if(txt != null) {
      // Example: "a;b;result" gives "result"; with fewer than two ';' the text stays as it is.
      int index1 = txt.indexOf(";", 0);
      if(index1 != -1) {
        int index2 = txt.indexOf(";",index1+1);
        if(index2 != -1) {
          txt = txt.substring(index2+1,txt.length());
        }
      }
    }
    
    // Checked on the calling thread: before createFormContent runs, the trimmed text is stored and
    // becomes the label's initial text.
    if (description == null) {
      initialDescriptionStore = txt;
    }
    else {
      final String txt2 = txt;
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          description.setText(txt2);
        }
      });
    }
  }

  /**
   * Before the text widget exists, the value is stored in initialTextStore for createFormContent.
   * A newline is always added.
   */
  public void setText(final String txt) {
    if (text != null) {
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          text.setText(txt + "\n");
        }
      });
    } else {
      initialTextStore = txt + "\n";
    }
  }

  /**
   * Lists the scalable fonts of the current display and prints each name to standard error. It
   * must run on the UI thread, since Display.getCurrent() is null on other threads.
   */
  private void findMonoSpacedFont() {
    Display display = Display.getCurrent(); 

    ArrayList<String> monoList = walkFonts(display);
    for(String s: monoList) {
      System.err.println("mono font:" + s);
    }
  }

  private boolean isMonospace(GC gc) {
    // Both sample strings have four characters, so equal pixel widths suggest that every glyph has
    // the same advance; a proportional font makes "w" much wider than "l".
    assert "wgh8".length() == "1l;.".length();
    if(gc.textExtent("wgh8").x == gc.textExtent("1l;.").x) {
      return true;
    }
    return false;
  }

  private boolean testFont(Display display, Font font) {
    // A 100x100 scratch image gives the GC a surface to measure on; the GC and the image are
    // disposed in finally blocks even if measuring throws.
    final Image image = new Image(display, 100, 100);
    try {
      boolean ret = false;
      final GC gc = new GC(image);
      try {
        gc.setFont(font);
        System.out.println(isMonospace(gc) + "\t" + font.getFontData()[0].getName());
        // The result is true whenever measuring succeeds; the monospace check is only printed, not
        // returned.
        ret = true;
      } finally {
        gc.dispose();
      }
      return ret;
    } finally {
      image.dispose();
    }
  }

  private ArrayList<String> walkFonts(Display display) {
    ArrayList<String> monoFontList = new ArrayList<String>();
    // The true flag asks for scalable fonts only; each font is disposed right after it is tested.
    for (FontData fontData : display.getFontList(null, true)) {
      final Font font = new Font(display, fontData);
      try {
        if(testFont(display,font)) {
          monoFontList.add(font.getFontData()[0].getName());
        }
      } finally {
        font.dispose();
      }
    }
    return monoFontList;
  }

}
