/*
 * Stand-in for the ColdFusion server's CFOutput: the page writer (Jasper's JspWriterImpl),
 * which can drop all that the page wrote so far.
 */
package coldfusion.runtime;

import jakarta.servlet.ServletResponse;

import java.io.IOException;

import org.apache.jasper.runtime.JspWriterImpl;

public class CFOutput extends JspWriterImpl {
	private boolean inCfoutput;

	public CFOutput(ServletResponse response, int bufferSize) {
		super(response, bufferSize, true);
	}

	public void clearAll() throws IOException {
		clearBuffer();
	}

	public void cfoutput(boolean inCfoutput) {
		this.inCfoutput = inCfoutput;
	}
}
