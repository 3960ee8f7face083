/*
 * Builds an in-memory TreeNode hierarchy for a JFace tree viewer from the dock data reported by
 * MicroDockManager. Under a hidden root it nests docks, then device types, then device serial
 * numbers, then one node per log file, newest first, labelled with its modification time and
 * carrying its file name. The viewer reads the tree through the ITreeContentProvider methods,
 * which only walk the TreeNode parent and child links. The constructor builds the tree, and
 * reloadTreeModel replaces the root with a freshly built one.
 */
package com.raldavo.fm.gui.microdockimport;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.mdoc.MDFileInfo;
import com.raldavo.fm.device.mdoc.MicroDock;
import com.raldavo.fm.device.mdoc.MicroDockManager;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.TreeNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Micro Dock Import Tree content provider
 *
 */
public class MicrodockImportTreeContentProvider implements ITreeContentProvider {
	private TreeNode root; // this is a hidden root. The viewer tree will have
							// its children (the docks) as the first level.
	private static ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	/**
	 * Public constructor; loads the tree model.
	 */
	public MicrodockImportTreeContentProvider() {
		super();
		reloadTreeModel();
	}

	/**
	 * Replaces the root with a new tree rather than editing the old one, so nodes handed out
	 * earlier belong to the discarded tree.
	 */
	public void reloadTreeModel() {
		// Root has no content
		root = new TreeNode(null, "root");
		MicroDockManager microDockMgr = MicroDockManager.getInstance();

		List<MicroDock> mdlist = microDockMgr.getMicroDocks(false);

		for (MicroDock md : mdlist) {
			TreeNode dockNode = new TreeNode(root, dialogMessageResource
					.getMessage("DockSN") + md.getSN());
			// In both branches the device-type label comes from Devices.getText.
			for (int devType : md.getDLogTypes()) {
				String devTypeDesc = "";
				if (devType == Devices.MC) {
					devTypeDesc = Devices.getText(devType);
				} else {
					devTypeDesc = Devices.getText(devType);
				}
				TreeNode deviceNode = new TreeNode(dockNode, devTypeDesc);

				for (String serial : md.getDevSNs(devType)) {
					TreeNode serialNode = new TreeNode(deviceNode,
							dialogMessageResource.getMessage("DeviceSN") + " "
									+ serial);

					// Get the logs available for the device serial number, newest first
					ArrayList<MDFileInfo> sortedDLFileInfo = new ArrayList<MDFileInfo>();
					sortedDLFileInfo.addAll(md.getDLfileInfo(devType, serial));
					// Sorts by modification time in descending order, so with times 100 and 200
					// the 200 entry comes first. The copy into a new ArrayList lets the sort run
					// without touching the collection returned by getDLfileInfo.
					Collections.sort(sortedDLFileInfo,
							new Comparator<MDFileInfo>() {
								public int compare(MDFileInfo first,
										MDFileInfo second) {
									Long time0 = first.getModTime();
									Long time1 = second.getModTime();
									return (time1.compareTo(time0));
								}
							});

					for (MDFileInfo deviceLogFileInfo : sortedDLFileInfo) {
						// The date string is passed as the argument of the localized DatalogFile
						// message to form the node label.
						SimpleDateFormat dtformat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String dateString = dtformat.format(new Date(
								deviceLogFileInfo.getModTime()));
						String dataItemString = dialogMessageResource
								.getMessage("DatalogFile",
										new String[] { dateString });

						// The file name is stored on the leaf node next to its label, so selected
						// nodes can be mapped back to actual log files.
						new TreeNode(serialNode, dataItemString,
								deviceLogFileInfo.getFileName());
					}
				}
			}
		}

	}

	/**
	 * Get the root Folder for this content provider.
	 *
	 * @return the root folder
	 */
	public Object getRoot() {
		return root;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// The viewer input is ignored; the first level is always the dock nodes under the hidden
		// root.
		return root.getChildren().toArray();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parent) {
		return ((TreeNode) parent).getChildren().toArray();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		return ((TreeNode) element).getParent();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		// Builds the full child array just to test whether it is empty.
		return (getChildren(element).length > 0);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
