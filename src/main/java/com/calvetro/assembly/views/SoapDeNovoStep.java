/*
 * Holds the settings for one run of an assembler step and renders them as a single shell command
 * line. The constructor fixes the step name, which must be one of the six STEP_ constants. Setters
 * then fill the option, output-folder, prefix and executable fields, and toString builds the text
 * from whatever is set at that moment. The sparse_pregraph step reads only the option_sparse_
 * fields, and every other step reads only the option_all_ fields. Run-mode labels are stored as
 * given by setOption_sparse_r and are turned into numbers only when the command is built.
 */
package com.calvetro.assembly.views;

import com.calvetro.pipelinestools.utils.PipelineUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SoapDeNovoStep {

	/**
	 * Thrown by the constructor for a step name outside the six STEP_ constants.
	 */
	public class InvalidSoapStep extends Exception {
		public InvalidSoapStep(String message) {
			super(message);
		}
	}

	/**
	 * Thrown by setOption_sparse_r when the value is not one of the five OPTION_SPARSE_RUNMODE_
	 * labels.
	 */
	public class InvalidSparseRunMode extends Exception {
		public InvalidSparseRunMode(String message) {
			super(message);
		}
	}

	/**
	 * These names are also the first word after the executable in the command. all, pregraph,
	 * sparse_pregraph and map give the output path with -o, while contig and scaff give it with
	 * -g.
	 */
	public static final String STEP_ALL = "all";
	public static final String STEP_PREGRAPH = "pregraph";
	public static final String STEP_SPARSE_PREGRAPH = "sparse_pregraph";
	public static final String STEP_CONTIG = "contig";
	public static final String STEP_MAP = "map";
	public static final String STEP_SCAFF = "scaff";

	private String step = STEP_ALL;

	// begin options sparse
	private String option_sparse_z;
	private String option_sparse_g;
	private String option_sparse_d;
	private String option_sparse_e;
	private boolean option_sparse_R = false;

	/**
	 * Starts as the number 0 rather than a label, which the setter itself would reject.
	 * sparseRunModeNumber finds no label matching it and returns it unchanged, so a fresh object
	 * writes -r 0.
	 */
	private String option_sparse_r = "0";

	/**
	 * The run-mode setter accepts only these five labels, and toString writes the matching mode
	 * number after -r.
	 */
	public static final String OPTION_SPARSE_RUNMODE_0 = "Build graph & build edge and preArc";
	public static final String OPTION_SPARSE_RUNMODE_1 = "Load graph by prefix & build edge and preArc";
	public static final String OPTION_SPARSE_RUNMODE_2 = "Build graph only";
	public static final String OPTION_SPARSE_RUNMODE_3 = "Build edges only";
	public static final String OPTION_SPARSE_RUNMODE_4 = "Build preArcs only";

	// end options sparse

	// begin options all
	private String option_all_a = null;
	private String option_all_d = null;
	private boolean option_all_R = false;
	private String option_all_D = null;
	private String option_all_M = null;
	private String option_all_m = null;
	private String option_all_e = null;
	private boolean option_all_r = false;
	private boolean option_all_E = false;
	private boolean option_all_f = false;
	private String option_all_k = null;
	private boolean option_all_F = false;
	private boolean option_all_u = false;
	private boolean option_all_w = false;

	// end options all

	private String outputFolder = null;
	private String prefix = null;
	private String executable = null;

	/**
	 * The field is assigned before the check, but a bad name throws, so no object with an invalid
	 * step is returned. A null step throws NullPointerException from equals.
	 */
	public SoapDeNovoStep(String step) throws InvalidSoapStep {
		super();
		this.step = step;
		if (step.equals(STEP_ALL) || step.equals(STEP_SPARSE_PREGRAPH)
				|| step.equals(STEP_PREGRAPH) || step.equals(STEP_CONTIG)
				|| step.equals(STEP_MAP) || step.equals(STEP_SCAFF)) {

		} else {
			throw new InvalidSoapStep("Invalid step: " + step);
		}
	}

	public String getStepName() {
		return this.step;
	}

	/* BEGIN OPTIONS SPARSE */

	public String getOption_sparse_z() {
		return option_sparse_z;
	}

	public void setOption_sparse_z(String option_sparse_z) {
		this.option_sparse_z = option_sparse_z;
	}

	public String getOption_sparse_g() {
		return option_sparse_g;
	}

	public void setOption_sparse_g(String option_sparse_g) {
		this.option_sparse_g = option_sparse_g;
	}

	public String getOption_sparse_d() {
		return option_sparse_d;
	}

	public void setOption_sparse_d(String option_sparse_d) {
		this.option_sparse_d = option_sparse_d;
	}

	public String getOption_sparse_e() {
		return option_sparse_e;
	}

	public void setOption_sparse_e(String option_sparse_e) {
		this.option_sparse_e = option_sparse_e;
	}

	public boolean isOption_sparse_R() {
		return option_sparse_R;
	}

	public void setOption_sparse_R(boolean option_sparse_R) {
		this.option_sparse_R = option_sparse_R;
	}

	public String getOption_sparse_r() {
		return option_sparse_r;
	}

	/**
	 * Only an exact, case-sensitive match with one of the five labels is accepted. Anything else
	 * throws and leaves the stored value as it was, and null throws NullPointerException.
	 */
	public void setOption_sparse_r(String option_sparse_r)
			throws InvalidSparseRunMode {
		
		if(option_sparse_r.equals(OPTION_SPARSE_RUNMODE_0)
				|| option_sparse_r.equals(OPTION_SPARSE_RUNMODE_1)
				|| option_sparse_r.equals(OPTION_SPARSE_RUNMODE_2)
				|| option_sparse_r.equals(OPTION_SPARSE_RUNMODE_3)
				|| option_sparse_r.equals(OPTION_SPARSE_RUNMODE_4)
				)
		{
			
		}else
		{
			throw new InvalidSparseRunMode("Invalid runmode: "+option_sparse_r);
		}
		this.option_sparse_r = option_sparse_r;
		 
	}

	/**
	 * Maps a label to its position in the label list, so OPTION_SPARSE_RUNMODE_3 gives 3. A value
	 * that matches no label, such as the default 0, is returned as it stands.
	 */
	private static String sparseRunModeNumber(String runMode) {
		String[] modes = { OPTION_SPARSE_RUNMODE_0, OPTION_SPARSE_RUNMODE_1,
				OPTION_SPARSE_RUNMODE_2, OPTION_SPARSE_RUNMODE_3,
				OPTION_SPARSE_RUNMODE_4 };
		for (int i = 0; i < modes.length; i++) {
			if (modes[i].equals(runMode)) {
				return String.valueOf(i);
			}
		}
		return runMode;
	}

	/**
	 * Builds a two-column grid holding only the -g caption label and returns the composite to the
	 * caller for placement. It reads and writes no option field.
	 */
	public Composite compositeOptionsSparse(Composite parent, int style) {

		Composite composite = new Composite(parent, style);

		composite.setLayout(new GridLayout(2, false));

		Label labelG = new Label(composite, SWT.NONE);
		labelG.setText("maxKmerEdgeLength (-g):");

		return composite;

	}

	public String getOption_all_a() {
		return option_all_a;
	}

	public void setOption_all_a(String option_all_a) {
		this.option_all_a = option_all_a;
	}

	public String getOption_all_d() {
		return option_all_d;
	}

	public void setOption_all_d(String option_all_d) {
		this.option_all_d = option_all_d;
	}

	public boolean isOption_all_R() {
		return option_all_R;
	}

	public void setOption_all_R(boolean option_all_R) {
		this.option_all_R = option_all_R;
	}

	public String getOption_all_D() {
		return option_all_D;
	}

	public void setOption_all_D(String option_all_D) {
		this.option_all_D = option_all_D;
	}

	public String getOption_all_M() {
		return option_all_M;
	}

	public void setOption_all_M(String option_all_M) {
		this.option_all_M = option_all_M;
	}

	public String getOption_all_m() {
		return option_all_m;
	}

	public void setOption_all_m(String option_all_m) {
		this.option_all_m = option_all_m;
	}

	public String getOption_all_e() {
		return option_all_e;
	}

	public void setOption_all_e(String option_all_e) {
		this.option_all_e = option_all_e;
	}

	public boolean isOption_all_r() {
		return option_all_r;
	}

	public void setOption_all_r(boolean option_all_r) {
		this.option_all_r = option_all_r;
	}

	public boolean isOption_all_E() {
		return option_all_E;
	}

	public void setOption_all_E(boolean option_all_E) {
		this.option_all_E = option_all_E;
	}

	public boolean isOption_all_f() {
		return option_all_f;
	}

	public void setOption_all_f(boolean option_all_f) {
		this.option_all_f = option_all_f;
	}

	public String getOption_all_k() {
		return option_all_k;
	}

	public void setOption_all_k(String option_all_k) {
		this.option_all_k = option_all_k;
	}

	public boolean isOption_all_F() {
		return option_all_F;
	}

	public void setOption_all_F(boolean option_all_F) {
		this.option_all_F = option_all_F;
	}

	public boolean isOption_all_u() {
		return option_all_u;
	}

	public void setOption_all_u(boolean option_all_u) {
		this.option_all_u = option_all_u;
	}

	public boolean isOption_all_w() {
		return option_all_w;
	}

	public void setOption_all_w(boolean option_all_w) {
		this.option_all_w = option_all_w;
	}

	/**
	 * Parts appear in a fixed order: executable, step name, flags and valued options, then the
	 * output path, a config file and log redirections. Each part is skipped when its field is null
	 * or empty. Every appended part ends in a space, except the -o or -g folder, which the prefix
	 * joins.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		if (executable != null && !executable.isEmpty()) {
			sb.append(executable + " ");
		}
		// The step name is written even when no executable is set, so the text then begins with
		// the step.
		sb.append(step + " ");

		// For sparse_pregraph any option_all_ values are ignored, and for every other step the
		// sparse fields are ignored.
		if (step.equals(STEP_SPARSE_PREGRAPH)) {
			if (option_sparse_d != null && !option_sparse_d.isEmpty()) {
				sb.append("-d " + option_sparse_d + " ");
			}
			if (option_sparse_e != null && !option_sparse_e.isEmpty()) {
				sb.append("-e " + option_sparse_e + " ");
			}
			if (option_sparse_g != null && !option_sparse_g.isEmpty()) {
				sb.append("-g " + option_sparse_g + " ");
			}
			if (option_sparse_r != null && !option_sparse_r.isEmpty()) {
				// The stored label is written as its mode number, so Build graph only becomes -r
				// 2.
				sb.append("-r " + sparseRunModeNumber(option_sparse_r) + " ");
			}
			if (option_sparse_z != null && !option_sparse_z.isEmpty()) {
				sb.append("-z " + option_sparse_z + " ");
			}
			if (option_sparse_R) {
				sb.append("-R ");
			}

		} else {
			// Boolean flags come first, then options that take a value, in this order no matter
			// which order the setters were called in.
			if (option_all_E) {
				sb.append("-E ");
			}
			if (option_all_f) {
				sb.append("-f ");
			}
			if (option_all_F) {
				sb.append("-F ");
			}
			if (option_all_r) {
				sb.append("-r ");
			}
			if (option_all_R) {
				sb.append("-R ");
			}
			if (option_all_u) {
				sb.append("-u ");
			}
			if (option_all_w) {
				sb.append("-w ");
			}

			if (option_all_a != null && !option_all_a.isEmpty()) {
				sb.append("-a " + option_all_a + " ");
			}
			if (option_all_d != null && !option_all_d.isEmpty()) {
				sb.append("-d " + option_all_d + " ");
			}
			if (option_all_D != null && !option_all_D.isEmpty()) {
				sb.append("-D " + option_all_D + " ");
			}
			if (option_all_e != null && !option_all_e.isEmpty()) {
				sb.append("-e " + option_all_e + " ");
			}
			if (option_all_k != null && !option_all_k.isEmpty()) {
				sb.append("-k " + option_all_k + " ");
			}
			if (option_all_m != null && !option_all_m.isEmpty()) {
				sb.append("-m " + option_all_m + " ");
			}
			if (option_all_M != null && !option_all_M.isEmpty()) {
				sb.append("-M " + option_all_M + " ");
			}

		}

		// Output handling differs per step only in the path flag and the log names. all writes
		// ass.log and ass.err, both pregraph steps write pregraph.log and pregraph.err, and map
		// writes map.log and map.err. contig and scaff use -g, name their logs after the step, and
		// add no -s config.
		if (step.equals(STEP_ALL)) {

			if (outputFolder != null && !outputFolder.isEmpty()) {
				// Appends -o and the sanitized folder without a trailing space, so that the prefix
				// below joins it as one path.
				sb.append(
						"-o "
								+ PipelineUtils.sanitizeFilePath(outputFolder))
						.toString();

				// Without a prefix the command ends at the folder, with no config file or
				// redirections. With folder out and prefix p, and if sanitizing leaves out
				// unchanged, this adds -o out/p -s out/soap_config 1>out/ass.log 2>out/ass.err.
				if (prefix != null && !prefix.isEmpty()) {
					sb.append("/" + prefix + " ");
					sb.append("-s "
							+ PipelineUtils.sanitizeFilePath(outputFolder)
							+ "/soap_config ");
					sb.append("1>"
							+ PipelineUtils.sanitizeFilePath(outputFolder)
							+ "/ass.log ");
					sb.append("2>"
							+ PipelineUtils.sanitizeFilePath(outputFolder)
							+ "/ass.err ");
				}

			}

		} else if (step.equals(STEP_PREGRAPH)
				|| step.equals(STEP_SPARSE_PREGRAPH)) {
			// Same layout as the all branch, including the shared soap_config file, but both
			// pregraph steps log to pregraph.log and pregraph.err.
			if (outputFolder != null && !outputFolder.isEmpty()) {
				sb.append(
						"-o "
								+ PipelineUtils.sanitizeFilePath(outputFolder))
						.toString();

				if (prefix != null && !prefix.isEmpty()) {
					sb.append("/" + prefix + " ");
					sb.append("-s "
							+ PipelineUtils.sanitizeFilePath(outputFolder)
							+ "/soap_config ");
					sb.append("1>"
							+ PipelineUtils.sanitizeFilePath(outputFolder)
							+ "/pregraph.log ");
					sb.append("2>"
							+ PipelineUtils.sanitizeFilePath(outputFolder)
							+ "/pregraph.err ");
				}

			}
		} else if (step.equals(STEP_MAP)) {
			// Uses the same -o path and soap_config as the branches above, with map.log and
			// map.err.
			if (outputFolder != null && !outputFolder.isEmpty()) {
				sb.append(
						"-o "
								+ PipelineUtils.sanitizeFilePath(outputFolder))
						.toString();

				if (prefix != null && !prefix.isEmpty()) {
					sb.append("/" + prefix + " ");
					sb.append("-s "
							+ PipelineUtils.sanitizeFilePath(outputFolder)
							+ "/soap_config ");
					sb.append("1>"
							+ PipelineUtils.sanitizeFilePath(outputFolder)
							+ "/map.log ");
					sb.append("2>"
							+ PipelineUtils.sanitizeFilePath(outputFolder)
							+ "/map.err ");
				}

			}
		} else {
			// Reached only by contig and scaff, the other names the constructor admits. These give
			// the path through -g and add no -s config file.
			if (outputFolder != null && !outputFolder.isEmpty()) {
				sb.append(
						"-g "
								+ PipelineUtils.sanitizeFilePath(outputFolder))
						.toString();

				if (prefix != null && !prefix.isEmpty()) {
					sb.append("/" + prefix + " ");
					// Log names come from the step name. For scaff with folder out and prefix p,
					// this gives -g out/p 1>out/scaff.log 2>out/scaff.err when sanitizing leaves
					// out unchanged.
					sb.append("1>"
							+ PipelineUtils.sanitizeFilePath(outputFolder) + "/"
							+ step + ".log ");
					sb.append("2>"
							+ PipelineUtils.sanitizeFilePath(outputFolder) + "/"
							+ step + ".err ");
				}

			}
		}

		// The result keeps a trailing space whenever the last appended part ended with one.
		return sb.toString();
	}

	public String getOutputFolder() {
		return outputFolder;
	}

	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getExecutable() {
		return executable;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}

}
