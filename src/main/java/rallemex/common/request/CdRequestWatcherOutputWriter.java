/*
 * Appends the watcher's records to three semicolon-separated CSV files, each opened on first use
 * in append mode, with a header only when the file is new. Every public method is synchronized and
 * writes then flushes, so lines from concurrent callers never interleave and each call's lines are
 * flushed before it returns. Open, write and flush failures are logged and reported to the watcher
 * through onOutputWriterError. A kind whose open failed keeps a null writer and is retried on its
 * next call. shutdown closes and clears all writers, so a later write reopens the same file and
 * appends without a second header.
 */
package rallemex.common.request;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes what the watcher records into three CSV files of the output directory, one line per
 * item: the completed requests, the GC events and the errors. The file names end with the run
 * id. Any I/O failure stops the watcher.
 */
public class CdRequestWatcherOutputWriter {

  private final CdRequestWatcher watcher;
  private final File directory;
  private final String runId;

  @Nullable
  private Writer requests;
  /**
   * Null until the first write of its kind, after a failed open, and after shutdown.
   */
  @Nullable
  private Writer gcEvents;
  @Nullable
  private Writer errors;

  public CdRequestWatcherOutputWriter(final @NotNull CdRequestWatcher watcher, final @NotNull String runId, final @NotNull String output) {
    this.watcher = watcher;
    // The directory is only created later, by open, when a file is first needed.
    this.directory = new File(output);
    // The run id is a date and time, e.g. "25-03-24 14:02:11": ':' is not allowed in file names
    // on every system.
    this.runId = runId.replace(':', '-').replace(' ', '_');
  }

  public synchronized void writeRequests(final @NotNull CdRequestBuffer buffer) {
    if (requests == null) {
      requests = open("requests", "connection;category;type;httpStart;httpMS;servletStart;servletMS;payloadStart;payloadMS;loadSchemaTokenMS;majorGcMS");
    }
    // Lines keep the buffer's index order, with one flush for the whole batch rather than one per
    // request.
    for (int ii = 0; ii < buffer.size(); ++ii) {
      final CdRequest request = buffer.get(ii);
      write(requests, request.getConnectionId() + ";" + request.getCategory() + ";" + request.getType() + ";"
          + request.getHttpStartTimeMS() + ";" + request.getHttpDurationMS() + ";"
          + request.getServletStartTimeMS() + ";" + request.getServletDurationMS() + ";"
          + request.getPayloadStartTimeMS() + ";" + request.getPayloadDurationMS() + ";"
          + request.getLoadSchemaTokenDurationMS() + ";" + request.getMajorGcDurationMS());
    }
    flush(requests);
  }

  public synchronized void writeGcEvent(final @NotNull CdGcEvent gc) {
    if (gcEvents == null) {
      gcEvents = open("gc", "name;action;cause;start;end;durationMS");
    }
    write(gcEvents, gc.getName().getCaption() + ";" + gc.getAction() + ";" + gc.getCause() + ";"
        + gc.getStartTimeMS() + ";" + gc.getEndTimeMS() + ";" + gc.getDurationMS());
    flush(gcEvents);
  }

  public synchronized void writeError(final long timestamp, final @NotNull String error) {
    if (errors == null) {
      errors = open("errors", "timestamp;error");
    }
    // Newlines become spaces so that each error stays on one line, e.g. "a\nb" is written as "a
    // b".
    write(errors, timestamp + ";" + error.replace('\n', ' '));
    flush(errors);
  }

  public synchronized void shutdown() {
    close(requests);
    close(gcEvents);
    close(errors);
    // Clearing the fields makes the next write reopen its file instead of writing to a closed
    // writer.
    requests = null;
    gcEvents = null;
    errors = null;
  }

  @Nullable
  private Writer open(final String kind, final String header) {
    try {
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("could not create the directory " + directory.getAbsolutePath());
      }
      final File file = new File(directory, kind + "-" + runId + ".csv");
      // Checked before the stream is created, because opening in append mode creates a missing
      // file and the header could no longer be placed.
      final boolean exists = file.exists();
      final Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
      if (!exists) {
        writer.write(header);
        writer.write('\n');
      }
      CdRequestWatcher.LOGGER.info("[watcher] writing the " + kind + " into " + file.getAbsolutePath());
      return writer;
    } catch (IOException ex) {
      onError(ex);
      return null;
    }
  }

  private void write(@Nullable Writer writer, final String line) {
    if (writer == null) {
      return;
    }
    try {
      writer.write(line);
      writer.write('\n');
    } catch (IOException ex) {
      onError(ex);
    }
  }

  private void flush(@Nullable Writer writer) {
    if (writer == null) {
      return;
    }
    try {
      writer.flush();
    } catch (IOException ex) {
      onError(ex);
    }
  }

  private void close(@Nullable Writer writer) {
    if (writer == null) {
      return;
    }
    try {
      // Close failures are only logged and do not notify the watcher, which may already be
      // stopping.
      writer.close();
    } catch (IOException ex) {
      CdRequestWatcher.LOGGER.error("[watcher] could not close the output", ex);
    }
  }

  private void onError(final IOException ex) {
    CdRequestWatcher.LOGGER.error("[watcher] output error", ex);
    watcher.onOutputWriterError();
  }
}
