/*
 * Stand-in for the in-memory file system provider of the lindwurm library, which no registry
 * serves. It offers only the member that MvnMicroRepoFeature calls and hands the work on to an
 * in-memory jimfs file system.
 */
package org.opencage.lindwurm.memory;

import java.net.URI;
import java.nio.file.FileSystem;
import java.util.Map;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;

public class MemoryFSProvider {

	/**
	 * A new, empty in-memory file system; each call gets one of its own.
	 */
	public FileSystem newFileSystem(URI uri, Map<String, ?> env) {
		return Jimfs.newFileSystem(Configuration.unix());
	}
}
