package com.amazon.emr.committer.example;

import java.util.Arrays;

import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;

import com.amazon.emr.committer.EmrOptimizedSparkSqlParquetOutputCommitter;

/**
 * Writes, or overwrites, the values given after the output path as a one-column Parquet dataset
 * through the committer, then reads it back and prints the values. Other settings come as spark.*
 * system properties.
 */
public final class WriteParquetExample {

  public static void main(String[] args) {
    SparkSession spark = SparkSession.builder()
        .master("local[2]")
        .appName("WriteParquetExample")
        .config("spark.sql.parquet.output.committer.class",
            EmrOptimizedSparkSqlParquetOutputCommitter.class.getName())
        .getOrCreate();
    try {
      spark.createDataset(Arrays.asList(args).subList(1, args.length), Encoders.STRING())
          .write().mode("overwrite").parquet(args[0]);
      for (String value : spark.read().parquet(args[0]).as(Encoders.STRING()).collectAsList()) {
        System.out.println(value);
      }
    } finally {
      spark.stop();
    }
  }
}
