/*
 * Stand-in for a host filesystem that supports staging directories: the local filesystem under
 * the scheme "staging", so that staging:///some/dir is /some/dir on this machine. Registered in
 * stubs/META-INF/services/org.apache.hadoop.fs.FileSystem.
 */
package org.apache.hadoop.fs.staging;

import java.net.URI;

import org.apache.hadoop.fs.RawLocalFileSystem;

public class LocalStagingFileSystem extends RawLocalFileSystem implements StagingDirectoryCapable {

  private static final URI NAME = URI.create("staging:///");

  @Override
  public String getScheme() {
    return NAME.getScheme();
  }

  @Override
  public URI getUri() {
    return NAME;
  }
}
