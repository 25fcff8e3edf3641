/*
 * Turns deck text into a series of KeywordGroups, optionally piping it through the external
 * dakreord program first. The constructor settles the text once and wraps it in a NewLineReader;
 * it uses the reordered output when reordering succeeds and the input otherwise. getNextKeyword2
 * pulls lines from that reader and splits them into comment, quote, number, keyword and unknown
 * parse objects. Each object gets absolute offsets taken from currentOffset. A group ends at its
 * second keyword or at a comment after the keyword line, and tokens read past that point wait in
 * saveList for the next call.
 */
package gov.zenvirio.dart.jaguar.core;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.core.parse.BaseParseObject;
import gov.zenvirio.dart.jaguar.core.parse.CommentParseObject;
import gov.zenvirio.dart.jaguar.core.parse.KeywordGroup;
import gov.zenvirio.dart.jaguar.core.parse.KeywordParseObject;
import gov.zenvirio.dart.jaguar.core.parse.NumberParseObject;
import gov.zenvirio.dart.jaguar.core.parse.QuoteParseObject;
import gov.zenvirio.dart.jaguar.core.parse.UnknownParseObject;
import gov.zenvirio.dart.jaguar.editors.ConsoleDisplayMgr;
import gov.zenvirio.dart.jaguar.editors.JaguarEditor;
import gov.zenvirio.dart.jaguar.editors.StreamGobbler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;

public class Importer {
  
  /**
   * Text the reader walks: the dakreord output when reordering ran and succeeded, otherwise the
   * input itself; every parse offset indexes into it.
   */
  String dakreorderString;
  
  private static String getContent(File file) 
  {        
      // Reads the whole file into one buffer sized by its length and decodes it with the platform
      // default charset; open and read errors come back as UncheckedIOException, so the File
      // constructors throw no checked exception.
      byte[] buffer = new byte[(int) file.length()];
      BufferedInputStream f = null;
      try {
          f = new BufferedInputStream(new FileInputStream(file));
          f.read(buffer);
      } catch (FileNotFoundException e) {
          throw new UncheckedIOException(e);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
    } finally {
          if (f != null) try { f.close(); } catch (IOException ignored) { }
      }
      return new String(buffer);
  }

  NewLineReader reader = null;
  /**
   * Position in dakreorderString where the next line read by getNextKeyword2 starts; it is added
   * to match offsets so each parse object carries absolute start and end positions.
   */
  int currentOffset = 0;
  /**
   * Lines gathered by the deprecated getNextKeyword before it meets a keyword line.
   */
  String bufferText = "";
  int extraOffset = 0;
  /**
   * Tokens read past the end of the current group, handed out first by the next getNextKeyword2
   * call.
   */
  LinkedList<BaseParseObject> saveList = new LinkedList<BaseParseObject>();

  public Importer(File file) {
    this(getContent(file));
  }
  public Importer(File file, boolean runDakReorder) {
    this(getContent(file),runDakReorder);
  }
  public Importer(String input)
  {
    this(input,false);
  }
  
  public Importer(String input, boolean runDakReorder)
  {
    
    // Reordering runs once, here; every failure path in runDakotaReorder gives back the input, so
    // the reader still gets text.
    if (runDakReorder) {
      this.dakreorderString = runDakotaReorder(input);
    }
    else {
      this.dakreorderString = input;
    }
    if (this.dakreorderString != null) {
      reader = new NewLineReader(this.dakreorderString);
    }
    else
      System.err.println("reader is null");
  }
  
  public String getDakReorderString()
  {
    return this.dakreorderString;
  }

  public String getEOL()
  {
    // bestGuessEOL scans from the current read position, or the whole text once no line end is
    // left; it prefers \r\n, then \n, then \r, and defaults to \n.
    return reader.bestGuessEOL();
  }
  
