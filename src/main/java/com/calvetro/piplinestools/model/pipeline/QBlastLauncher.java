/*
 * Submits each sequence of a FASTA file to a remote BLAST web service and writes each result as an
 * XML file in the output folder. run parses the FASTA records and copies each sequence's bytes
 * from the input file. It then hands each sequence to a fixed thread pool of queueSize workers.
 * Each worker runs runInQueue, which posts the query (runSequence), polls by request ID
 * (getStatus) until the status leaves WAITING or the retries run out, and then downloads the XML
 * (fetchResult). The workers share the log writer opened by run and the total-count fields that
 * run sets before submitting anything.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class QBlastLauncher {
	
	/**
	 * Pool task for one sequence. It returns RUNNABLE_FINISHED_OK when runInQueue returns without
	 * throwing. On an IOException it logs the index and name and returns null, so run can tell the
	 * two cases apart by comparing the result.
	 */
	private class RunInQueueRunnable implements Callable<String> {

		private String seqName; 
		private byte[] buffer;
		private int index;
		
		public RunInQueueRunnable(String seqName,byte[] buffer, int index) {
			this.seqName = seqName;
			this.buffer = buffer;
			this.index = index;
		}
		
		@Override
		public String call()  {
			try {
				QBlastLauncher.this.runInQueue(this.seqName, this.buffer, this.index);
				return RUNNABLE_FINISHED_OK;
			} catch (IOException e) {
				try {
					QBlastLauncher.this.writerLog.append("Failed sequence ["+this.index+"]: "+this.seqName);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return null;
			}
		}
	}

    /**
     * Single endpoint for every request: CMD=Put submits a query, and CMD=Get either polls the
     * status or fetches the results.
     */
    private final String URL = "http://www.ncbi.nlm.nih.gov/blast/Blast.cgi";

    private File inputFile;
    private File outputFolder;
    private String program = "blastp";
    private String database = "nr";
    private int hitListSize = 50;
    private String expect = "10";
    /**
     * Thread count of the pool in run, which is the number of sequences in flight at once.
     */
    private int queueSize   = 3;
    private static final String STATUS_READY = "READY";
    private static final String STATUS_WAIT = "WAITING";
    private boolean verbose = false;
    
    /**
     * Choices offered to callers; the constructors store whatever strings they are given without
     * checking them against these lists.
     */
    public static final String [] DATABASES = {"nr","nt","refseq_protein","refseq_genomic","refseq_rna","swissprot"};
    public static final String [] PROGRAMS = {"blastp","blastn","blastx","tblastn"};
	private int totalSequences = 0;
	private DecimalFormat df = new DecimalFormat("###,###");
	private String totalSequencesFormat  = "";
	private BufferedWriter writerLog;
	/**
	 * Counted once per polling pass in runInQueue; with the fixed 30-second wait, ten passes give
	 * a query about 300 seconds.
	 */
	private final int MAX_RETRIES = 10;
	private static final String RUNNABLE_FINISHED_OK = "Finished";

	  
    
    /**
     * Uses a hit list size of 50.
     */
    public QBlastLauncher(File inputFile, File outputFolder, String program, String database) {
        this(inputFile,outputFolder,program,database,50);
    }

    public QBlastLauncher(File inputFile, File outputFolder, String program, String database, int hitListSize) {
        this.inputFile = inputFile;
        this.outputFolder = outputFolder;
        this.program = program;
        this.database = database;
        this.hitListSize = hitListSize;
    }
    
    
    public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
    
    public void setQueueSize(int queueSize) {
    	this.queueSize = queueSize;
    }

    /**
     * The E-value limit sent with each query, "10" unless set.
     */
    public void setExpect(String expect) {
    	this.expect = expect;
    }
    
    public void run() throws FileNotFoundException, IOException, FastaReaderNotParsedException, InterruptedException, ExecutionException {
    	run(new NullProgressMonitor());
    }

    public void run(IProgressMonitor monitor) throws FileNotFoundException, IOException, FastaReaderNotParsedException, InterruptedException, ExecutionException {
        RandomAccessFile raf = new RandomAccessFile(inputFile, "r");
        try {
            // The log goes to log.txt in the input file's parent folder. If it cannot be opened,
            // raf is closed before the exception is rethrown, because the outer finally is not yet
            // in force.
            this.writerLog = new BufferedWriter(new FileWriter(new File(inputFile.getParentFile(),"log.txt")));
        } catch (IOException e) {
            raf.close();
            throw e;
        }

        // Read FASTA file and submit each sequence to the queue
        try {
			FASTAReader reader = new FASTAReader(inputFile);
			reader.parse();
			List<FASTAReader.FASTAFileRecord> listRecords = reader.getFastaRecords();

			ExecutorService executorService =  
					Executors.newFixedThreadPool(this.queueSize);
			try {
			
			this.totalSequences = listRecords.size();
			this.totalSequencesFormat = this.df.format(this.totalSequences);
			monitor.beginTask("Running BLAST", this.totalSequences);

			List<Future<String>> listFutures = new ArrayList<Future<String>>();
			for (int i=0; i< this.totalSequences; i++) {
				FASTAReader.FASTAFileRecord ffr = listRecords.get(i);
				String seqName = ffr.getDescriptionSB().toString();
				// Only this thread reads through raf, so the file pointer is never shared. Each
				// record's offset and byte count locate its sequence within the input file.
				raf.seek(ffr.sequenceOffset());
                // The cast limits one sequence to what fits in an int-sized array.
                byte[] buffer = new byte[(int) ffr.sequenceBytes()];
                raf.read(buffer);
                int index = i;
                RunInQueueRunnable runnable = new RunInQueueRunnable(seqName,buffer,index);
                listFutures.add(executorService.submit(runnable));
			}
			// Execution
			int counter = 0;
			// Futures are awaited in submission order, and f.get blocks, so the monitor advances
			// in input order even if later sequences finish first. Cancellation is only checked
			// after each get returns.
			for (Future<String> f : listFutures) {
				monitor.subTask("Parsing sequence "+this.df.format(counter+1)+" of "+this.totalSequencesFormat);
				String res = f.get();
				if(!RUNNABLE_FINISHED_OK.equals(res)) {
					// counter is zero-based, matching the index the runnable logs for the same
					// sequence.
					this.writerLog.append("Error in sequence: #"+counter);
				}
				if (monitor.isCanceled()) {
					monitor.done();
					// The throw passes through both finally blocks: shutdownNow interrupts the
					// running workers, and the files and monitor are closed.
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
	        this.writerLog.close();
	        monitor.done();
		}
    }




    private void runInQueue(String seqName, byte[] buffer, int index) throws IOException {
        // Rebuilds the query as FASTA text: ">" plus the description, a newline, then the raw
        // bytes decoded with the platform default charset.
        Map<String,String> mapResponse = runSequence(">"+seqName+"\n"+(new String(buffer)),index);
        if (verbose) {
            System.out.println("Requesting sequence("+this.df.format(index+1)+"/"+this.totalSequencesFormat+"): "+seqName);
            System.out.println("\tRID: "+mapResponse.get("rid"));
        }
        String status = STATUS_WAIT;
        boolean first = true;
        boolean failed = false;
        int retryCounter = 0;
        // Stops on any status other than WAITING, or once a pass marks the query failed.
        while( status.equals(STATUS_WAIT) && ! failed) {
            try {
                int waitSecs = 30;  // by default
                if (first) {  // first time
                    // When runSequence found no RID line, rtoe is still "", so parseInt throws
                    // here. That lands in the NumberFormatException handler and ends polling
                    // before any status request is sent.
                    waitSecs = Integer.parseInt(mapResponse.get("rtoe")) + 10;
                    first = false;
                }
                waitSecs = 30; // always wait a fixed interval
                if (verbose) System.out.println("\tWait for " + waitSecs + " seconds");
                // An interrupt, such as one from shutdownNow in run, ends up in the
                // InterruptedException handler below and marks the query failed.
                Thread.sleep(waitSecs * 1000);
                status = getStatus(mapResponse.get("rid"));
                if (verbose) System.out.println("\tStatus... " + status);
            } catch (NumberFormatException e) {
                System.err.println("Error: undefined RTOE" );
                this.writerLog.append("Error (undefined RTOE) in sequence("+index+"): "+seqName+"\n");
                failed = true;
            } catch (InterruptedException e) {
                System.err.println("Error: interrupted sleep" );
                this.writerLog.append("Error (interrupted sleep) in sequence("+index+"): "+seqName+"\n");
                failed = true;
            }
            // Incremented on every pass, including failed ones, so the tenth pass always stops the
            // loop.
            retryCounter++;
            if (retryCounter >= this.MAX_RETRIES) {
                System.err.println("Error: max retries reached" );
                this.writerLog.append("Error (max retries) in sequence("+index+"): "+seqName+"\n");
                failed = true;
            }
        }
        if (!failed) {
            if (verbose) System.out.print("\tFetching results...");
            // Reached for any final status other than WAITING, not only READY.
            fetchResult(mapResponse.get("rid"),index);
            if (verbose) System.out.println("OK");
        }
    }


    /**
     * Both keys start as "" so callers never get null from the map, even when the response has no
     * RID.
     */
    private Map<String,String> runSequence(String sequence, int index) throws ClientProtocolException, IOException {
        Map<String,String> mapResponse = new HashMap<String,String>();
        mapResponse.put("rid","");
        mapResponse.put("rtoe","");
        // Performs HTTP Post request
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(URL);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("CMD","Put"));
        nameValuePairs.add(new BasicNameValuePair("QUERY",sequence));
        nameValuePairs.add(new BasicNameValuePair("DATABASE",database));
        nameValuePairs.add(new BasicNameValuePair("PROGRAM",program));
        nameValuePairs.add(new BasicNameValuePair("FILTER","l"));
        nameValuePairs.add(new BasicNameValuePair("HITLIST_SIZE",String.valueOf(hitListSize)));
        nameValuePairs.add(new BasicNameValuePair("EXPECT",expect));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = client.execute(post);

        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        try {
	        String line = "";
	        boolean ridFound = false;
	        // Stops at the first line containing the indented "RID = " marker. The line right
	        // after it is read as the RTOE, split on '=' in the same way. For example, "    RID =
	        // ABC" gives parts[1] " ABC", which is trimmed to "ABC".
	        while ((line = rd.readLine()) != null && ! ridFound) {
	            if (line.contains("    RID = ")) {
	                ridFound = true;
	                String [] parts =line.split("=");
	                mapResponse.put("rid",parts[1].trim());
	                line=rd.readLine();
	                parts =line.split("=");
	                mapResponse.put("rtoe",parts[1].trim());
	            }
	        }
        } finally {
			rd.close();
			// Each request builds its own client, and shutting down its connection manager here
			// releases the connection, whether or not parsing succeeded.
			client.getConnectionManager().shutdown();
		}
        return mapResponse;
    }


    private String getStatus(String rid) throws ClientProtocolException, IOException {
        // Returned unchanged when no Status= line appears, which keeps runInQueue polling.
        String status = "WAITING";
        // Performs HTTP Post request
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(URL);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("CMD","Get"));
        nameValuePairs.add(new BasicNameValuePair("RID",rid));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = client.execute(post);

        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        try {
        String line = "";
        boolean statusFound = false;
        while ((line = rd.readLine()) != null && ! statusFound) {
            // split("=") keeps the text between the first and second '=', so "Status=READY" yields
            // "READY".
            if (line.contains("Status=")) {
                statusFound = true;
                String [] parts =line.split("=");
                status = parts[1].trim();
            }
        }
        } finally {
            rd.close();
            client.getConnectionManager().shutdown();
        }
        return status;
    }


    private void fetchResult(String rid, int index) throws IOException {
    	// The name is zero-padded to eight digits, so index 42 becomes blast_00000042.xml and the
    	// files sort in input order. The file is created before the request, so a request that
    	// throws still leaves an empty file behind.
    	BufferedWriter writer = new BufferedWriter(new FileWriter(new File(this.outputFolder,"blast_"+String.format("%08d", index)+".xml")));
    	try {
	        // Performs HTTP Post request
	        HttpClient client = new DefaultHttpClient();
	        HttpPost post = new HttpPost(URL);
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        nameValuePairs.add(new BasicNameValuePair("RESULTS_FILE","On"));
	        nameValuePairs.add(new BasicNameValuePair("FORMAT_TYPE","XML"));
	        nameValuePairs.add(new BasicNameValuePair("FORMAT_OBJECT","Alignment"));
	        nameValuePairs.add(new BasicNameValuePair("CMD","Get"));
	        nameValuePairs.add(new BasicNameValuePair("RID",rid));
	        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        HttpResponse response = client.execute(post);
	
	        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        try {
		        String line = "";
		        boolean statusFound = false;
		        // Copies the whole response body line by line, adding a newline after each line,
		        // until readLine returns null.
		        while ((line = rd.readLine()) != null && ! statusFound) {
		        	writer.append(line+"\n");
		        }
	        } finally {
	        	rd.close();
	        	client.getConnectionManager().shutdown();
	        }
    	} finally {
    		writer.close();
    	}
    }


}
