package com.calvetro.fileExplorerBasic;

import com.calvetro.servercommons.fileexplorer.FileExplorer;

/**
 * The local file explorer under the id used by the pipeline editors; the same view as
 * {@link FileExplorer}.
 */
public class FileExplorerBasic extends FileExplorer {

	public static final String ID = "com.calvetro.fileExplorerBasic.FileExplorerBasic";
}
