/*
 * Presents itself to callers as a ParquetOutputCommitter while sending job and task setup, commit,
 * abort, recovery and path queries to the delegate passed into the constructor. The parent
 * constructor still runs with the same path and context, but the overrides here route around the
 * parent's own logic. The only added behaviour is in commitJob, which runs after the delegate's
 * commit and relies on the stored outputPath. Subclasses supply the delegate, and it cannot change
 * after construction.
 */
package com.amazon.emr.committer;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.parquet.hadoop.ParquetOutputCommitter;

/**
 * Filter base class for conditionally wrapping ParquetOutputCommitter
 *
 * All committer operations are delegated to a wrapped FileOutputCommitter.
 * After the wrapped committer commits the job, the Parquet metadata file is
 * written unless the wrapped committer is itself a ParquetOutputCommitter.
 *
 * The protected legacy methods of the parent (for example,
 * getJobAttemptPath(int appAttemptId)) are overridden to throw
 * UnsupportedOperationException, so that no code path can bypass the
 * wrapped committer.
 */
abstract class FilterParquetOutputCommitter extends ParquetOutputCommitter {

  /**
   * The delegate, set once in the constructor; every public lifecycle method below forwards to it.
   */
  private final FileOutputCommitter wrapped;
  /**
   * Kept so that commitJob can write metadata at the job's output location; it may be null, which
   * hasOutputPath guards against.
   */
  private final Path outputPath;

  FilterParquetOutputCommitter(Path outputPath, TaskAttemptContext context,
      FileOutputCommitter wrapped) throws IOException {
    // The parent still receives the same path and context, but its attempt-path and commit paths
    // are overridden below.
    super(outputPath, context);
    this.outputPath = outputPath;
    this.wrapped = wrapped;
  }

  @VisibleForTesting
  FileOutputCommitter getWrapped() {
    return wrapped;
  }

  public Path getJobAttemptPath(JobContext context) {
    return wrapped.getJobAttemptPath(context);
  }

  @Override
  protected final Path getJobAttemptPath(int appAttemptId) {
    // Declared final and throwing, so no caller can compute an attempt path from the parent's
    // layout instead of the delegate's.
    throw new UnsupportedOperationException("This method should no longer be called");
  }

  @Override
  public Path getTaskAttemptPath(TaskAttemptContext context) {
    return wrapped.getTaskAttemptPath(context);
  }

  @Override
  public Path getCommittedTaskPath(TaskAttemptContext context) {
    return wrapped.getCommittedTaskPath(context);
  }

  @Override
  protected final Path getCommittedTaskPath(int appAttemptId, TaskAttemptContext context) {
    // Declared final for the same reason as the int-based getJobAttemptPath: committed-task paths
    // must come from the delegate.
    throw new UnsupportedOperationException("This method should no longer be called");
  }

  @Override
  public Path getWorkPath() throws IOException {
    return wrapped.getWorkPath();
  }

  @Override
  public void setupJob(JobContext context) throws IOException {
    wrapped.setupJob(context);
  }

  @Override
  public void commitJob(JobContext context) throws IOException {
    // Order matters here. Metadata is written only after the delegate's commit returns, so if that
    // commit throws, no metadata file is written.
    wrapped.commitJob(context);

    // The wrapped committer does not write Parquet metadata, so it is written here.
    if (hasOutputPath() && !(wrapped instanceof ParquetOutputCommitter)) {
      // With a FileOutputCommitter delegate and an output path set, the metadata is written here.
      // A delegate that is itself a ParquetOutputCommitter is skipped, which avoids writing the
      // metadata twice.
      writeMetaDataFileInternal(context.getConfiguration(), outputPath);
    }
  }

  /** Separate hook so tests can observe the metadata write. */
  @VisibleForTesting
  void writeMetaDataFileInternal(Configuration configuration, Path outputPath) {
    // Delegates to writeMetaDataFile inherited from ParquetOutputCommitter, using the
    // configuration from the job context.
    writeMetaDataFile(configuration, outputPath);
  }

  // essential for fail-safe: this method is not called
  @Override
  protected final void commitJobInternal(JobContext context) {
    // Declared final so that no subclass can reinstate the parent's internal job commit; commitJob
    // above never reaches it.
    throw new UnsupportedOperationException("This method should no longer be called");
  }

  @Override
  @Deprecated
  public void cleanupJob(JobContext context) throws IOException {
    wrapped.cleanupJob(context);
  }

  @Override
  public void abortJob(JobContext context, JobStatus.State state) throws IOException {
    wrapped.abortJob(context, state);
  }

  @Override
  public void setupTask(TaskAttemptContext context) throws IOException {
    wrapped.setupTask(context);
  }

  @Override
  public void commitTask(TaskAttemptContext context) throws IOException {
    wrapped.commitTask(context);
  }

  @InterfaceAudience.Private
  public void commitTask(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
    // This overload, like the other explicit-path variants below, is not an override; it passes
    // the caller's taskAttemptPath to the delegate unchanged.
    wrapped.commitTask(context, taskAttemptPath);
  }

  @Override
  public void abortTask(TaskAttemptContext context) throws IOException {
    wrapped.abortTask(context);
  }

  @InterfaceAudience.Private
  public void abortTask(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
    wrapped.abortTask(context, taskAttemptPath);
  }

  @Override
  public boolean needsTaskCommit(TaskAttemptContext context) throws IOException {
    return wrapped.needsTaskCommit(context);
  }

  @InterfaceAudience.Private
  public boolean needsTaskCommit(TaskAttemptContext context, Path taskAttemptPath)
      throws IOException {
    return wrapped.needsTaskCommit(context, taskAttemptPath);
  }

  @Override
  @Deprecated
  public boolean isRecoverySupported() {
    return wrapped.isRecoverySupported();
  }

  @Override
  public boolean isRecoverySupported(JobContext jobContext) throws IOException {
    return wrapped.isRecoverySupported(jobContext);
  }

  @Override
  public boolean isCommitJobRepeatable(JobContext context) throws IOException {
    // Whether a job commit may be repeated is the delegate's answer alone, even though commitJob
    // here also writes metadata after it.
    return wrapped.isCommitJobRepeatable(context);
  }

  @Override
  public void recoverTask(TaskAttemptContext context) throws IOException {
    wrapped.recoverTask(context);
  }

  // essential for fail-safe
  protected void createSuccessMarkerOrEnsureOutputPathExists(JobContext context) {
    // This method has no @Override annotation and is not final; any caller that reaches it fails
    // with UnsupportedOperationException instead of creating a marker or directory itself.
    throw new UnsupportedOperationException("This method should no longer be called");
  }
}
