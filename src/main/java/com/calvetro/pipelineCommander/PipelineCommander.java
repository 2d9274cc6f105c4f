package com.calvetro.pipelineCommander;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends a command line to the command page of the pipeline server, which starts it in the user's
 * home. The form is filled by prepareCommandRequest and posted by postPipelineRequest.
 */
public class PipelineCommander {

	/**
	 * The command page, after "http://" and the host. The double slash is the one the other
	 * server pages use.
	 */
	private static final String COMMAND_PAGE = "//gpro/gpro/run_command.php";

	private final String host;

	private final List<NameValuePair> form = new ArrayList<NameValuePair>();

	/**
	 * @param host the pipeline server, a bare host name such as the ssh_host preference
	 */
	public PipelineCommander(String host) {
		this.host = host;
	}

	/**
	 * Fills the form with the account, the command and the options, without a script path.
	 *
	 * @param background true to start the command detached
	 * @param notify true to ask for a notification at the email address when it ends
	 */
	public void prepareCommandRequest(String user, String password, String command, boolean background,
			String email, boolean notify) {
		prepareCommandRequest(user, password, command, background, email, notify, "");
	}

	/**
	 * Fills the form as above. The server also saves the command at scriptPath (under the
	 * user's home when it is relative) before it runs it; an empty path saves nothing.
	 */
	public void prepareCommandRequest(String user, String password, String command, boolean background,
			String email, boolean notify, String scriptPath) {
		form.clear();
		form.add(new BasicNameValuePair("user", valueOf(user)));
		form.add(new BasicNameValuePair("password", valueOf(password)));
		form.add(new BasicNameValuePair("command", valueOf(command)));
		form.add(new BasicNameValuePair("email", valueOf(email)));
		form.add(new BasicNameValuePair("background", String.valueOf(background)));
		form.add(new BasicNameValuePair("notify", String.valueOf(notify)));
		form.add(new BasicNameValuePair("script_path", valueOf(scriptPath)));
	}

	/**
	 * Posts the prepared form and writes the server's reply to out. out is flushed but not
	 * closed, since callers pass a writer over System.out.
	 *
	 * @return true when the server accepted the command (HTTP 200 and a reply starting with "OK")
	 */
	public boolean postPipelineRequest(Writer out) throws IOException {
		HttpPost post = new HttpPost("http://" + host + COMMAND_PAGE);
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));

		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			String reply = response.getEntity() == null ? ""
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			out.write(reply);
			out.flush();
			return response.getStatusLine().getStatusCode() == 200 && reply.startsWith("OK");
		}
	}

	/**
	 * A null field is sent empty.
	 */
	private static String valueOf(String value) {
		return value == null ? "" : value;
	}
}
