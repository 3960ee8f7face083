/*
 * Holds one saved view's id, name and its default and main flags. There are only getters, so the
 * values are fixed when the object is built.
 */
package com.raldavo.fm.model;

/**
 * One saved column view (a Saved_Views row).
 */
public class ViewModel {
	private Integer id;
	private String viewName;
	private boolean isDefault;
	private boolean isMain;

	public ViewModel(Integer id, String viewName, boolean isDefault, boolean isMain) {
		this.id = id;
		this.viewName = viewName;
		this.isDefault = isDefault;
		this.isMain = isMain;
	}

	public Integer getId() {
		return id;
	}

	public String getViewName() {
		return viewName;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public boolean isMain() {
		return isMain;
	}
}
