/*
 * Wraps a sink so the first IOException from write, flush or close is swallowed instead of thrown.
 * The sink marks itself failed and calls onError, a hook that subclasses can override.
 */
package com.squareup.okhttp.internal;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

/**
 * A sink with a single point of failure: if this write/flush/closes fails on its target,
 * future calls are no-ops.
 */
class FaultHidingSink extends ForwardingSink {
  private boolean hasErrors;

  public FaultHidingSink(Sink out) {
    super(out);
  }

  @Override public void write(Buffer source, long byteCount) throws IOException {
    if (hasErrors) {
      // Consume the bytes anyway so the caller's buffer drains as it would after a real write.
      source.skip(byteCount);
      return;
    }
    try {
      super.write(source, byteCount);
    } catch (IOException e) {
      hasErrors = true;
      onError();
    }
  }

  @Override public void flush() throws IOException {
    if (hasErrors) {
      return;
    }
    try {
      super.flush();
    } catch (IOException e) {
      hasErrors = true;
      onError();
    }
  }

  @Override public void close() throws IOException {
    if (hasErrors) {
      return;
    }
    try {
      super.close();
    } catch (IOException e) {
      hasErrors = true;
      onError();
    }
  }

  /**
   * Runs at most once per instance, since every method returns early once hasErrors is set.
   */
  protected void onError() {
  }
}
