/*
 * Buffers text like StringWriter but ignores every write once the buffer has grown past maxSize.
 * Each override appends only while the flag is clear and then recomputes it, so callers learn of
 * dropped output from isMaxSizeExceeded rather than from an exception.
 */
package rallemex.common.io;

import java.io.StringWriter;

public class CdStringWriter extends StringWriter {
	private final int maxSize;
	private boolean maxSizeExceeded;
	
	public CdStringWriter(int maxSize) {
		this.maxSize = maxSize;
	}
	
	@Override
	public void write(int c) {
		if (!maxSizeExceeded) {
			super.write(c);
			setupMaxSizeExceeded();
		}
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) {
		if (!maxSizeExceeded) {
			super.write(cbuf, off, len);
			setupMaxSizeExceeded();
		}
	}
	
	@Override
	public void write(String str) {
		if (!maxSizeExceeded) {
			super.write(str);
			setupMaxSizeExceeded();
		}
	}
	
	@Override
	public void write(String str, int off, int len) {
		if (!maxSizeExceeded) {
			super.write(str, off, len);
			setupMaxSizeExceeded();
		}
	}
	
	public boolean isMaxSizeExceeded() {
		return maxSizeExceeded;
	}
	
	private void setupMaxSizeExceeded() {
		// The check runs after appending, so the last accepted write can overshoot: with maxSize
		// 5, writing "abc" then "defg" leaves 7 chars and sets the flag.
		maxSizeExceeded = getBuffer().length() > maxSize;
	}
}
