/*
 * Builds the committer that a Parquet filter committer hands all work to, choosing it when the
 * object is constructed. The constructor must produce that delegate before the parent constructor
 * runs, so it calls the static createWrapped. createWrapped asks getOutputCommitterClass for a
 * class and then instantiates it by reflection with the same path and context. The optimized
 * committer is picked only when the path is non-null, its filesystem implements
 * StagingDirectoryCapable and the flag is true; every other case falls back to
 * FileOutputCommitter.
 */
package com.amazon.emr.committer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.staging.StagingDirectoryCapable;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileSystemOptimizedCommitter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parquet output committer that can run with the optimized committer enabled or disabled.
 *
 * If the filesystem supports staging directories and optimization is enabled, the
 * FileSystemOptimizedCommitter is wrapped;
 *
 * otherwise, use default fileoutput committer
 */
class EmrOptimizedParquetOutputCommitter extends FilterParquetOutputCommitter {

  private static final Logger logger =
      LoggerFactory.getLogger(EmrOptimizedParquetOutputCommitter.class);

  EmrOptimizedParquetOutputCommitter(
      Path outputPath,
      TaskAttemptContext context,
      boolean optimizationEnabled) throws IOException {
    // The delegate is created here, before super(), which is why the helpers are static and take
    // no instance state.
    super(outputPath, context, createWrapped(outputPath, context, optimizationEnabled));
  }

  private static FileOutputCommitter createWrapped(
      Path outputPath, TaskAttemptContext context, boolean optimizationEnabled) throws IOException {

    Class<? extends FileOutputCommitter> committerClass =
        getOutputCommitterClass(outputPath, context, optimizationEnabled);

    try {
      // Both candidate classes must expose a public (Path, TaskAttemptContext) constructor;
      // without one, getConstructor throws NoSuchMethodException, which is handled below.
      Constructor<? extends FileOutputCommitter> constructor =
          committerClass.getConstructor(Path.class, TaskAttemptContext.class);

      logger.info("Using output committer class {}", committerClass.getCanonicalName());
      return constructor.newInstance(outputPath, context);

    } catch (NoSuchMethodException | InstantiationException
      | IllegalAccessException | InvocationTargetException e) {
      // Every reflection failure becomes an IOException with the original exception as its cause.
      // This includes InvocationTargetException, which wraps an exception thrown inside the
      // committer's constructor.
      throw new IOException("Failed to create " + committerClass + ": " + e, e);
    }
  }

  private static Class<? extends FileOutputCommitter> getOutputCommitterClass(
      Path outputPath, TaskAttemptContext context, boolean optimizationEnabled) throws IOException {

    // A null path skips the filesystem lookup entirely, so (null, true) still yields
    // FileOutputCommitter.
    if (outputPath != null) {
      // Any IOException from resolving the filesystem propagates out of the committer's
      // constructor.
      FileSystem fileSystem = outputPath.getFileSystem(context.getConfiguration());
      if (fileSystem instanceof StagingDirectoryCapable) {
        logger.info("EMR Optimized Committer: {}", optimizationEnabled ? "ENABLED" : "DISABLED");
        // With a staging-capable filesystem and the flag false, the code logs DISABLED and falls
        // through to FileOutputCommitter.
        if (optimizationEnabled) {
          return FileSystemOptimizedCommitter.class;
        }
      } else {
        logger.info("EMR Optimized committer is not supported by this filesystem ({})",
            fileSystem.getClass().getName());
      }
    }

    return FileOutputCommitter.class;
  }
}
