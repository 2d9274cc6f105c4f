/*
 * Submits each sequence of a FASTA file as a separate InterProScan job to a REST service, polls
 * until the job leaves the running state, and saves each finished result as an XML file in the
 * output folder. run parses the file, reads each record's raw sequence bytes and queues one
 * RunInQueueRunnable per sequence on a fixed pool of queueSize threads. Each task chains
 * runSequence, getStatus and fetchResult, each with its own HTTP client. Failures are appended to
 * log.txt beside the input file, which all tasks share, and the Eclipse monitor shows progress as
 * results are collected in input order.
 */
package com.calvetro.piplinestools.model.pipeline;

import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.io.FASTAReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class InterproRestLauncher {
	/**
	 * Wraps one sequence's job for the thread pool. It returns RUNNABLE_FINISHED_OK whenever
	 * runInQueue returns, including after runInQueue has logged a failed job itself. After
	 * printing an IOException it returns null, which run then logs. Any other exception reaches
	 * run as an ExecutionException from Future.get.
	 */
	private class RunInQueueRunnable implements Callable<String> {

		
		private String seqName;
		private byte[] buffer;
		private int index;
		
		public  RunInQueueRunnable(String seqName, byte[] buffer, int index) {
			super();
			this.seqName = seqName;
			this.buffer = buffer;
			this.index = index;
		}

		@Override
		public String call() throws Exception {
			try {
				runInQueue( seqName, buffer, index );
				return RUNNABLE_FINISHED_OK;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		
		
	}
	
	/**
	 * Base address of the REST service. Setting the system property gpro.interpro.url before the
	 * launcher is created replaces the default. Actions are appended as run/, status/<jobId> and
	 * result/<jobId>/xml.
	 */
	private final String URL = System.getProperty("gpro.interpro.url", "http://www.ebi.ac.uk/Tools/services/rest/iprscan/");
	
	
	private File inputFile;
	private File outputFolder;
	/**
	 * Comma-separated application names; when empty, no appl[] field is sent.
	 */
	private String program = "";
	/**
	 * Number of pool threads, and so the most jobs submitted and polled at once. It is read only
	 * when run starts, so setQueueSize must be called before run.
	 */
	private int queueSize = 3;
	private String email = "";

	/**
	 * Status words the status action can return; getStatus matches whole trimmed lines against
	 * them.
	 */
	private static final String STATUS_READY = "FINISHED";
	private static final String STATUS_WAIT = "RUNNING";
	private static final String STATUS_ERROR = "ERROR";
	private static final String STATUS_FAILURE = "FAILURE";
	private static final String STATUS_NOTFOUND = "NOT_FOUND";
    private static final String ACTION_RUN = "run/";
    private static final String ACTION_STATUS = "status/";
    private static final String ACTION_FETCH = "result/";
    private static final String FORMAT_XML = "xml";
    

    private final boolean debug = false;
	private final int debugLimit = 1;
    /**
     * Polls are WAIT_SECS apart and limited to MAX_RETRIES, so a job gets about 50 × 30 = 1500
     * seconds, or 25 minutes, before it is logged as failed.
     */
    private static final int WAIT_SECS = 30;
    private boolean verbose = false;
    public static final String[] PROGRAMS = new String[] {"blastprodom","fprintscan","hmmpir","hmmpfam","hmmsmart","hmmtigr","profilescan","hamap","patternscan","superfamily","signalp","tmhmm","hmmpanther","gene3d"};

    private int totalSequences = 0;

	/**
	 * Groups digits for progress text, for example 12345 as 12,345 in a locale that uses commas.
	 */
	private DecimalFormat df = new DecimalFormat("###,###");

	private String totalSequencesFormat = "";
	/**
	 * Opened by run over log.txt beside the input file, replacing any earlier content, and written
	 * by every task.
	 */
	private BufferedWriter writerLog;
	
	private final int MAX_RETRIES = 50;

	private static final String RUNNABLE_FINISHED_OK = "Finished";

	/**
	 * Leaves program empty, so no applications are named in the request, and leaves queueSize at
	 * 3.
	 */
	public InterproRestLauncher(File inputFile, File outputFolder, String email) {
		super();
		this.inputFile = inputFile;
		this.outputFolder = outputFolder;
		this.email = email;
	}

	public InterproRestLauncher(File inputFile, File outputFolder, String program, String email) {
		super();
		this.inputFile = inputFile;
		this.outputFolder = outputFolder;
		this.program = program;
		this.email = email;
	}

	public InterproRestLauncher(File inputFile, File outputFolder, String program, int queueSize, String email) {
		super();
		this.inputFile = inputFile;
		this.outputFolder = outputFolder;
		this.program = program;
		this.queueSize = queueSize;
		this.email = email;
	}

	public void setVerbose( boolean verbose ) {
		this.verbose = verbose;
	}
	
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	/**
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws FastaReaderNotParsedException
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	public void run() throws FileNotFoundException, IOException, FastaReaderNotParsedException, InterruptedException, ExecutionException {
		// Runs with a monitor that discards progress reports.
		run( new NullProgressMonitor() );
	}
	
	
	/**
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws FastaReaderNotParsedException
	 * @throws InterruptedException 
	 * @throws ExecutionException 
	 */
	public void run(IProgressMonitor monitor) throws FileNotFoundException, IOException, FastaReaderNotParsedException, InterruptedException, ExecutionException {

		// The input is opened before the log so that sequence bytes can be read by offset. If
		// log.txt cannot be created, the input is closed before the exception propagates.
		RandomAccessFile raf = new RandomAccessFile( inputFile, "r" );
		try {
			writerLog = new BufferedWriter(new FileWriter( new File( inputFile.getParentFile(), "log.txt")));
		} catch (IOException e) {
			raf.close();
			throw e;
		}

		try {
			
			// Parses the whole file up front to get each record's description and the offset and
			// length of its sequence bytes.
			FASTAReader reader = new FASTAReader(inputFile);
			reader.parse();
			List<FASTAReader.FASTAFileRecord> listRecords = reader.getFastaRecords();
			// The pool has its own try so that shutdownNow runs on every exit. This interrupts
			// tasks still sleeping between polls, and their runInQueue then logs an interrupted
			// sleep.
			ExecutorService executorService = Executors.newFixedThreadPool( queueSize );
			try {

			totalSequences = listRecords.size();
			totalSequencesFormat = df.format( totalSequences );
			
			// One unit of work per sequence; worked(1) is reported as each future is collected.
			monitor.beginTask("Running InterProScan", totalSequences);
			List<Future<String>> listFutures = new ArrayList<Future<String>>();
			
			for (int i = 0; i < totalSequences; i++) {

				monitor.subTask("Parsing sequence " + df.format(i + 1) + " of " + totalSequencesFormat);
				
				FASTAReader.FASTAFileRecord ffr = listRecords.get(i);
				String seqName = ffr.getDescriptionSB().toString();
	
				// Copies the raw sequence bytes straight from the file; the header line is rebuilt
				// later from seqName.
				raf.seek( ffr.sequenceOffset() );
				byte[] buffer = new byte[ (int)ffr.sequenceBytes() ];
				raf.read(buffer);
				// Submit a task to the queue
				int index = i;
				// Submitting does not block. Every sequence is read and queued before any result
				// is awaited, and at most queueSize run at once.
				listFutures.add( executorService.submit(new RunInQueueRunnable(seqName, buffer, index)) );
			}
			
			int counter = 0;
			// Futures are awaited in submission order, so a slow early job holds back both
			// progress and the cancellation check, even when later jobs are done.
			for (Future<String> f : listFutures) {
				monitor.subTask("Parsing sequence " + df.format(counter + 1) + " of " + totalSequencesFormat);

				String res = f.get();
				if( !RUNNABLE_FINISHED_OK.equals(res) ) {
					// counter is the zero-based position, the same index used in the result file
					// name.
					writerLog.append( "Error in sequence: #" + counter );
				}

				// Cancellation is noticed only after a result arrives. The InterruptedException
				// passes through the finally blocks, which stop the pool and close both files.
				if( monitor.isCanceled() ) {
					monitor.done();
					throw new InterruptedException();
				}
				 
				counter++;
				monitor.worked(1);
			}
			} finally {
				executorService.shutdownNow();
			}
			
		} finally {
			raf.close();
			writerLog.close();
			monitor.done();
		}		

	}

	private void runInQueue(String seqName, byte[] buffer, int index) throws IOException {
		// The FASTA entry is rebuilt as a header line plus the stored bytes, decoded with the
		// platform default charset.
		String jobId = runSequence( ">" + seqName + "\n" + new String(buffer), index );
		if( verbose ) {
			System.out.println("Requesting sequence(" + df.format(index + 1) + "/" + totalSequencesFormat + "): " + seqName);
			System.out.println("\tjobId: " + jobId);
		}
		
		// Starting at STATUS_WAIT makes the loop sleep before the first poll. Any other status
		// ends the loop, including the empty string getStatus returns on an error.
		String status = STATUS_WAIT;
		boolean failed = false;
		int retryCounter = 0;
		while( status.equals(STATUS_WAIT) && !failed ) {
			try {
				if( verbose ) {
					System.out.println("\tWait for " + WAIT_SECS + " seconds");
				}
				Thread.sleep(WAIT_SECS * 1000);
				status = getStatus( jobId );
				if( verbose ) {
					System.out.println("\tStatus... " + status);
				}
			} catch (InterruptedException e) {
				System.err.println("Error: interrupted sleep");
				writerLog.append( "Error (interrupted sleep) in sequence(" + index + "): " + seqName + "\n");
				failed = true;
			}
			
			// The counter grows on every pass, interrupted or not; at MAX_RETRIES the job is
			// logged and abandoned.
			retryCounter++;
			if( retryCounter >= MAX_RETRIES ) {
				System.err.println("Error: max retries reached");
				writerLog.append( "Error (max retries) in sequence(" + index + "): " + seqName + "\n");
				failed = true;
			}
		}

		if( !failed ) {		
			// Only FINISHED leads to a fetch. ERROR, FAILURE, NOT_FOUND or an empty status are
			// logged together with the status text.
			if( status.equals(STATUS_READY) ) {
				if( verbose ) {
					System.out.print("\tFetching results...");
				}
				fetchResult( jobId, index );
				if( verbose ) {
					System.out.println("OK");
				}
			} else {
				System.err.println("Error: bad status");
				writerLog.append( "Status Error (" + status + ") in sequence(" + index + "): " + seqName + "\n");
				failed = true;
			}	
		}		
	}
	
	/**
	 * Posts the sequence and email as a URL-encoded form, plus one appl[] field per program name,
	 * and returns the job id from the response body. An IOException is printed and yields an empty
	 * id, which the later status calls then use. Each call builds and shuts down its own client,
	 * so pool threads share no connection.
	 */
	private String runSequence(String sequence, int index) {
		String jobId = "";
		HttpClient client = new DefaultHttpClient();
		
		try {
			HttpPost post = new HttpPost( URL + ACTION_RUN );
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("sequence", sequence));
	        nameValuePairs.add(new BasicNameValuePair("email", email));
	        if( !"".equals(program) ) {
	        	List<String> listPrograms = getProgramsAsList();
	        	if( listPrograms.size() > 0 ) {
	        		for( String lp : listPrograms ) {
	        			nameValuePairs.add(new BasicNameValuePair("appl[]", lp));
	        		}
	        	}
	        }
	        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
	        HttpResponse response = client.execute( post );
	        
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));

			try {
			    String line = "";
			    boolean ridFound = false;
			    // The last non-blank line of the body becomes the job id.
			    while( (line = reader.readLine()) != null && !ridFound ) {		    	
			    	if( !line.trim().isEmpty() ) {
			    		jobId = line.trim();
			    	}
			    }
			} finally {
				reader.close();
				client.getConnectionManager().shutdown();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return jobId;
	}


	/**
	 * @return the comma-separated programs as a list of trimmed names
	 */
	private List<String> getProgramsAsList() {
		// For example, " hmmpfam, ,gene3d" gives [hmmpfam, gene3d], and an empty program gives an
		// empty list.
		List<String> listPrograms = new ArrayList<String>();
    	if( !"".equals(program) ) {
    		String[] progs = program.split(",");
    		for( String p : progs ) {
    			if( !p.trim().isEmpty() ) {
    				listPrograms.add( p.trim() );
    			}
    		}

    		return listPrograms;
    	}
    	
    	return listPrograms;
	}	

	/**
	 * Requests status/<jobId> and returns the first trimmed line that equals one of the five
	 * status words, skipping other lines. No match, or an IOException, gives the empty string.
	 */
	private String getStatus(String jobId) {
		String status = "";
		HttpClient client = new DefaultHttpClient();

		try {
			HttpGet get = new HttpGet( URL + ACTION_STATUS + jobId );
	        
			HttpResponse response = client.execute( get );
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
	
			try {
			    String line = "";
			    boolean statusFound = false;
			    while( (line = reader.readLine()) != null && !statusFound ) {
		    		if( line.trim().equals(STATUS_WAIT) ) {
		    			status = STATUS_WAIT;
		    		} else if( line.trim().equals(STATUS_READY) ) {
		    			status = STATUS_READY;
		    		} else if( line.trim().equals(STATUS_ERROR) ) {
		    			status = STATUS_ERROR;
		    		} else if( line.trim().equals(STATUS_FAILURE) ) {
		    			status = STATUS_FAILURE;
		    		} else if( line.trim().equals(STATUS_NOTFOUND) ) {
		    			status = STATUS_NOTFOUND;
		    		}
		    		
			    	if( status != "" ) {
			    		statusFound = true;
			    	}
			    }
			} finally {
				reader.close();
				client.getConnectionManager().shutdown();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return status;
	}
	
	private void fetchResult(String jobId, int index) throws IOException {

		// The zero-padded index keeps files in input order: index 42 gives iprscan_00000042.xml.
		// The file is created before the request; a failed fetch deletes it and propagates the
		// IOException, as one while creating it does.
		File resultFile = new File( outputFolder, "iprscan_" + String.format("%08d", index) + ".xml" );
		BufferedWriter writer = new BufferedWriter(new FileWriter( resultFile ) );
	
		HttpClient client = new DefaultHttpClient();

		try {
			// The whole XML body is copied line by line, with each line ending in \n whatever line
			// endings the response used.
			HttpGet get = new HttpGet( URL + ACTION_FETCH + jobId + "/" + FORMAT_XML );
		    HttpResponse response = client.execute( get );
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
	
			try {
			    String line = "";
			    boolean statusFound = false;
			    while( (line = reader.readLine()) != null && !statusFound ) {
			    	writer.append( line + "\n" );
			    }
			} finally {				
				reader.close();
				client.getConnectionManager().shutdown();
			}
		} catch (IOException e) {
			writer.close();
			resultFile.delete();
			throw e;
		} finally {
			writer.close();
		}
	}
}
