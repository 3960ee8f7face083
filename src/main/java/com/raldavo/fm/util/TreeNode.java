package com.raldavo.fm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled tree node with an optional data string; a node adds itself to its parent's
 * children.
 */
public class TreeNode {
	private TreeNode parent;
	private String label;
	private String data;
	private List<TreeNode> children = new ArrayList<TreeNode>();

	public TreeNode(TreeNode parent, String label) {
		this(parent, label, "");
	}

	public TreeNode(TreeNode parent, String label, String data) {
		this.parent = parent;
		this.label = label;
		this.data = (data == null) ? "" : data;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public TreeNode getParent() {
		return parent;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public String getLabel() {
		return label;
	}

	/** "" for nodes that carry no data. */
	public String getData() {
		return data;
	}
}
