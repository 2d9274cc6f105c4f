/*
 * Editor input for the pipeline editor, with "Pipeline" as both its name and its tooltip. It has
 * no image, no adapter and no persistable element, so the workbench cannot restore it after a
 * restart.
 */
package com.calvetro.piplinestools.editors;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class PipelineGuiEditorInput implements IEditorInput 
{
	
	public PipelineGuiEditorInput() 
	{
	
	}

	public boolean exists() 
	{
		return false;
	}

	public ImageDescriptor getImageDescriptor() 
	{
		return null;
	}

	public String getName() 
	{
		return "Pipeline";
	}

	public IPersistableElement getPersistable() 
	{
		return null;
	}

	public String getToolTipText() 
	{
		return "Pipeline";
	}

	public Object getAdapter(Class adapter) 
	{
		return null;
	}

	public boolean equals(Object obj) 
	{
		if (super.equals(obj) == true)
			return true;
		
		if (obj instanceof File[])
		{
			return true;
		}
		
		return false;
	}
	
	public int hashCode() 
	{
		// Every instance returns the same hash code, which stays consistent with equals because
		// equal objects then always share a hash.
		return "Pipeline GUI".hashCode();
	}
}
