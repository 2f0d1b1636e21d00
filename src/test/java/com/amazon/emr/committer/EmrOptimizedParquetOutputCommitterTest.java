/*
 * Unit-tests the Parquet committer wrappers directly against Hadoop committers, without Spark. The
 * tests cover which inner committer EmrOptimizedSparkSqlParquetOutputCommitter picks for each
 * scheme and flag setting, and which FilterParquetOutputCommitter methods must throw
 * UnsupportedOperationException. They also check when the summary step runs relative to the
 * wrapped job commit. For that check, the commitJob helper and the anonymous committers append to
 * one shared events list, so their relative order can be compared.
 */
package com.amazon.emr.committer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileSystemOptimizedCommitter;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.parquet.hadoop.ParquetOutputCommitter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmrOptimizedParquetOutputCommitterTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * The flag is set only when true, so the false case leaves the key absent and exercises the
   * default. Every context shares one fixed map task attempt ID.
   */
  private static TaskAttemptContext context(boolean optimizationEnabled) {
    Configuration conf = new Configuration();
    if (optimizationEnabled) {
      conf.setBoolean(EmrOptimizedSparkSqlParquetOutputCommitter.OPTIMIZATION_ENABLED, true);
    }
    return new TaskAttemptContextImpl(conf, new TaskAttemptID("job", 1, TaskType.MAP, 0, 0));
  }

  private Class<?> wrappedClass(String scheme, boolean optimizationEnabled) throws IOException {
    Path path = scheme == null ? null : new Path(scheme + temp.getRoot().getAbsolutePath());
    return new EmrOptimizedSparkSqlParquetOutputCommitter(path, context(optimizationEnabled))
        .getWrapped().getClass();
  }

  @Test
  public void wrapsOptimizedCommitterOnlyForStagingFileSystemWithFlag() throws IOException {
    // Only the staging scheme with the flag on should get FileSystemOptimizedCommitter. Flag off,
    // the file scheme and a null path all fall back to FileOutputCommitter.
    assertEquals(FileSystemOptimizedCommitter.class, wrappedClass("staging://", true));
    assertEquals(FileOutputCommitter.class, wrappedClass("staging://", false));
    assertEquals(FileOutputCommitter.class, wrappedClass("file://", true));
    assertEquals(FileOutputCommitter.class, wrappedClass(null, true));
  }

  @Test
  public void failSafeMethodsThrow() throws IOException {
    TaskAttemptContext context = context(false);
    FilterParquetOutputCommitter committer =
        new EmrOptimizedSparkSqlParquetOutputCommitter(new Path(temp.getRoot().toURI()), context);
    assertThrows(UnsupportedOperationException.class, () -> committer.getJobAttemptPath(0));
    assertThrows(UnsupportedOperationException.class,
        () -> committer.getCommittedTaskPath(0, context));
    assertThrows(UnsupportedOperationException.class, () -> committer.commitJobInternal(context));
    assertThrows(UnsupportedOperationException.class,
        () -> committer.createSuccessMarkerOrEnsureOutputPathExists(context));
  }

  @Test
  public void commitJobWritesSummaryOnlyAfterWrappedCommitReturns() throws IOException {
    TaskAttemptContext context = context(false);
    Path path = new Path(temp.getRoot().toURI());
    List<String> events = new ArrayList<>();

    // "commit" is recorded only after super.commitJob returns, so the expected order ["commit",
    // "summary"] shows the summary comes after the wrapped commit has finished.
    commitJob(context, events, new FileOutputCommitter(path, context) {
      @Override
      public void commitJob(JobContext jobContext) throws IOException {
        super.commitJob(jobContext);
        events.add("commit");
      }
    });
    assertEquals(Arrays.asList("commit", "summary"), events);

    // The wrapped commit now throws before recording anything. The IOException must propagate, and
    // no "summary" may be added.
    events.clear();
    assertThrows(IOException.class, () -> commitJob(context, events,
        new FileOutputCommitter(path, context) {
          @Override
          public void commitJob(JobContext jobContext) throws IOException {
            throw new IOException("commit failed");
          }
        }));
    // With a ParquetOutputCommitter wrapped, the summary hook is expected not to fire, so the list
    // stays empty after the clear above.
    commitJob(context, events, new ParquetOutputCommitter(path, context));
    assertEquals(Collections.emptyList(), events);
  }

  private static void commitJob(TaskAttemptContext context, List<String> events,
      FileOutputCommitter wrapped) throws IOException {
    // The override replaces summary writing with a recorded event. It works only because the test
    // shares the package of the package-private hook.
    FilterParquetOutputCommitter committer =
        new FilterParquetOutputCommitter(wrapped.getOutputPath(), context, wrapped) {
          @Override
          void writeMetaDataFileInternal(Configuration configuration, Path outputPath) {
            events.add("summary");
          }
        };
    // setupJob runs first so the wrapped FileOutputCommitter has its job attempt directory to
    // commit from.
    committer.setupJob(context);
    committer.commitJob(context);
  }
}