  @Deprecated
  public String getNextKeyword()
  {
      // Shares the reader with getNextKeyword2, so using both on one Importer splits the lines
      // between them.
      String currentLine = getNextLine();
      while(currentLine != null) {
        // The token is the run before the first space or '=', lowercased, with one trailing comma
        // removed; e.g. "  Method,\n" trims to "Method," and becomes "method".
        String currentToken = currentLine.trim().split("[ =]")[0].toLowerCase();
        if(currentToken.endsWith(","))
          currentToken = currentToken.substring(0, currentToken.length()-1).trim();
        boolean isKeyword = false;
        for(String keyword : JaguarEditor.getGrammarModelNIDR().getSectionNameToken())
        {
          if(currentToken.equals(keyword)) {
              isKeyword = true;
              break;
          }
        }
        if(!isKeyword) {
          for(String keyword : JaguarEditor.getGrammarModelNIDR().getElementNameToken())
          {
            if(currentToken.equals(keyword)) {
                isKeyword = true;
                break;
            }
          }
        }
        if(isKeyword) {
          // Non-keyword lines read before the keyword line come out joined with it, so each return
          // ends at a keyword line.
          String returnVal = bufferText + currentLine;
          bufferText = "";
          System.err.println("(keyword matched) returning returnVal:"+returnVal);
          return returnVal;
        }
        bufferText += currentLine;
        currentLine = getNextLine(); //update for loop
      }
      // Reached only once the reader is exhausted: whatever is buffered is returned.
      String returnVal = bufferText;
      bufferText = currentLine;
      System.err.println("(rest of doc) returning returnVal:"+returnVal);
      return returnVal;
}
      
  
  
  /* This method continues to grab the next line until it encounters the
   * 2nd keyword. The tokens read after that 2nd keyword are kept in
   * saveList so that they will be returned on the next call. */

  
  public KeywordGroup getNextKeyword2()
  {
    
    // Each match is one token plus its trailing run of whitespace, '=' or ',': group 1 a # comment
    // to line end, 2 a double- or single-quoted string, 3 an optional-minus integer or decimal or
    // a lone ?, 4 a run of letters, digits and underscores, 5 any other non-space run.
    // Alternatives are tried in order, so "10" is a number, not group 4. A token needs a separator
    // after it, which NewLineReader supplies by appending a space to an unterminated last line.
    String regex = "(?:(#.*)|((?:\\\"[^\\\"]*\\\")|(?:'[^']*'))|((?:-?\\d+(?:\\.\\d+)?)|\\?)|([[a-zA-Z]_[0-9]]+)|([^\\s]+))(?:[\\s=,]+)";
      // foundKeyword counts group-4 tokens in this call, and a second one ends the group;
      // keywordHit records that one was seen, previousKeywordLine that a finished line held it,
      // newLineAfterKeyword that reading has moved past it.
      int foundKeyword = 0;
      boolean keywordHit = false;
      boolean previousKeywordLine = false;
      boolean commentAfterKeyword = false;
      boolean newLineAfterKeyword = false;
      KeywordGroup keywordGroup = new KeywordGroup();
      // Saved tokens are drained first and join the group until a second keyword is next, which
      // stays saved for the following call. E.g. saved [max_iterations, 10] both go in, the list
      // empties, and reading goes on with foundKeyword at 1.
      while(saveList.size() > 0) {
        if(saveList.peek() instanceof KeywordParseObject && foundKeyword == 1) {
          return keywordGroup;
        }
        BaseParseObject obj = saveList.removeFirst();
        keywordGroup.add(obj);
        if(obj instanceof KeywordParseObject) {
          foundKeyword++;
          keywordHit = true;
        }
      }
      String currentLine = getNextLine();
      while(currentLine != null) {
        if(keywordHit)
          newLineAfterKeyword = true;
        // Offsets add currentOffset, the start of this line in the whole text, and m.end()
        // includes the separator: at offset 100 the line "  tabular_graphics_data\n" yields a
        // keyword spanning 102 to 124.
        Matcher m = Pattern.compile(regex).matcher(currentLine);
        while(m.find()) {
            BaseParseObject read = null;
            if (m.group(1) != null) {
                read = new CommentParseObject(m.group(1), currentOffset + m.start(), currentOffset + m.end() );
                //The only parse object to set this flag, will ensure that if comment is encountered after keyword for q-type this getNextKeyword2() will stop (and not match the next keyword on next invocation).
                if(previousKeywordLine)
                  commentAfterKeyword = true;
            } else if (m.group(2) != null) {
                read = new QuoteParseObject(m.group(2), currentOffset + m.start(), currentOffset + m.end());
            } else if (m.group(3) != null) {
                read = new NumberParseObject(m.group(3), currentOffset + m.start(), currentOffset + m.end());
            } else if (m.group(4) != null) {
                keywordHit = true;
                foundKeyword++;
                read = new KeywordParseObject(m.group(4), currentOffset + m.start(), currentOffset + m.end());
            } else if (m.group(5) != null) {
                read = new UnknownParseObject(m.group(5), currentOffset + m.start(), currentOffset + m.end());
            } else {
                System.out.println("something went wrong! " +m.group(0));
                read = new UnknownParseObject(m.group(0), currentOffset + m.start(), currentOffset + m.end());
            }
            // Tokens go to saveList once a second keyword appears, once a comment has followed a
            // keyword line, or for a comment on a line after the keyword. A comment line between
            // two keyword lines, and all after it, therefore starts the next group; a comment on
            // the same line as a keyword just read stays here.
            if (foundKeyword > 1 || commentAfterKeyword == true || (read instanceof CommentParseObject && newLineAfterKeyword == true)) {
              saveList.add(read);
            } else {
              keywordGroup.add(read);
            }

          }
        
        //we gotoNext line
        if(keywordHit)
            previousKeywordLine = true;
        // The line length includes its terminator, so currentOffset stays aligned with
        // dakreorderString across lines and calls.
        currentOffset = currentOffset+currentLine.length();
        // The line holding the second keyword is matched to its end first. E.g. lines "method\n"
        // and "  max_iterations = 10\n" return a group holding only method, with max_iterations
        // and 10 saved.
        if(foundKeyword > 1)
          break;
        currentLine = getNextLine();
      }
      // Also reached at end of text; an empty group means nothing was left to read.
      return keywordGroup;

}
  
