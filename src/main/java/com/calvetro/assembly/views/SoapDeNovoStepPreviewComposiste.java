/*
 * A vertical panel that keeps an ordered list of assembler steps and shows each one as a titled
 * group with its command-line text and a delete button. addStep rejects a step whose name is
 * already listed, and any addition once all is listed, then rebuilds the display. deleteStep
 * removes a step by position and rebuilds the display. It then asks the caller to refresh its
 * preview when that caller is a SoapDeNovoComposite.
 */
package com.calvetro.assembly.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class SoapDeNovoStepPreviewComposiste extends Composite {

	public class StepExistsException extends Exception {
		public StepExistsException(String message) {
			super(message);
		}
	}

	public class StepAllAlreadyDefinedException extends Exception {
		public StepAllAlreadyDefinedException(String message) {
			super(message);
		}
	}

	private List<SoapDeNovoStep> listSoapSteps;

	private Composite callerComposite;

	public SoapDeNovoStepPreviewComposiste(Composite parent, int style,
			Composite callerComposite) {
		super(parent, style);
		this.callerComposite = callerComposite;
		listSoapSteps = new ArrayList<SoapDeNovoStep>();
		setLayout(new GridLayout(1, false));
	}

	/**
	 * The all check runs first, so once all is listed even a new name fails with
	 * StepAllAlreadyDefinedException. Adding all to a list that holds other steps is accepted,
	 * since only the existing entries are checked.
	 */
	public void addStep(SoapDeNovoStep newStep) throws StepExistsException,
			StepAllAlreadyDefinedException {

		System.out.println("Adding Steps");

		if (listSoapSteps == null) {
			listSoapSteps = new ArrayList<SoapDeNovoStep>();
		}

		if (this.isStepAllAlreadyDefined()) {
			throw new StepAllAlreadyDefinedException(
					"Step 'all' is already defined");
		}

		if (stepExists(newStep)) {
			throw new StepExistsException("Step already defined");
		}

		listSoapSteps.add(newStep);

		refreshSteps();

	}

	/**
	 * The index is the step's zero-based position in the list. An index outside the list makes
	 * remove throw before any refresh.
	 */
	public void deleteStep(final int index) {

		listSoapSteps.remove(index);
		refreshSteps();

		if (callerComposite instanceof SoapDeNovoComposite) {
			((SoapDeNovoComposite) callerComposite).refreshStepPreview();
		}

		return;

	}

	/**
	 * Disposes every child and rebuilds the groups from the list, so no widget outlives a removed
	 * step and button positions match list positions.
	 */
	public void refreshSteps() {

		for (Control child : getChildren()) {
			child.dispose();
		}

		if (listSoapSteps.size() > 0) {

			int i = 1;
			for (final SoapDeNovoStep soapStep : listSoapSteps) {

				// The counter starts at 1, so the listener subtracts one to reach the zero-based
				// list index. Each rebuild reassigns these numbers, which keeps them valid after a
				// deletion shifts later steps.
				final int finalIndex = i;
				Group groupStep = new Group(this, SWT.NONE);
				groupStep.setLayout(new GridLayout(1, false));
				groupStep.setText("[" + soapStep.getStepName() + "]");

				Label labelStep = new Label(groupStep, SWT.WRAP);
				// The label shows the command as toString builds it at refresh time. Later setter
				// calls on the step appear only after another refresh.
				labelStep.setText(soapStep.toString());

				Button buttonDelete = new Button(groupStep, SWT.PUSH);

				buttonDelete.setText("Delete step");
				buttonDelete.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {

						deleteStep(finalIndex - 1);

					}

				});

				i++;
				groupStep.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
						true));

			}

		}
	}

	public List<SoapDeNovoStep> getListSoapSteps() {
		return listSoapSteps;
	}

	/**
	 * Compares by step name only, so two steps with different options but the same name count as
	 * duplicates.
	 */
	public boolean stepExists(SoapDeNovoStep newStep) {

		for (SoapDeNovoStep soapStep : listSoapSteps) {
			if (soapStep.getStepName().equals(newStep.getStepName())) {
				return true;
			}
		}

		return false;

	}

	public boolean isStepAllAlreadyDefined() {

		for (SoapDeNovoStep soapStep : listSoapSteps) {
			if (soapStep.getStepName().equals(SoapDeNovoStep.STEP_ALL)) {
				return true;
			}
		}

		return false;

	}

}
