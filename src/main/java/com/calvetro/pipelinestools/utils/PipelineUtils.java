package com.calvetro.pipelinestools.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import com.calvetro.utils.PreferenceManager;

/**
 * Path, value and system database helpers for the scripts sent to the pipeline server.
 */
public class PipelineUtils {

	/**
	 * A word of a path text: a run of non-blank characters, where a backslash-escaped blank
	 * ("my\ dbs") belongs to the word.
	 */
	private static final Pattern WORD = Pattern.compile("(?:\\\\\\s|\\S)+");

	private static final Pattern EVALUE = Pattern.compile("(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	/**
	 * Turns an FTP path into the server path. The FTP root is the user's home, so "/data/reads.fq"
	 * becomes "/home/<ssh_user>/data/reads.fq". A path already under /home/<ssh_user> is left as
	 * it is, so the method may be applied several times to one path. Each blank-separated word is
	 * treated on its own and the blanks are kept, so "/a/output.csv /b/c.csv" gives two server
	 * paths for mv. Words that are not absolute paths (numbers, ${...} variables) are kept, as is
	 * ${...} inside a path. An empty or null path is returned as it is.
	 */
	public static String sanitizeFilePath(String path) {
		if (path == null || path.isEmpty())
			return path;

		String home = "/home/" + PreferenceManager.getInstance().get("ssh_user", "");
		StringBuilder result = new StringBuilder();
		Matcher matcher = WORD.matcher(path);
		int last = 0;
		while (matcher.find()) {
			result.append(path, last, matcher.start());
			result.append(toServerPath(matcher.group(), home));
			last = matcher.end();
		}
		result.append(path.substring(last));
		return result.toString();
	}

	private static String toServerPath(String word, String home) {
		if (!word.startsWith("/") || word.equals(home) || word.startsWith(home + "/"))
			return word;
		return home + word;
	}

	/**
	 * @return the trimmed text when it is a positive number such as "10", "1.5", "0.0001" or
	 *         "1e-20", otherwise null (also for null or empty text)
	 */
	public static String getEvalueString(String text) {
		if (text == null)
			return null;
		String value = text.trim();
		if (!EVALUE.matcher(value).matches())
			return null;
		double evalue = Double.parseDouble(value);
		if (evalue <= 0 || Double.isInfinite(evalue))
			return null;
		return value;
	}

	/**
	 * Makes a token that is safe in file names and unquoted in the shell: every character other
	 * than ASCII letters, digits, '.', '_' and '-' becomes '_'.
	 */
	public static String sanitizeString(String s) {
		if (s == null)
			return null;
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Links the system database files matching sourceGlob into destFolder on the server. The
	 * folder is relative to the user's home and is created when missing.
	 *
	 * @throws IOException when the server does not accept the command
	 */
	public static void importSystemDatabase(String sourceGlob, String destFolder) throws IOException {
		String command = "mkdir -p " + destFolder + "; ln -s " + sourceGlob + " " + destFolder;
		if (!PipelineExecutor.runCommandWithHTTP(command, "", "", ""))
			throw new IOException("Cannot import system database " + sourceGlob + " into " + destFolder);
	}

	/**
	 * @return the names of the server's precompiled BLAST databases, empty on any error
	 */
	public static String[] getBlastSystemDatabases() {
		return getSystemDatabases();
	}

	/**
	 * @return the names of the server's precompiled HMM databases, empty on any error
	 */
	public static String[] getHmmSystemDatabases() {
		return getSystemDatabases();
	}

	/**
	 * Reads the server's database list page: one name per line.
	 */
	private static String[] getSystemDatabases() {
		HttpGet get = new HttpGet("http://" + PreferenceManager.getInstance().get("ssh_host", "")
				+ "//gpro/gpro/blastdblist.php");
		List<String> names = new ArrayList<String>();
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(get)) {
			if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null)
				return new String[0];
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty())
					names.add(line.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}
		return names.toArray(new String[0]);
	}
}
