/*
 * Stand-in for the vendor Hadoop build's StagingDirectoryCapable, which no registry serves:
 * a marker for filesystems that support staging directories.
 */
package org.apache.hadoop.fs.staging;

public interface StagingDirectoryCapable {
}
