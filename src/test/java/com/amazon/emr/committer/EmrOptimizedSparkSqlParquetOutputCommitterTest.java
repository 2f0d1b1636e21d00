/*
 * Runs end-to-end Parquet writes through a local Spark session whose Parquet output committer
 * class is EmrOptimizedSparkSqlParquetOutputCommitter. Each test writes three strings into a fresh
 * temporary directory. It then checks the values read back and the file names left behind. The
 * session is built once per class and stopped after the last test.
 */
package com.amazon.emr.committer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.spark.SparkException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Writes through the committer as Spark SQL itself creates it. */
public class EmrOptimizedSparkSqlParquetOutputCommitterTest {

  private static final List<String> VALUES = Arrays.asList("a", "b", "c");

  private static SparkSession spark;

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @BeforeClass
  public static void startSpark() {
    spark = SparkSession.builder()
        .master("local[2]")
        .config("spark.sql.parquet.output.committer.class",
            EmrOptimizedSparkSqlParquetOutputCommitter.class.getName())
        .getOrCreate();
  }

  @AfterClass
  public static void stopSpark() {
    spark.stop();
  }

  private static Dataset<String> values() {
    return spark.createDataset(VALUES, Encoders.STRING());
  }

  /**
   * The values are sorted because several part files can be read back in any order. VALUES is
   * already sorted, so lists can be compared directly.
   */
  private static List<String> read(File dir) {
    List<String> values = new ArrayList<>(
        spark.read().parquet(dir.toURI().toString()).as(Encoders.STRING()).collectAsList());
    Collections.sort(values);
    return values;
  }

  /**
   * File.list returns null when the directory does not exist, as after a failed write. Mapping
   * that to an empty list keeps the assertions meaningful.
   */
  private static List<String> names(File dir) {
    String[] names = dir.list();
    return names == null ? Collections.<String>emptyList() : Arrays.asList(names);
  }

  @Test
  public void defaultSettingsCommitThroughFileOutputCommitter() throws Exception {
    File dir = new File(temp.getRoot(), "out");
    values().write().parquet(dir.toURI().toString());
    assertEquals(VALUES, read(dir));
    // A _SUCCESS marker with no _temporary directory shows the job commit finished and cleaned up
    // its staging area.
    assertTrue(names(dir).contains("_SUCCESS"));
    assertFalse(names(dir).contains("_temporary"));
  }

  @Test
  public void flagTrueOnStagingFileSystemWritesTheValues() throws Exception {
    File dir = new File(temp.getRoot(), "out");
    // The path uses the staging scheme, which maps to the same local directory, so read(dir)
    // through a file URI sees the output.
    values().write()
        .option(EmrOptimizedSparkSqlParquetOutputCommitter.OPTIMIZATION_ENABLED, "true")
        .parquet("staging://" + dir.getAbsolutePath());
    assertEquals(VALUES, read(dir));
  }

  @Test
  public void summaryFilesAreWrittenAfterJobCommit() throws Exception {
    File dir = new File(temp.getRoot(), "out");
    // Level ALL requests both _metadata and _common_metadata.
    values().write().option("parquet.summary.metadata.level", "ALL")
        .parquet(dir.toURI().toString());
    assertTrue(names(dir).containsAll(Arrays.asList("_metadata", "_common_metadata")));
  }

  @Test
  public void failedTaskLeavesNoOutput() throws Exception {
    File dir = new File(temp.getRoot(), "out");
    // repartition(2) spreads the rows over two tasks, and the task holding "b" raises an error.
    // The whole write must then leave neither _SUCCESS nor any part- file.
    assertThrows(SparkException.class, () -> values().repartition(2)
        .selectExpr("if(value = 'b', raise_error('task failed'), value) AS value")
        .write().parquet(dir.toURI().toString()));
    assertFalse(names(dir).contains("_SUCCESS"));
    assertTrue(names(dir).stream().noneMatch(name -> name.startsWith("part-")));
  }
}
