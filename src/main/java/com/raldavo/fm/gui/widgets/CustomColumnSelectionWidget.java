package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * This class displays a panel for custom column selection. Users can re rearrange the items in the panel. Users can
 * also drag and drop items from one table to another.
 */
public class CustomColumnSelectionWidget {

    /**
     * Item under the current drag. Either table's dragStart sets it, and dragFinished clears it.
     * The drop handler takes the text and key from this item rather than from the transferred
     * data.
     */
    protected boolean dragFromTarget;

    private TableItem itemToBeDragged;

    /**
     * Set to true when a drag starts in the target table. Drop then inserts the row without
     * checking for a duplicate key, because the original row is disposed in dragFinished, and sets
     * it back to false, so dragFinished removes the key only for a row dropped outside the table.
     */
    private boolean isReorder;

    /**
     * Maps key to display text. The caller's map is stored, not copied, so Select, Remove and drop
     * change the caller's map in place.
     */
    private Map<String, String> currentSelectedItems;
    private Map<String, String> availableItems;
    private Composite parent;
    private Table targetTable;
    private Table sourceTable;
    private String sourceText;
    private String targetText;

    public static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

    /**
     * Constructor to create a new CustomColumnSelectionWidget
     * 
     * @param parent parent composite
     * @param currentColumns
     *            a Map which contains current selected records
     * @param allColumns
     *            a map which contains all the avaliable records.
     */
    public CustomColumnSelectionWidget(Composite parent, Map<String, String> currentColumns,
            Map<String, String> allColumns) {
        // Panel titles default to the "SelectedColumns" and "AvailableColumns" messages.
        this(parent, currentColumns, allColumns, dialogMsgResource.getMessage("SelectedColumns"), dialogMsgResource
            .getMessage("AvailableColumns"));
    }

    /**
     * Constructor to create a new CustomColumnSelectionWidget
     * 
     * @param parent parent composite
     * @param currentColumns
     *            a Map which contains current selected records
     * @param allColumns
     *            a map which contains all the avaliable records.
     * @param targetText the title of the right panel
     * @param sourceText the title of the left panel
     */
    public CustomColumnSelectionWidget(Composite parent, Map<String, String> currentColumns,
            Map<String, String> allColumns, String targetText, String sourceText) {
        this.parent = parent;
        this.sourceText = sourceText;
        this.targetText = targetText;
        this.currentSelectedItems = currentColumns;
        this.availableItems = allColumns;
        // init reads the maps and titles, so it must run after they are assigned.
        init();
    }

    /**
     * Swap selectionItem and upItem's text and data.
     * 
     * @param selectionItem
     *            the first table item
     * @param upItem
     *            the second table item
     */
    private void swapTableItem(TableItem selectionItem, TableItem upItem) {
        // Text and data move together, so each row keeps its key/text pair. getSelectedItems
        // relies on that pairing.
        String text = selectionItem.getText();
        Object data = selectionItem.getData();
        selectionItem.setText(upItem.getText());
        selectionItem.setData(upItem.getData());
        upItem.setText(text);
        upItem.setData(data);
    }

    /**
     * Get the current items in the target table.
     * 
     * @return a Map with selected items.
     */
    public Map<String, String> getSelectedItems() {
        // LinkedHashMap keeps the target table's top-to-bottom order, so the result reflects Move
        // Up/Down and drop positions. Each entry's key is the row's data and its value is the
        // row's text.
        Map<String, String> selectedItems = new LinkedHashMap<String, String>();
        TableItem[] items = targetTable.getItems();
        for (int i = 0; i < items.length; i++) {
            selectedItems.put((String)items[i].getData(), items[i].getText());
        }
        return selectedItems;
    }

    /**
     * Update the panel with new selected items and available items.
     * 
     * @param selectedItems a Map which contains current selected items
     * @param allItems a Map which contains all available items
     */
    public void update(Map<String, String> selectedItems, Map<String, String> allItems) {
        // The given maps replace the current ones and both tables are rebuilt. Available items are
        // sorted by key, but init does not sort them. Selected items keep the map's iteration
        // order.
        this.currentSelectedItems = selectedItems;
        this.availableItems = allItems;
        this.sourceTable.removeAll();
        // populate available records
        TableItem tblItem;
        List<String> available = new ArrayList<String>(availableItems.keySet());
        Collections.sort(available);
        for (String item : available) {
            tblItem = new TableItem(sourceTable, SWT.NONE);
            tblItem.setText(availableItems.get(item));
            tblItem.setData(item);
        }
        this.targetTable.removeAll();
        // populate default list, if available
        for (String item : currentSelectedItems.keySet()) {
            tblItem = new TableItem(targetTable, SWT.NONE);
            tblItem.setText(currentSelectedItems.get(item));
            tblItem.setData(item);
        }
    }

