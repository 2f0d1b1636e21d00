package com.amazon.emr.committer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Modified ParquetOutputCommitter for EMR with configurable option to enable
 * for an S3-optimized committer
 */
public final class EmrOptimizedSparkSqlParquetOutputCommitter
    extends EmrOptimizedParquetOutputCommitter {

  /**
   * Read from the task's configuration; an unset key falls back to the default below.
   */
  public static final String OPTIMIZATION_ENABLED = "spark.sql.parquet.fs.optimized.committer.optimization-enabled";
  /**
   * Off unless the key is set to true, so FileOutputCommitter is used by default.
   */
  public static final boolean OPTIMIZATION_ENABLED_DEFAULT = false;

  /**
   * Create a Parquet output committer
   *
   * @param outputPath the job's output path, or null
   * @param context    the task's context
   * @throws IOException on a failure
   */
  public EmrOptimizedSparkSqlParquetOutputCommitter(
      Path outputPath,
      TaskAttemptContext context) throws IOException {
    super(outputPath, context, isOptimizationEnabled(context.getConfiguration()));
  }

  private static boolean isOptimizationEnabled(final Configuration conf) {
    return conf.getBoolean(OPTIMIZATION_ENABLED, OPTIMIZATION_ENABLED_DEFAULT);
  }
}
