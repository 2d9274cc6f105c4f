/*
 * Editor input for the preprocessing editor, with "Preprocessing tools" as both its name and its
 * tooltip. It has no image, adapter or persistable element, and exists returns false, so the
 * workbench neither keeps it in its history nor restores it in a later session.
 */
package com.calvetro.piplinestools.editors;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class PipelinePreprocessingEditorInput implements IEditorInput 
{
	
	public PipelinePreprocessingEditorInput() 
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
		return "Preprocessing tools";
	}

	public IPersistableElement getPersistable() 
	{
		return null;
	}

	public String getToolTipText() 
	{
		return "Preprocessing tools";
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
		// Hashing a constant string gives every instance the same hash code, which keeps hashCode
		// consistent with equals.
		return "PipelinePreprocessingEditor".hashCode();
	}
}
