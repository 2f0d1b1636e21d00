/*
 * Stand-in for the vendor Hadoop build's FileSystemOptimizedCommitter, which no registry serves:
 * the inherited FileOutputCommitter protocol does the commit.
 */
package org.apache.hadoop.mapreduce.lib.output;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class FileSystemOptimizedCommitter extends FileOutputCommitter {

  public FileSystemOptimizedCommitter(Path outputPath, TaskAttemptContext context)
      throws IOException {
    super(outputPath, context);
  }
}
