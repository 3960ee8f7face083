/*
 * Wraps a checkbox tree viewer whose content provider supplies TreeNode elements for choosing
 * import files. initialize must run before the other methods, because it creates the content
 * provider they use. An expand listener keeps only the expanded node's branch open. A check
 * listener pushes a click down to the subtree, then recomputes each ancestor as checked, unchecked
 * or greyed. getSelectedItems reads the data strings of the checked nodes.
 */
package com.raldavo.fm.gui.microdockimport;

import com.raldavo.fm.util.TreeNode;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;

public class FileImportTreeViewer {
	Tree parent;
	MicrodockImportTreeContentProvider content;
	CheckboxTreeViewer ctv;

	public FileImportTreeViewer(Tree parent) {
		ctv = new CheckboxTreeViewer(parent);
		this.parent = parent;
	}

	public void initialize() {
		ctv.setLabelProvider(new MicrodockImportTreeLabelProvider());

		content = new MicrodockImportTreeContentProvider();
		ctv.setContentProvider(content);

		// on expand, collapse everything except the expanded item and its ancestors
		parent.addListener(SWT.Expand, new Listener() {

			public void addAncestorsToList(ArrayList<TreeNode> ancestorList, TreeNode curNode) {
				if (curNode.getParent() == null) {
					ancestorList.add(curNode);
				} else {
					ancestorList.add(curNode);
					addAncestorsToList(ancestorList, curNode.getParent());
				}

			}

			public void handleEvent(Event event) {
				ArrayList<TreeNode> expandedItemAncestors = new ArrayList<TreeNode>();
				// The list holds the node itself followed by each of its ancestors up to the root.
				addAncestorsToList(expandedItemAncestors, (TreeNode) event.item.getData());
				// Collapsing everything and then re-expanding only this chain closes every other
				// branch.
				ctv.collapseAll();
				ctv.setExpandedElements(expandedItemAncestors.toArray());
			}

		});

		ctv.addCheckStateListener(new ICheckStateListener() {

			static final int CHECKED = 0;
			static final int UNCHECKED = 1;
			static final int CHECKED_AND_GREYED = 2;

			public boolean isTreeMutable = true;
			public int checkStateCalls = 0;

			// A leaf returns its own checked state. An inner node is CHECKED or UNCHECKED only if
			// every child agrees and none is greyed; otherwise it is CHECKED_AND_GREYED. Example:
			// children checked, unchecked, checked return greyed at the start of the third pass.
			public int getGreyedCheckedState(Object element) {
				checkStateCalls++;
				Object[] children = content.getChildren(element);

				if (children.length == 0)
					return ctv.getChecked(element) ? CHECKED : UNCHECKED;
				else {

					int sumChecked = 0;
					int sumUnchecked = 0;

					for (Object child : children) {
						if (sumChecked > 0 && sumUnchecked > 0)
							return CHECKED_AND_GREYED;

						int state = ctv.getChecked(child) ? CHECKED : UNCHECKED;
						// A greyed child stands for a mixed subtree, so its parent must be greyed
						// too.
						if (state == CHECKED && ctv.getGrayed(child))
							state = CHECKED_AND_GREYED;

						if (state == CHECKED_AND_GREYED)
							return CHECKED_AND_GREYED;
						else if (state == CHECKED)
							sumChecked++;
						else if (state == UNCHECKED)
							sumUnchecked++;
					}

					if (sumChecked == (children.length))
						return CHECKED;
					else if (sumUnchecked == children.length)
						return UNCHECKED;
					else
						return CHECKED_AND_GREYED;
				}
			}

			// The element and all its descendants take the given grey state.
			public void setSubtreeGrayed(Object element, boolean state) {
				ctv.setGrayed(element, state);
				for (Object child : content.getChildren(element))
					setSubtreeGrayed(child, state);
			}

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {

				// Clicking a greyed node clears it, leaving the whole subtree unchecked and
				// ungreyed.
				if (ctv.getGrayed(event.getElement())) {
					ctv.setGrayed(event.getElement(), false);
					ctv.setSubtreeChecked(event.getElement(), false);
					setSubtreeGrayed(event.getElement(), false);
				} else
					if (event.getChecked()) {
						ctv.setSubtreeChecked(event.getElement(), true);
					} else {
						ctv.setSubtreeChecked(event.getElement(), false);
					}

				// propagate the new state up through all ancestors
				Object parent = content.getParent(event.getElement());
				// Each ancestor is recomputed from children already updated on the way up, so a
				// change at a leaf ripples to the root.
				while (parent != null) {
					switch (getGreyedCheckedState(parent)) {
					case CHECKED:
						ctv.setChecked(parent, true);
						ctv.setGrayed(parent, false);
						break;

					case UNCHECKED:
						ctv.setChecked(parent, false);
						ctv.setGrayed(parent, false);
						break;

					case CHECKED_AND_GREYED:
						// Mixed nodes stay checked as well as greyed.
						ctv.setChecked(parent, true);
						ctv.setGrayed(parent, true);
						break;

					}
					parent = content.getParent(parent);
				}
			}

		});

	}

	public Object getRootElement() {
		// content is null until initialize has run.
		return content.getElements(content.getRoot());
	}

	public void setInput(Object rootElement) {
		ctv.setInput(rootElement);
	}

	public void refreshDockList() {
		content.reloadTreeModel();
		ctv.refresh();
	}

	public Collection<String> getSelectedItems() {
		ArrayList<String> result = new ArrayList<String>();
		final Object[] treeNodes = ctv.getCheckedElements();
		for (Object n : treeNodes) {
			// Greyed nodes also count as checked, so partly selected parents are included unless
			// their data is empty.
			if (((TreeNode) n).getData().length() > 0) {
				result.add(((TreeNode) n).getData());
			}
		}
		return result;
	}
}
