package valvadex.agent.trace.body;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class BodyBuffer {
	private final int max;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private volatile boolean complete;

	public BodyBuffer(int max) {
		this.max = max;
	}

	public synchronized void append(byte[] b, int off, int len) {
		out.write(b, off, Math.min(len, max - out.size()));
	}

	public synchronized boolean isLimitReached() {
		return out.size() >= max;
	}

	public synchronized int length() {
		return out.size();
	}

	public void markComplete() {
		complete = true;
	}

	public boolean isComplete() {
		return complete;
	}

	public synchronized String toString() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