    /**
     * Create top level layout for this panel. The panel is consisted by a target table, a source table and 4 buttons.
     * Target table represents selected items by the user and the source table is just all the available items.
     * These two tables use Transfer and DragSource to support drag and drop.
     */
    protected void init() {
        final int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK;
        TableItem originalValue;
        TableItem keyValue;
        Label dragInstructions;
        Composite tableComposite = new Composite(parent, SWT.NONE);
        GridLayout gridLayoutComp = new GridLayout();
        // Three columns hold the target table, the buttons and the source table. The instructions
        // label spans all three.
        gridLayoutComp.numColumns = 3;
        tableComposite.setLayout(gridLayoutComp);

        itemToBeDragged = null;

        // create target table and its labels
        Composite targetComposite = new Composite(tableComposite, SWT.BORDER);
        targetComposite.setLayout(new GridLayout());
        Label targetLabel = new Label(targetComposite, SWT.NONE);
        targetLabel.setText(targetText);
        GridData labelGridData = new GridData(GridData.CENTER, GridData.CENTER, false, false);
        targetLabel.setLayoutData(labelGridData);
        targetTable = new Table(targetComposite, SWT.NONE);
        GridData targetTableGD = new GridData();
        targetTableGD.heightHint = 180;
        targetTable.setLayoutData(targetTableGD);
        Iterator<String> keyValueSetItr;
        keyValueSetItr = currentSelectedItems.keySet().iterator();
        while (keyValueSetItr.hasNext()) {
            keyValue = new TableItem(targetTable, SWT.NONE);
            String originalName = keyValueSetItr.next();
            System.out.println("add tgt value:" + originalName + " : " + currentSelectedItems.get(originalName));
            if (currentSelectedItems.get(originalName) != null) {
                keyValue.setText(currentSelectedItems.get(originalName));
                keyValue.setData(originalName);
            }
        }

        // create buttons
        Composite buttonComposite = new Composite(tableComposite, SWT.NONE);
        buttonComposite.setLayout(new GridLayout());
        Button selectButton;
        Button moveUpButton;
        Button moveDownButton;
        Button removeButton;
        selectButton = new Button(buttonComposite, SWT.NONE);
        selectButton.setText(dialogMsgResource.getMessage("Select"));
        selectButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true));
        moveUpButton = new Button(buttonComposite, SWT.NONE);
        moveUpButton.setText(dialogMsgResource.getMessage("MoveUp"));
        moveUpButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true));
        moveDownButton = new Button(buttonComposite, SWT.NONE);
        moveDownButton.setText(dialogMsgResource.getMessage("MoveDown"));
        moveDownButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true));
        removeButton = new Button(buttonComposite, SWT.NONE);
        removeButton.setText(dialogMsgResource.getMessage("Remove"));
        removeButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true));

        // create source table
        Composite sourceComposite = new Composite(tableComposite, SWT.BORDER);
        sourceComposite.setLayout(new GridLayout());
        Label sourceLabel = new Label(sourceComposite, SWT.NONE);
        sourceLabel.setText(sourceText);
        sourceLabel.setLayoutData(labelGridData);
        sourceTable = new Table(sourceComposite, SWT.NONE);
        GridData sourceTableGD = new GridData();
        sourceTableGD.heightHint = 180;
        sourceTable.setLayoutData(sourceTableGD);

        List<String> available = new ArrayList<String>(availableItems.keySet());
        for (String originalName : available) {
            originalValue = new TableItem(sourceTable, SWT.NONE);
            originalValue.setText(availableItems.get(originalName));
            originalValue.setData(originalName);
        }

        // The source table is packed first so its width is known. The target width hint is derived
        // from it: a source width of 230 gives a target width of 200.
        sourceTable.pack();
        // set the size according to the size of the source table
        targetTableGD.widthHint = sourceTable.getSize().x - 30;

        DragSource sourceDragSource = new DragSource(sourceTable, operations);
        Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };
        sourceDragSource.setTransfer(transfers);
        sourceDragSource.addDragListener(new DragSourceListener() {

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.dnd.DragSourceListener#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
             */
            @Override
            public void dragStart(DragSourceEvent event) {
                TableItem[] selection = sourceTable.getSelection();
                event.doit = selection.length > 0;
                // Records the source row being dragged. The drop handler reads it as long as the
                // drag is in progress.
                itemToBeDragged = event.doit ? selection[0] : null;
            }

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.dnd.DragSourceListener#dragSetData(org.eclipse.swt.dnd.DragSourceEvent)
             */
            @Override
            public void dragSetData(DragSourceEvent event) {
                // The drop handler never reads this text. It only supplies data for the
                // TextTransfer type registered on both sides.
                event.data = "123";
            }

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.dnd.DragSourceListener#dragFinished(org.eclipse.swt.dnd.DragSourceEvent)
             */
            @Override
            public void dragFinished(DragSourceEvent event) {
                itemToBeDragged = null;
            }
        });

        moveUpButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // No selection gives -1 - 1 = -2, and the top row gives -1. Both are skipped.
                int selectionIndex = targetTable.getSelectionIndex() - 1;

                if (selectionIndex >= 0) {
                    swapTableItem(targetTable.getSelection()[0], targetTable.getItem(selectionIndex));
                    targetTable.setSelection(selectionIndex);
                }
            }
        });

        moveDownButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                int selectionIndex = targetTable.getSelectionIndex() + 1;

                // The last row gives an index equal to the item count, which fails the first test.
                // No selection gives -1 + 1 = 0, which fails the second.
                if (selectionIndex <= targetTable.getItemCount() - 1 && selectionIndex > 0) {
                    swapTableItem(targetTable.getSelection()[0], targetTable.getItem(selectionIndex));
                    targetTable.setSelection(selectionIndex);
                }
            }
        });

        removeButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                int selectionIndex = targetTable.getSelectionIndex();

                if (selectionIndex >= 0) {
                    TableItem itemToBeRemoved = targetTable.getItem(selectionIndex);
                    // The key is removed from the map, so a later Select or drop can add the
                    // column again.
                    currentSelectedItems.remove(itemToBeRemoved.getData());
                    itemToBeRemoved.dispose();
                }
            }
        });

        selectButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                int selectionIndex = sourceTable.getSelectionIndex();

                if (selectionIndex >= 0) {
                    TableItem sourceItem = sourceTable.getItem(selectionIndex);
                    String text = sourceItem.getText();
                    String data = (String)sourceItem.getData();
                    // A key already in the target is ignored. A new key is appended at the bottom.
                    if (!currentSelectedItems.keySet().contains(data)) {
                        TableItem newItem = new TableItem(targetTable, SWT.NONE);
                        newItem.setText(text);
                        newItem.setData(data);
                        currentSelectedItems.put(data, text);
                    }
                }
            }
        });

        DragSource targetDragSource = new DragSource(targetTable, operations);
        targetDragSource.setTransfer(transfers);
        // Cleared again before the target table gets a drag listener, so a stale item from either
        // table is never reused.
        itemToBeDragged = null;
        targetDragSource.addDragListener(new DragSourceListener() {

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.dnd.DragSourceListener#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
             */
            @Override
            public void dragStart(DragSourceEvent event) {
                // A drag from the target table marks the drag as a reorder.
                TableItem[] selection = targetTable.getSelection();
                itemToBeDragged = selection.length > 0 ? selection[0] : null;

                if (itemToBeDragged == null) {
                    event.doit = false;
                } else {
                    isReorder = true;
                }
            }

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.dnd.DragSourceListener#dragSetData(org.eclipse.swt.dnd.DragSourceEvent)
             */
            @Override
            public void dragSetData(DragSourceEvent event) {
                event.data = "123";
            }

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.dnd.DragSourceListener#dragFinished(org.eclipse.swt.dnd.DragSourceEvent)
             */
            @Override
            public void dragFinished(DragSourceEvent event) {
                // The dragged row is disposed after the drop. For a reorder the drop has already
                // inserted a copy, so the row moves rather than duplicates.
                if (itemToBeDragged != null && event.detail != DND.DROP_NONE) {
                    if (isReorder)
                        currentSelectedItems.remove(itemToBeDragged.getData());
                    itemToBeDragged.dispose();
                }
                itemToBeDragged = null;
                isReorder = false;
            }
        });

        DropTarget targetDropTarget = new DropTarget(targetTable, operations);
        targetDropTarget.setTransfer(transfers);
        targetDropTarget.addDropListener(new DropTargetAdapter() {

            public void dragLeave(DropTargetEvent event) {
            }

            public void drop(DropTargetEvent event) {
                TableItem tableItem = (TableItem)event.item;
                // Dropping on empty space appends the row. Dropping on a row inserts before it:
                // dropping on row 2 puts the item at index 2 and shifts the old row 2 down.
                int insertionIndex = targetTable.getItemCount();

                if (tableItem != null) {
                    insertionIndex = targetTable.indexOf(tableItem);
                }

                if (itemToBeDragged == null) {
                    return;
                }
                String text = itemToBeDragged.getText();
                String data = (String)itemToBeDragged.getData();
                TableItem insertedItem;
                if (isReorder) {
                    insertedItem = new TableItem(targetTable, SWT.NONE, insertionIndex);
                    insertedItem.setText(text);
                    insertedItem.setData(data);
                    currentSelectedItems.put(data, text);
                    isReorder = false;
                } else {
                    // An item dragged from the source is added only if its key is not already
                    // selected.
                    if (!currentSelectedItems.keySet().contains(data)) {
                        insertedItem = new TableItem(targetTable, SWT.NONE, insertionIndex);
                        insertedItem.setText(text);
                        insertedItem.setData(data);
                        currentSelectedItems.put(data, text);
                    }
                }
            }
        });

        // The label sits below the tables and centres across all three grid columns.
        dragInstructions = new Label(tableComposite, SWT.NONE);
        dragInstructions.setText(dialogMsgResource.getMessage("dragDropInstructions"));
        GridData dragInstructionsGD = new GridData();
        // re-size the dragInstructions
        dragInstructionsGD.horizontalAlignment = SWT.CENTER;
        dragInstructionsGD.horizontalSpan = 3;
        dragInstructions.setLayoutData(dragInstructionsGD);

    }
}
