/*
 * Builds a test form page that fills a seven-column wrap layout with 500 text fields, all bound to
 * the same grammar element. Its setters for text and description hand the widget update to the UI
 * thread.
 */
package gov.zenvirio.dart.jaguar.editors;

import gov.zenvirio.dart.jaguar.core.ToolkitWrapper;
import gov.zenvirio.dart.jaguar.core.form.FormLeafText;
import gov.zenvirio.dart.jaguar.core.model.ModelContainer;
import gov.zenvirio.dart.jaguar.core.model.ModelElement;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class TestFormPage extends FormPage {
  /**
   * Keeps the text given to setText while the text field is null.
   */
  String initialStore = null;
  Text text;
  Label description;

  public TestFormPage(JaguarEditor jaguarEditor, String title) {
    super(jaguarEditor, title,title);
  }

  protected void createFormContent(IManagedForm managedForm) {
    ScrolledForm scrollForm = managedForm.getForm();
    final FormToolkit toolkit = managedForm.getToolkit();

    Form form = scrollForm.getForm();
    scrollForm.setText("POOF");

    toolkit.decorateFormHeading(form);

    toolkit.createComposite(scrollForm);


    TableWrapLayout layout = new TableWrapLayout();
    layout.topMargin = 5;
    layout.leftMargin = 5;
    layout.rightMargin = 2;
    layout.bottomMargin = 2;
    layout.numColumns = 7;

    // Looks up the "strategy" element; if the grammar has none, the page is left without a body
    // layout or fields.
    ArrayList<ModelElement> el = JaguarEditor.getGrammarModelNIDR().findElement("strategy");
    if (el == null || el.size() == 0) {
      return;
    }
    ModelElement e = el.get(0);
    ModelContainer c = e.getPointer();
    // Takes the seventh child of the strategy's container; fewer than seven children throws
    // IndexOutOfBoundsException.
    e = c.getAllChildren().get(6);

    form.getBody().setLayout(layout);

    ToolkitWrapper toolkitWrapper = new ToolkitWrapper(toolkit);

    // 500 fields in seven columns fill 72 rows, since 500 / 7 rounds up to 72, and every field is
    // bound to the same element.
    for (int i = 0; i<500; i++) {
      new FormLeafText(toolkitWrapper,form.getBody(),null,e,null,false,0,1,managedForm,null);
    }
    form.updateToolBar();
    
    
  }

  public void setDescription(final String txt) {
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        // Checked when the posted runnable runs on the UI thread; with no label, the call is only
        // logged.
        if (TestFormPage.this.description == null) {
          JaguarEditor.debug("who called this?");
          return;
        }
        TestFormPage.this.description.setText(txt);
      }
    });
  }

  public void setText(final String txt) {
    if (text == null) {
      initialStore = txt;
    }
    else {
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          TestFormPage.this.text.setText(txt);
        }
      });
    }
  }
}
