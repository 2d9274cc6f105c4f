package com.calvetro.pipelinestools.utils;

import java.util.List;

/**
 * Lists the user's processes on the pipeline server.
 */
public interface ProcessQuery {

	/**
	 * @return one line per process
	 * @throws Exception when the server cannot be asked
	 */
	List<String> getProcesses() throws Exception;
}
