package com.raldavo.fm.gui.microdockimport;

import com.raldavo.fm.util.TreeNode;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Micro Dock Import Tree label provider: each node shows its label.
 */
public class MicrodockImportTreeLabelProvider extends LabelProvider {

	public String getText(Object element) {
		return ((TreeNode) element).getLabel();
	}
}