  public String getNextLine()
  {
    return reader.getNextLine();
  }
  
  public void resetCounter()
  {
    // Only the offset restarts; the reader position and saveList are kept.
    this.currentOffset = 0;
  }
  private String runDakotaReorder(final String documentText) {
    // asyncExec runs each console write on the SWT UI thread without blocking this method; this
    // first one shows the text before reordering.
    Display.getDefault().asyncExec(
        new Runnable() {
          public void run() {
            ConsoleDisplayMgr.getDefault().clear();
            ConsoleDisplayMgr.getDefault().println(
                "---- ORIGINAL (1 of 3) ----\n"+documentText,
                1);
          }
        });

    String osName = System.getProperty("os.name");
    String osArch = System.getProperty("os.arch");
    final String program;
    String shortProgramName;
    // The binary is chosen from os.name and os.arch: program is its path inside the plugin bundle,
    // shortProgramName its name in the install-location folder. Any other system gets the input
    // back unchanged.
    if (osName.contains("Window")) {
      program = "mswin/dakreord.exe";
      shortProgramName = "dakreord.exe";
    } else if (osName.contains("Linux") && osArch.contains("64")) {
      program = "linux64/dakreord";
      shortProgramName = "dakreord";
    } else if (osName.contains("Linux") && !osArch.contains("64")) {
      shortProgramName = "dakreord";
      program = "linux32/dakreord";
    } else if (osName.contains("Mac") && osArch.contains("ppc")) {
      shortProgramName = "dakreord";
      program = "macosx/ppc/dakreord";

    } else if (osName.contains("Mac") && !osArch.contains("ppc")) {
      // just assuming here
      shortProgramName = "dakreord";
      program = "macosx/x86_32/dakreord";
    }
    else {
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          ConsoleDisplayMgr.getDefault().println("Could not detect type", 2);
      }});

      return documentText;

    }
    String stringOutput = null;
    try {
      File executable = null;
      // try to find the executable in the install location, otherwise in the plugin bundle
      try {
        // The thrown Exception routes a missing install copy into the same fallback as a failed
        // lookup, the bundle entry resolved through FileLocator.
        executable = new File(
            FileLocator
                .toFileURL(Platform.getInstallLocation().getURL())
                .getPath()
                + File.separator + "dakreorder" + File.separator + shortProgramName);
        if (!executable.exists()) {
          throw new Exception("dakreord not found");
        }
      } catch (Exception e) {
        URL where = Platform.getBundle("gov.zenvirio.dart.jaguar").getEntry("/files/dakreorder/" + program);
        URL url = FileLocator.resolve(where);
        executable = new File(url.getPath());
      }
      // A missing executable is only logged; the run then ends in a non-zero exit or an exception,
      // and both paths return the input.
      if (!executable.exists()) {
        JaguarPlugin.logError("dakreord not found: " + executable.getAbsolutePath(), null);
      }
      // try to get the workspace location
      File wspace = new File(Platform.getInstanceLocation().getURL()
          .getFile());
      // dakreord gets the path of a file named specsum in the workspace root as its one argument.
      File specsumFile = new File(wspace, "specsum");

      final String[] cmd = new String[3];

      if (osName.contains("Window")) {
        cmd[0] = "cmd.exe";
        cmd[1] = "/c";
        // cmd /c strips the first and last quote of a command string that begins with one, so the
        // outer pair keeps both quoted paths intact when they contain spaces.
        cmd[2] =
            "\""
                + "\"" + executable.getAbsolutePath() + "\""
                + " " + "\""  
                + specsumFile.getAbsolutePath()
                + "\"" + "\"";
      } else {
        cmd[0] = "/bin/bash";
        cmd[1] = "-c";
        // Single quotes make bash take each path as a single word.
        cmd[2] =
            "'" + executable.getAbsolutePath() + "'" + " " + "'"
                + specsumFile.getAbsolutePath() + "'";

      }

      Display.getDefault().asyncExec(
          new Runnable() {
            public void run() {
              ConsoleDisplayMgr.getDefault().println(
                  "\n---- RUNNING DAKREORD (2 of 3) ----\nCommand: "
                      + cmd[2] + "\n", 1);
            }
          });

      // Both stream readers start before stdin is written, so the child cannot stall on a full
      // stdout or stderr pipe while it is still being fed.
      final Process proc = new ProcessBuilder(cmd).start();
      StreamGobbler streamGobblerError = new StreamGobbler(proc.getErrorStream(), 2, null);
      StreamGobbler streamGobblerOutput = new StreamGobbler(proc.getInputStream(), 1, null);
      streamGobblerError.start();
      streamGobblerOutput.start();


      // Returns outputStream of the process.
      // In the case of the Process object from ProcessBuilder, the output of
      // the subprocess's standard input is sent on this
      // stream (process.getOutputStream()).
      OutputStream stdin = proc.getOutputStream();
      //bring into dakreord!!
      stdin.write(documentText.getBytes());
      stdin.flush();
      // Closing stdin marks end of input for dakreord; getBytes encoded the text with the platform
      // default charset.
      stdin.close();
      // outputCode is final so the console Runnable below can read it.
      final int outputCode = proc.waitFor();

      // wait for the output thread to finish capturing all output before using it
      while(true) {
        // Both gobblers are awaited, so stderr is complete before it is checked below. The check
        // repeats every 500 ms and posts a notice each time.
        if(!streamGobblerOutput.isAlive() && !streamGobblerError.isAlive()) {
          break;
        }
        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            ConsoleDisplayMgr.getDefault().println("Process has ended, but waiting to finish capturing all output", 
                1);
          }});
        Thread.sleep(500);
        
      }
      // A non-zero exit returns the input; a zero exit still falls back to the input when anything
      // reached stderr.
      if (outputCode == 0) {
        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            ConsoleDisplayMgr.getDefault().println("Dakreord completed ok", 1);
          }});
        
      } 
      else {

        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            ConsoleDisplayMgr
                .getDefault()
                .println(
                    "Dakreord did not terminate correctly.  Error code= " + outputCode,
                    2);
          }});
        
        return documentText;
      }
      // the gobbler ends each line with "\n": a CRLF deck gets its line ends back
      stringOutput = documentText.contains("\r\n") ? streamGobblerOutput.toString().replace("\n", "\r\n") : streamGobblerOutput.toString();
      final String stdout = stringOutput;
      String stderr = streamGobblerError.toString();
      // Any stderr text, even a warning, discards the reordered output.
      if (stderr.length() > 0) {
        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            ConsoleDisplayMgr.getDefault().println("DAKOTA detected possible issue(s) in the input deck. However, JAGUAR will attempt to continue.  Some errors may be discarded.", 2);
          }});
        
        return documentText;
      
      } else {
        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            ConsoleDisplayMgr.getDefault().println("Dakreord content has NO errors, so will use dakreord result", 1);
            ConsoleDisplayMgr.getDefault().println("\n---- RESULT (3 of 3) ----\n"+stdout, 
                1);
          }});


      }

    } 
    catch (Exception e) {
      // Any exception, including an interrupt while waiting, is logged and the unchanged input is
      // used.
      JaguarPlugin.logError("Error while running dakreord",e);
      return documentText;
      
    }
    // Here stringOutput holds the reordered text, with CRLF line ends when the input had any.
    return stringOutput;
  }

}
