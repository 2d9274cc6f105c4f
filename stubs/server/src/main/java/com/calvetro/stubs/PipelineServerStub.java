/*
 * STAND-IN for the remote pipeline server (a program of its own, not part of the client) and for the
 * InterProScan REST service. It serves one account on 127.0.0.1: FTP (port 21), SSH exec (port 22) and the
 * server's HTTP pages (port 80), and runs what it receives for real in /home/<user>.
 */
package com.calvetro.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the pipeline server: one account (user, password), home /home/&lt;user&gt;, system databases in
 * /home/gpro/db. Start it with {@link #main(String[])} or, from tests, with {@link #start(String, String)}.
 */
public class PipelineServerStub {

	private static final String HOST = "127.0.0.1";
	private static final Path DB_DIR = Paths.get("/home/gpro/db");
	private static final Path VERSIONS_DIR = Paths.get("/home/gpro/versions");

	private final String user;
	private final String password;
	private final Path home;

	private FtpServer ftp;
	private SshServer sshd;
	private HttpServer http;
	private ExecutorService httpExecutor;

	/** Submitted InterProScan jobs: job id to {sequence, appl...}. */
	private final Map<String, List<String>> iprJobs = new ConcurrentHashMap<String, List<String>>();
	private final AtomicInteger iprCounter = new AtomicInteger();

	private PipelineServerStub(String user, String password) {
		this.user = user;
		this.password = password;
		this.home = Paths.get("/home", user);
	}

	/**
	 * Runs the stand-in until the process is killed.
	 * @param args &lt;user&gt; &lt;password&gt;
	 */
	public static void main(String[] args) throws Exception {
		if( args.length != 2 ) {
			System.err.println("usage: PipelineServerStub <user> <password>");
			System.exit(2);
		}
		start(args[0], args[1]);
		System.out.println("Pipeline server stand-in ready on " + HOST + " (FTP 21, SSH 22, HTTP 80), user " + args[0]);
		Thread.currentThread().join();
	}

	/**
	 * Starts FTP (21), SSH (22) and HTTP (80) on 127.0.0.1 for one account.
	 * Creates /home/&lt;user&gt; and /home/gpro/db when they are missing.
	 */
	public static PipelineServerStub start(String user, String password) throws Exception {
		PipelineServerStub s = new PipelineServerStub(user, password);
		Files.createDirectories(s.home);
		Files.createDirectories(DB_DIR);
		try {
			s.startFtp();
			s.startSsh();
			s.startHttp();
		} catch (Exception e) {
			s.stop();
			throw e;
		}
		return s;
	}

	/** Stops the three servers. Processes already started keep running. */
	public void stop() {
		if( ftp != null ) {
			ftp.stop();
		}
		if( sshd != null ) {
			try {
				sshd.stop(true);
			} catch (IOException e) {
				// stopping anyway
			}
		}
		if( http != null ) {
			http.stop(0);
			httpExecutor.shutdownNow();
		}
	}

	private void startFtp() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(HOST);
		listener.setPort(21);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress(HOST);
		data.setPassiveExternalAddress(HOST);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());

		// The client opens a connection per drop and does not always close it.
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setMaxLogins(100);
		connections.setMaxThreads(0);
		factory.setConnectionConfig(connections.createConnectionConfig());

		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.toString());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		authorities.add(new ConcurrentLoginPermission(100, 100));
		account.setAuthorities(authorities);
		userManager.save(account);
		factory.setUserManager(userManager);

		ftp = factory.createServer();
		ftp.start();
	}

	private void startSsh() throws IOException {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost(HOST);
		sshd.setPort(22);
		Path keyDir = Files.createTempDirectory("pipeline-stub-ssh");
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(keyDir.resolve("hostkey.ser")));
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		sshd.setCommandFactory((channel, command) -> new ExecCommand(command, home));
		sshd.start();
	}

	private void startHttp() throws IOException {
		http = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
		httpExecutor = Executors.newCachedThreadPool();
		http.setExecutor(httpExecutor);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "ERROR: " + e);
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	/** Dispatches one HTTP request; repeated and trailing slashes in the path are ignored. */
	private void handle(HttpExchange exchange) throws IOException {
		// "//gpro/..." would be read as an authority by URI.getPath(), so the raw request target is used.
		String target = exchange.getRequestURI().toString();
		int cut = target.indexOf('?');
		String query = cut >= 0 ? target.substring(cut + 1) : "";
		String path = (cut >= 0 ? target.substring(0, cut) : target).replaceAll("/+", "/");
		if( path.length() > 1 && path.endsWith("/") ) {
			path = path.substring(0, path.length() - 1);
		}
		Map<String, List<String>> form = parseForm(query);
		parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).forEach(
				(k, v) -> form.computeIfAbsent(k, x -> new ArrayList<String>()).addAll(v));

		if( path.equals("/gpro/gpro/blastdblist.php") ) {
			reply(exchange, 200, String.join("\n", databaseNames()) + "\n");
		} else if( path.equals("/gpro/gpro/precompiled_dbs.php") ) {
			reply(exchange, 200, importDatabase(first(form, "dbname"), first(form, "output_path")));
		} else if( path.equals("/gpro/gpro/run_command.php") ) {
			runCommand(exchange, form);
		} else if( path.equals("/gpro/gpro/version.php") ) {
			Path file = VERSIONS_DIR.resolve(first(form, "module"));
			if( !first(form, "module").isEmpty() && Files.isRegularFile(file) ) {
				reply(exchange, 200, Files.readString(file).trim());
			} else {
				reply(exchange, 404, "");
			}
		} else if( path.equals("/iprscan/run") ) {
			// No field is checked here, so a run with no sequence still gets a job id. The
			// InterProScan REST service at EBI rejects a submission that has no email address or
			// no sequence.
			String id = "iprscan-" + iprCounter.incrementAndGet();
			List<String> job = new ArrayList<String>();
			job.add(first(form, "sequence"));
			job.addAll(form.getOrDefault("appl[]", new ArrayList<String>()));
			iprJobs.put(id, job);
			reply(exchange, 200, id);
		} else if( path.startsWith("/iprscan/status/") ) {
			// Jobs are never run here: any known job id reports FINISHED at once, and an unknown
			// one reports NOT_FOUND. The InterProScan REST service reports a status such as QUEUED
			// or RUNNING while a job is being processed and FINISHED only when its results are
			// ready.
			reply(exchange, 200, iprJobs.containsKey(path.substring(16)) ? "FINISHED" : "NOT_FOUND");
		} else if( path.startsWith("/iprscan/result/") && path.endsWith("/xml")
				&& iprJobs.containsKey(path.substring(16, path.length() - 4)) ) {
			exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			reply(exchange, 200, interproXml(iprJobs.get(path.substring(16, path.length() - 4))));
		} else {
			reply(exchange, 404, "");
		}
	}

	/** @return the distinct name prefixes (up to the first '.') of the files in /home/gpro/db, sorted */
	private List<String> databaseNames() throws IOException {
		TreeSet<String> names = new TreeSet<String>();
		for( File f : listDb() ) {
			int dot = f.getName().indexOf('.');
			String name = dot >= 0 ? f.getName().substring(0, dot) : f.getName();
			if( !name.isEmpty() ) {
				names.add(name);
			}
		}
		return new ArrayList<String>(names);
	}

	private File[] listDb() {
		File[] files = DB_DIR.toFile().listFiles(File::isFile);
		return files == null ? new File[0] : files;
	}

	/** Links /home/gpro/db/&lt;dbname&gt;* into outputPath (relative to the home), as `ln -s` would. */
	private String importDatabase(String dbname, String outputPath) throws IOException {
		List<File> files = new ArrayList<File>();
		for( File f : listDb() ) {
			if( !dbname.isEmpty() && f.getName().startsWith(dbname) ) {
				files.add(f);
			}
		}
		if( files.isEmpty() ) {
			return "Database " + dbname + " not found";
		}
		Path out = home.resolve(outputPath);
		Files.createDirectories(out);
		for( File f : files ) {
			Path link = out.resolve(f.getName());
			Files.deleteIfExists(link);
			Files.createSymbolicLink(link, f.toPath());
		}
		return "Database " + dbname + " imported into " + outputPath + " (" + files.size() + " files)";
	}

	/**
	 * The command page: checks the account, saves the command (at script_path, or at ~/.pipeline_command) and
	 * starts it detached with bash in the home, output appended to ~/.pipeline.log. Fields email, background and
	 * notify are accepted and not used.
	 */
	private void runCommand(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
		if( !user.equals(first(form, "user")) || !password.equals(first(form, "password")) ) {
			reply(exchange, 403, "ERROR: invalid user or password");
			return;
		}
		if( !form.containsKey("command") ) {
			reply(exchange, 400, "ERROR: no command");
			return;
		}
		String scriptPath = first(form, "script_path");
		Path script = home.resolve(scriptPath.isEmpty() ? ".pipeline_command" : scriptPath);
		if( script.getParent() != null ) {
			Files.createDirectories(script.getParent());
		}
		Files.write(script, first(form, "command").getBytes(StandardCharsets.UTF_8));
		if( !scriptPath.isEmpty() ) {
			Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
		}
		ProcessBuilder builder = new ProcessBuilder("bash", script.toString());
		builder.directory(home.toFile());
		builder.environment().put("HOME", home.toString());
		builder.redirectInput(new File("/dev/null"));
		builder.redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve(".pipeline.log").toFile()));
		Process process = builder.start();
		reply(exchange, 200, "OK " + process.pid());
	}

	/** A small InterProScan-like result naming the submitted sequence and each requested application. */
	private static String interproXml(List<String> job) {
		// The result built here only echoes the sequence, its first header word and the requested
		// application names, with no matches. The InterProScan XML result lists the signature
		// matches found by each application.
		String[] lines = job.get(0).split("\r?\n");
		String name = "";
		StringBuilder seq = new StringBuilder();
		for( int i = 0; i < lines.length; i++ ) {
			if( i == 0 && lines[i].startsWith(">") ) {
				String header = lines[i].substring(1).trim();
				name = header.isEmpty() ? "" : header.split("\\s+")[0];
			} else {
				seq.append(lines[i].replaceAll("\\s+", ""));
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<protein-matches>\n<protein>\n");
		xml.append("<sequence length=\"").append(seq.length()).append("\">").append(escape(seq.toString())).append("</sequence>\n");
		xml.append("<xref id=\"").append(escape(name)).append("\"/>\n");
		for( String appl : job.subList(1, job.size()) ) {
			xml.append("<analysis name=\"").append(escape(appl)).append("\"/>\n");
		}
		return xml.append("</protein>\n</protein-matches>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, List<String>> parseForm(String text) {
		Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		for( String pair : text.split("&") ) {
			if( pair.isEmpty() ) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
			String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
			form.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
		}
		return form;
	}

	private static String first(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if( !exchange.getResponseHeaders().containsKey("Content-Type") ) {
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		}
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** SSH exec: `sh -c command` in the home; output streamed back, exit status returned. */
	private static class ExecCommand implements Command {
		private final String command;
		private final Path home;
		private InputStream in;
		private OutputStream out;
		private OutputStream err;
		private ExitCallback callback;
		private Process process;

		ExecCommand(String command, Path home) {
			this.command = command;
			this.home = home;
		}

		@Override
		public void setInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		@Override
		public void setExitCallback(ExitCallback callback) {
			this.callback = callback;
		}

		@Override
		public void start(ChannelSession channel, Environment env)
				throws IOException {
			ProcessBuilder builder = new ProcessBuilder("sh", "-c", command);
			builder.directory(home.toFile());
			builder.environment().put("HOME", home.toString());
			process = builder.start();
			Thread stdout = pump(process.getInputStream(), out, false);
			Thread stderr = pump(process.getErrorStream(), err, false);
			pump(in, process.getOutputStream(), true);
			Thread waiter = new Thread(() -> {
				int status = 1;
				try {
					status = process.waitFor();
					stdout.join();
					stderr.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				callback.onExit(status);
			});
			waiter.setDaemon(true);
			waiter.start();
		}

		@Override
		public void destroy(ChannelSession channel) {
			if( process != null && process.isAlive() ) {
				process.destroy();
			}
		}

		private static Thread pump(InputStream from, OutputStream to, boolean close) {
			Thread t = new Thread(() -> {
				byte[] buffer = new byte[8192];
				try {
					int n;
					while( (n = from.read(buffer)) >= 0 ) {
						to.write(buffer, 0, n);
						to.flush();
					}
				} catch (IOException e) {
					// the other side is gone
				} finally {
					try {
						if( close ) {
							to.close();
						}
					} catch (IOException e) {
						// ignored
					}
				}
			});
			t.setDaemon(true);
			t.start();
			return t;
		}
	}
}
