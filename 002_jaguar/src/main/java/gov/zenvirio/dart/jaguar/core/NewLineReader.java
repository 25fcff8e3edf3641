package gov.zenvirio.dart.jaguar.core;

/**
 * Returns the text of a string line by line, keeping each line's
 * terminator (Windows, Unix or Mac style).
 */
public class NewLineReader {

    String val;
    int currentOffset = 0;
    
    int windows;
    int unix;
    int mac;
    
    		
	public NewLineReader(String _val) {
        this.val = _val;
        
        this.windows = val.indexOf("\r\n",currentOffset);
        this.unix = val.indexOf("\n",currentOffset);
        this.mac = val.indexOf("\r",currentOffset);		
	}

    
    public String getNextLine()
    {
        if(this.currentOffset >= this.val.length())
            return null;
        
        this.windows = this.val.indexOf("\r\n",currentOffset);
        this.unix = this.val.indexOf("\n",currentOffset);
        this.mac = this.val.indexOf("\r",currentOffset);
        this.windows=(this.windows==-1)?Integer.MAX_VALUE:this.windows;
        this.unix=(this.unix==-1)?Integer.MAX_VALUE:this.unix;
        this.mac=(this.mac==-1)?Integer.MAX_VALUE:this.mac;
            //See if any terminating chars are found
        
        String ret = null;
        
        
        // A missing terminator was mapped to MAX_VALUE so the nearest one wins. CRLF is tested
        // first with <= because its \r ties with mac. For "a\r\nb": windows=1, unix=2, mac=1, so
        // the method returns "a\r\n" and the offset becomes 3.
        if ((this.windows != Integer.MAX_VALUE) && (this.windows <= this.unix && this.windows <= this.mac))
        {
            ret = this.val.substring(currentOffset,windows)+"\r\n";
            currentOffset = windows+2;
        }
        else if ((this.unix != Integer.MAX_VALUE) && (this.unix <= this.windows && this.unix <= this.mac))
        {
            ret = this.val.substring(currentOffset,unix)+"\n";
            currentOffset = unix+1;
        }
        else if ((this.mac != Integer.MAX_VALUE) && (this.mac <= this.windows && this.mac <= this.unix))
        {
            ret = this.val.substring(currentOffset,mac)+"\r";
            currentOffset = mac+1;
        }
        else //we will still return it in this case
        {
            // The last line has no terminator, so a space is added. The tokenizer needs a
            // separator after each token, and this lets the final token match. Moving the offset
            // past the end makes the next call return null.
            ret = this.val.substring(currentOffset,this.val.length())+" ";
            currentOffset = this.val.length()+1; 
        }
        
        return ret;
    }

    private boolean detectedWindows()
    {
        if(this.windows != Integer.MAX_VALUE)
            return true;
        return false;
    }
    private boolean detectedUnix()
    {
        // A file that contains any CRLF is not reported as Unix, even though it also contains \n.
        if(this.windows == Integer.MAX_VALUE && this.unix != Integer.MAX_VALUE)
            return true;
        return false;
    }
    private boolean detectedMac()
    {
        if(this.windows == Integer.MAX_VALUE && this.mac != Integer.MAX_VALUE)
            return true;
        return false;
    }
    
    /**
     * Should only be called after calling getNextLine.
     **/
    public String bestGuessEOL()
    {
        // Looks at the text after the current read position; past the last line ending, at the
        // whole text. A missing terminator is mapped to MAX_VALUE, as in getNextLine. A text
        // without any line ending gets "\n".
        int from = (this.val.indexOf('\n', currentOffset) == -1 && this.val.indexOf('\r', currentOffset) == -1) ? 0 : currentOffset;
        this.windows = this.val.indexOf("\r\n",from);
        this.unix = this.val.indexOf("\n",from);
        this.mac = this.val.indexOf("\r",from);
        this.windows=(this.windows==-1)?Integer.MAX_VALUE:this.windows;
        this.unix=(this.unix==-1)?Integer.MAX_VALUE:this.unix;
        this.mac=(this.mac==-1)?Integer.MAX_VALUE:this.mac;
        if(detectedWindows())
            return "\r\n";
        if(detectedUnix())
            return "\n";
        if(detectedMac())
            return "\r";
        return "\n";
    }
}
